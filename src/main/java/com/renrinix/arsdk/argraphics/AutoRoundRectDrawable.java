package com.renrinix.arsdk.argraphics;
public abstract class AutoRoundRectDrawable extends android.graphics.drawable.Drawable {}
