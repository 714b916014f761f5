package com.renrinix.arsdk.argraphics;
public class ARFontUtils {}
