/*
 * Decodes stream frames one at a time through an ARCodecsManager whose pull callback returns
 * whatever is in nextFrame, so decodeFrame must set that field before each decode call. After a
 * frame that reports missed data, frames are dropped until an I-frame arrives. The same
 * ARCodecsDecodedFrame object is returned after every successful decode, so a caller holding one
 * result sees it reused by the next.
 */
package com.renrinix.controller.video;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.arcodecs.ARCodecsDecodedFrame;
import com.renrinix.arsdk.arcodecs.ARCodecsManager;
import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.controller.stream.ARFrame;

public class ARDecoder
{
    private static final String TAG = ARDecoder.class.getSimpleName();

    private static final boolean ARDECODER_WAIT_FOR_I_FRAME = true;
    private static final int ARDECODER_MAX_RES_X = 1920;
    private static final int ARDECODER_MAX_RES_Y = 1080;
    private static final int ARDECODER_BPP = 2;
    private static final int ARDECODER_H264_MAX_LEVEL_SUPORTED = 42;
    private static final int ARDECODER_H264_MAX_FRAME_WIDTH = 1920;
    private static final int ARDECODER_H264_MAX_FRAME_HEIGHT = 1088;
    private static final int ARDECODER_H264_MAX_REF_FRAMES = 2;
    private static final int ARDECODER_H264_MIN_FRAME_WIDTH = 64;
    private static final int ARDECODER_H264_MIN_FRAME_HEIGHT = 64;

    private boolean isInitialized;
    private boolean waitIFrame;
    /**
     * One object reused for every result; decodeFrame returns this same instance each time
     * decoding succeeds.
     */
    private ARCodecsDecodedFrame outputFrame;
    private ARFrame nextFrame;

    private ARCodecsManager arcodecsManager;

    private int nbDecoded;
    private int numPictureDecoded;

    public ARDecoder(ARCODECS_TYPE_ENUM codecType)
    {
        initialize(codecType);
    }

    private void initialize(ARCODECS_TYPE_ENUM codecType)
    {
        outputFrame = new ARCodecsDecodedFrame ();

        isInitialized = true;

        waitIFrame = ARDECODER_WAIT_FOR_I_FRAME;
        nbDecoded = 0;
        numPictureDecoded = 0;

        arcodecsManager = null;
        arcodecsManager = new ARCodecsManager(codecType)
        {
            // The codec pulls its input here, getting whatever decodeFrame stored in nextFrame
            // just before it called decode.
            @Override
            public ARNativeData getNextDataCallback ()
            {
                return nextFrame;
            }
        };
    }

    public void close()
    {
        arcodecsManager.dispose();
    }

    public ARCodecsDecodedFrame decodeFrame(ARFrame frame)
    {
        ARCodecsDecodedFrame retFrame = null;

        if (!isInitialized)
        {
            retFrame = null;
        }
        else
        {
            // Example: a frame with getMissed() == 2 sets waitIFrame, so that frame and the frames
            // after it return null until one with isIFrame() true clears the flag; a missed frame
            // that is itself an I-frame is still decoded.
            if (frame.getMissed() != 0)
            {
                waitIFrame = true;
            }

            if (!waitIFrame || frame.isIFrame())
            {
                waitIFrame = false;

                nextFrame = frame;
                boolean decoded = arcodecsManager.decode(outputFrame);
                if (decoded)
                {
                    numPictureDecoded++;
                    // The missed count and I-frame flag are copied from the input so consumers of
                    // the decoded frame still see them.
                    outputFrame.setMissed(frame.getMissed());
                    outputFrame.setIsIFrame(frame.isIFrame());

                    retFrame = outputFrame;
                }
                else
                {
                    // On failure null is returned but waitIFrame stays cleared, so the next frame
                    // still goes to the codec.
                    ARSALPrint.e(TAG, "Decoding error ");
                }
            }
        }

        return retFrame;
    }
}
