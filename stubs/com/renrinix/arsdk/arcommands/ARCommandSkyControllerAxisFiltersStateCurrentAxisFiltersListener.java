// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandSkyControllerAxisFiltersStateCurrentAxisFiltersListener
{
    void onSkyControllerAxisFiltersStateCurrentAxisFiltersUpdate(int axis_id, String filter_uid_or_builder);
}
