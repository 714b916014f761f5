package com.renrinix.arsdk.arutils;

public class ARUtilsException extends Exception {
}
