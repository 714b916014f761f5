package com.renrinix.arsdk.arutils;

public class ARUtilsBLEFtp {
}
