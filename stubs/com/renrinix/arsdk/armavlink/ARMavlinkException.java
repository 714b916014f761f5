package com.renrinix.arsdk.armavlink;

public class ARMavlinkException extends Exception {
}
