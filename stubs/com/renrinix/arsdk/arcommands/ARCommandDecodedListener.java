// Part of the ARCommand stand-in: one listener that ARCommand.decode() calls for every decoded
// command, whatever its project, with the table entry (names, argument names) and the arguments
// (enums as their int value). It serves the commands that have no listener interface of their own.
package com.renrinix.arsdk.arcommands;

public interface ARCommandDecodedListener
{
    void onCommandDecoded(ARCommandsTable.Entry command, Object[] args);
}
