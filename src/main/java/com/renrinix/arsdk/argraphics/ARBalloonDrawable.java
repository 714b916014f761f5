package com.renrinix.arsdk.argraphics;
public abstract class ARBalloonDrawable extends android.graphics.drawable.Drawable {}
