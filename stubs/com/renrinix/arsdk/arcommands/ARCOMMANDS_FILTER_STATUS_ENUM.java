// Stand-in for the SDK's verdict of an ARCommandsFilter on one command.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_FILTER_STATUS_ENUM
{
    ARCOMMANDS_FILTER_STATUS_ALLOWED,
    ARCOMMANDS_FILTER_STATUS_BLOCKED,
    /** The bytes hold no known command. */
    ARCOMMANDS_FILTER_STATUS_UNKNOWN
}
