// Stand-in for the SDK's result of an ARCommand set...() encoder.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_GENERATOR_ERROR_ENUM
{
    ARCOMMANDS_GENERATOR_OK,
    /** Unknown command, or arguments that do not fit its types. */
    ARCOMMANDS_GENERATOR_ERROR
}
