/*
 * Keeps alert dialogs keyed by tag and remembers which tag is currently shown, so showing one
 * through this handler first hides the other. A dialog must be added with addAlertDialog before
 * its tag is shown or hidden, since both calls use the looked-up dialog without a null check.
 */
package com.renrinix.freeflight3.menusmanager;

import com.renrinix.arsdk.argraphics.ARAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class ConnectionDialogHandler
{
    public static final String CONNECTION_DIALOG_TAG = "CONNECTION_DIALOG_TAG";
    public static final String DISCONNECTION_DIALOG_TAG = "DISCONNECTION_DIALOG_TAG";
    
    private Map<String, ARAlertDialog> alertDialogs = new HashMap<String, ARAlertDialog>();
    
    private String currentShownDialogTag;
    
    
    public void addAlertDialog(String tagDialog, ARAlertDialog alertDialog)
    {
        alertDialogs.put(tagDialog, alertDialog);
    }
    
    public void showDialog(String tagDialog)
    {
        ARAlertDialog alertDialog = alertDialogs.get(tagDialog);
        
        // Example: with the connection dialog current, showDialog on the disconnection tag hides
        // the connection dialog, shows the other one and makes it current; calling it again with
        // the current tag skips both steps.
        if (currentShownDialogTag != null && !isDialogCurrentlyDisplayed(tagDialog))
        {
            hideDialog(currentShownDialogTag);
        }
        
        if (!isDialogCurrentlyDisplayed(tagDialog))
        {
            alertDialog.show();
        }
        currentShownDialogTag = tagDialog;
    }
    
    public void showDialog(String tagDialog, String title)
    {
        ARAlertDialog alertDialog = alertDialogs.get(tagDialog);
        
        // getTitle must not return null here, or equals throws; the title is only replaced when it
        // differs.
        if (!alertDialog.getTitle().equals(title))
        {
            alertDialog.setTitle(title);
        }
        
        showDialog(tagDialog);
    }
    
    public void hideDialog(String tagDialog)
    {
        ARAlertDialog alertDialog = alertDialogs.get(tagDialog);
        
        alertDialog.hide();
        // Clears the current tag only when the hidden tag was the shown one.
        if (currentShownDialogTag != null && currentShownDialogTag.equals(tagDialog))
        {
            currentShownDialogTag = null;
        }
    }
    
    public boolean isDialogCurrentlyDisplayed(String dialogTag)
    {
        // Calls equals on the argument, so a null tag throws instead of matching a null current
        // tag.
        return dialogTag.equals(currentShownDialogTag);
    }
    
    
}
