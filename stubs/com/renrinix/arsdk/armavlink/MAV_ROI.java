package com.renrinix.arsdk.armavlink;

public enum MAV_ROI {
}
