/*
 * Plays alert beeps through a tone generator on the notification stream. A runnable on the main
 * looper beeps and reposts itself every second while the repeat flag is on. initSounds must run
 * first: before it there is no handler, so setPlaySound only records the flag and no beep repeats.
 * Mute is checked at each beep, so muting silences a running alert without stopping its schedule.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Alert beeps: a beep repeated every second while an alert lasts, or a single one on demand. A
 * muted alert stays on but makes no sound.
 */
public class AlertSoundUtils {

    private static final int TONE = ToneGenerator.TONE_PROP_BEEP2;
    private static final int TONE_DURATION_MS = 300;
    private static final long REPEAT_MS = 1000;

    private ToneGenerator toneGenerator;
    private Handler handler;
    private boolean playSound;
    private boolean mute;

    /**
     * The flag is checked before each beep, so a run that was already queued when the alert
     * stopped does nothing and does not repost itself.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (playSound) {
                beep();
                handler.postDelayed(this, REPEAT_MS);
            }
        }
    };

    public void initSounds(Context context) {
        handler = new Handler(Looper.getMainLooper());
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            // no audio output: alerts stay silent
            toneGenerator = null;
        }
    }

    /**
     * Starts or stops the repeated alert beep.
     */
    public synchronized void setPlaySound(boolean play) {
        if (play != playSound) {
            playSound = play;
            if (handler != null) {
                // Removing first keeps a single repeat chain: turning the alert on posts the first
                // beep at once, and turning it off leaves nothing queued.
                handler.removeCallbacks(repeatRunnable);
                if (play) {
                    handler.post(repeatRunnable);
                }
            }
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * One beep, unless muted.
     */
    public void playAlertSound() {
        beep();
    }

    /**
     * Stops the alert and releases the sound output; initSounds must be called again before use.
     */
    public synchronized void stopSounds() {
        setPlaySound(false);
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private synchronized void beep() {
        if (!mute && (toneGenerator != null)) {
            toneGenerator.startTone(TONE, TONE_DURATION_MS);
        }
    }
}
