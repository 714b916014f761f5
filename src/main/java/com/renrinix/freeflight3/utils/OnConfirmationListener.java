/*
 * Callback with one method, called when the user confirms a dialog's question.
 */
package com.renrinix.freeflight3.utils;

/**
 * Told when the user confirms the question a dialog asked.
 */
public interface OnConfirmationListener {
    void onConfirmation();
}
