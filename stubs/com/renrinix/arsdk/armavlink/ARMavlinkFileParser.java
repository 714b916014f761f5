package com.renrinix.arsdk.armavlink;

public class ARMavlinkFileParser {
}
