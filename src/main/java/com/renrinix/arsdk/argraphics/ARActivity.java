package com.renrinix.arsdk.argraphics;
public class ARActivity extends android.support.v4.app.FragmentActivity {}
