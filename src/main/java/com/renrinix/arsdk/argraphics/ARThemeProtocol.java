package com.renrinix.arsdk.argraphics;
public interface ARThemeProtocol { void setARTheme(ARTheme t); void setInverted(boolean b); boolean isInverted(); }
