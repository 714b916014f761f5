/*
 * Stand-in for the SDK's mavlink library (armavlink): the exception thrown when a mission file
 * cannot be written or read.
 */
package com.renrinix.arsdk.armavlink;

public class ARMavlinkException extends Exception
{
    public ARMavlinkException(String message)
    {
        super(message);
    }
}
