package com.renrinix.arsdk.argraphics;
public interface ARTableViewData {}
