/*
 * Callback interface for camera pan and tilt moves and double taps.
 */
package com.renrinix.freeflight3.generic;

public interface ARCameraListener
    {
        public void onCameraMove(float panValue, float tiltValue);
        public void onCameraDoubleTap();
    }
