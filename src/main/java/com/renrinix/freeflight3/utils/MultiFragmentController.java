package com.renrinix.freeflight3.utils;

import com.renrinix.arsdk.argraphics.ARFragment;

public class MultiFragmentController extends ARFragment {
}
