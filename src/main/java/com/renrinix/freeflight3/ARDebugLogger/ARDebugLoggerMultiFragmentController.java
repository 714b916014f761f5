/*
 * Builds a controller that holds a single DebugFragment and keeps the tag insertFragment returns
 * for it.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARDebugLoggerMultiFragmentController extends MultiFragmentController
{
    private String mDebugFragmentTag = null;

    public ARDebugLoggerMultiFragmentController()
    {
        mDebugFragmentTag = insertFragment(new DebugFragment());
    }
}
