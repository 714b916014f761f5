package com.renrinix.arsdk.argraphics;
public class ARThemeToAndroidUtils {}
