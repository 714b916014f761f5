package com.renrinix.arsdk.armedia;

public class Exif2Interface {
}
