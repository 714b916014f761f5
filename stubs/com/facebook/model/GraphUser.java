// Stand-in for the Facebook SDK's GraphUser (the Facebook SDK is not available here).
package com.facebook.model;

public interface GraphUser
{
    String getName();
}
