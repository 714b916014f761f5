package com.renrinix.arsdk.argraphics;
public class ARTheme {}
