package com.renrinix.arsdk.armedia;

public class ARMediaManager {
}
