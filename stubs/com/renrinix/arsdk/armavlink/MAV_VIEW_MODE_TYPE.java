package com.renrinix.arsdk.armavlink;

public enum MAV_VIEW_MODE_TYPE {
}
