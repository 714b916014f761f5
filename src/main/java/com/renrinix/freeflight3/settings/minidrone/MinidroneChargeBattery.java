/*
 * Drives a three-segment battery charge graphic. Levels 1 to 3 light that many segments and make
 * the highest lit one pulse, while level 0 dims them all. setChargeLevel redraws only when the
 * level changes and cancels the previous pulse first. reset dims everything and forgets the last
 * level so the next call always redraws.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.renrinix.freeflight3.piloting.R;

public class MinidroneChargeBattery
{
    private static final int GRAPHIC_BATTERY_CHARGE_NB_LEVEL = 3;
    private static final int BATTERY_CHARGE_STATE_LEVEL_UNKNOWN = 0;
    private static final int ANIMATION_DURATION = 750;
    private static float ALPHA_MIN = 0.05f;
    private static float ALPHA_MAX = 1.f;

    private View[] chargeLevels;
    /**
     * -1 means nothing has been drawn yet, so the first setChargeLevel call redraws for any level
     * other than -1.
     */
    private int currentChargeLevel = -1;
    private Animation levelAlphaAnimation;

    public MinidroneChargeBattery(View rootView)
    {
        init(rootView);
    }

    private void init(View rootView)
    {
        chargeLevels = new View[GRAPHIC_BATTERY_CHARGE_NB_LEVEL];
        chargeLevels[0] = rootView.findViewById(R.id.mdcs_chargelevel1);
        chargeLevels[0].setAlpha(ALPHA_MIN);
        chargeLevels[1] = rootView.findViewById(R.id.mdcs_chargelevel2);
        chargeLevels[1].setAlpha(ALPHA_MIN);
        chargeLevels[2] = rootView.findViewById(R.id.mdcs_chargelevel3);
        chargeLevels[2].setAlpha(ALPHA_MIN);
    }

    public void setChargeLevel(int level)
    {
        if (currentChargeLevel != level)
        {
            currentChargeLevel = level;

            // cancel last animation if not finished
            stopAnimation();

            if (level == BATTERY_CHARGE_STATE_LEVEL_UNKNOWN)
            {
                resetUI();
            } else
            {
                // For example, level 2 becomes index 1: segment 0 is lit, segment 1 is lit and
                // pulsing, and segment 2 is dim. Level 4 becomes index 3, which lights all three
                // with none pulsing.
                level--; // convert level to index array
                for (int i = 0; i < GRAPHIC_BATTERY_CHARGE_NB_LEVEL; i++)
                {
                    // first cancel existing animation
                    chargeLevels[i].clearAnimation();

                    // default state is hidden
                    if (i <= level)
                    {
                        chargeLevels[i].setAlpha(ALPHA_MAX);
                        if (i == level)
                        {
                            // The pulse fades between ALPHA_MIN and ALPHA_MAX, reversing after
                            // each 750 ms pass, and runs until stopAnimation or clearAnimation
                            // ends it.
                            levelAlphaAnimation = new AlphaAnimation(ALPHA_MIN, ALPHA_MAX);
                            levelAlphaAnimation.setRepeatCount(Animation.INFINITE);
                            levelAlphaAnimation.setRepeatMode(Animation.REVERSE);
                            levelAlphaAnimation.setDuration(ANIMATION_DURATION);
                            chargeLevels[i].startAnimation(levelAlphaAnimation);
                        }
                    } else
                    {
                        chargeLevels[i].setAlpha(ALPHA_MIN);
                    }
                }
            }
        }
    }

    public void reset()
    {
        stopAnimation();
        resetUI();
        // Clearing the stored level makes the next setChargeLevel redraw even if it repeats the
        // last level.
        currentChargeLevel = -1;
    }

    private void resetUI()
    {
        for (int i = 0; i < GRAPHIC_BATTERY_CHARGE_NB_LEVEL; i++)
        {
            chargeLevels[i].setAlpha(ALPHA_MIN);
        }
    }

    private void stopAnimation()
    {
        if (levelAlphaAnimation != null)
        {
            levelAlphaAnimation.cancel();
            levelAlphaAnimation = null;
        }
    }
}
