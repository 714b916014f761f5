/*
 * Base for the flight plan action popups: it inflates a layout, styles its ARButtons with one
 * shared colour theme and icon size, and places the window near a touch point. Subclasses assign
 * their own fields, then call init, which inflates the layout, sets it as content and calls the
 * overridable initUi. Overrides call super.initUi first so popupLayout is set. showAtLocation then
 * measures popupLayout, sizes the window to its width and one button height, and keeps the
 * position within the screen width.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.flightplan.R;

public class FlightPlanActionPopupWindow extends PopupWindow
{
    /**
     * Built per instance by getButtonTheme and applied to every button that initButtonLayout sets
     * up.
     */
    private final ARTheme mButtonTheme;

    /**
     * Assigned in initUi, so it is null until init has run and showAtLocation has nothing to
     * measure before that.
     */
    protected LinearLayout popupLayout;

    /**
     * Window height in pixels, taken from the round button size dimension; also the vertical
     * offset from the touch point.
     */
    private final int mButtonHeight;

    /**
     * Half the button height, used for both icon width and height; for example, 96 px buttons give
     * 48 px icons.
     */
    private final int mLeftIconSize;

    private int mPopupPositionX;
    private int mPopupPositionY;

    public FlightPlanActionPopupWindow(@NonNull Context context)
    {
        // Only resource lookups happen here; content is set later in init so subclasses can first
        // assign the fields their initUi reads.
        super();

        mButtonTheme = FlightPlanActionPopupWindow.getButtonTheme();

        mButtonHeight = ((int) context.getResources().getDimension(R.dimen.flightplan_round_button_size));
        mLeftIconSize = (mButtonHeight / 2);
    }

    protected void init(@NonNull Context context, @LayoutRes int layout)
    {
        View popupView = LayoutInflater.from(context).inflate(layout, null);
        setContentView(popupView);

        initUi(context, popupView);
    }

    protected void initUi(@NonNull Context context, @NonNull View view)
    {
        // Get the layout
        popupLayout = (LinearLayout) view.findViewById(R.id.popup_layout);

        // Gives the window a non-null, empty background drawable.
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void showAtLocation(@NonNull Activity activity, @NonNull View parent, int gravity, int x, int y)
    {
        // Must run before super.showAtLocation, because it also sets the window's width, height
        // and focusability.
        calculatePopupPosition(activity, x, y);
        super.showAtLocation(parent, gravity, mPopupPositionX, mPopupPositionY);
    }

    private void calculatePopupPosition(@NonNull Activity activity, int touchEventX, int touchEventY)
    {
        // Do not take the event position but the center of popup
        // to not have it out of screen
        // if it's too big to the right: it displays on the left of popup
        // if it's too big to the left: it displays on the right of popup
        popupLayout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        // Measured with no size constraint, so this is the row's natural width, which then becomes
        // the window width.
        int popupWidth = popupLayout.getMeasuredWidth();
        setWidth(popupWidth);
        setHeight(mButtonHeight);
        setFocusable(true);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;

        // X is treated as the left edge of a popup centred on the touch. With a 1080 px screen and
        // a 300 px popup, a touch at 500 gives 350. A touch at 1000 overflows, and this branch
        // gives 1080 - 300 - 1 = 779. A touch at 50 falls below zero, and the next branch gives 1.
        if(touchEventX + popupWidth / 2 >= width)
        {
            // Simplifies to width - 2*(popupWidth/2) - 1, which keeps the right edge one pixel
            // inside the screen.
            mPopupPositionX = width - (touchEventX + popupWidth / 2 + 1) + touchEventX - popupWidth / 2;
        }
        else if(touchEventX - popupWidth / 2 < 0)
        {
            // Simplifies to 1 whatever the touch position.
            mPopupPositionX = touchEventX - (touchEventX - (popupWidth / 2) - 1) - popupWidth / 2;
        }
        else
        {
            mPopupPositionX = touchEventX - popupWidth / 2;
        }

        // With 96 px buttons, a touch at y 300 puts the popup at 204, above the point. A touch at
        // y 40 is too close to the top, so the popup goes to 136, below it.
        if(touchEventY < mButtonHeight)
        {
            mPopupPositionY = (mButtonHeight + touchEventY);
        }
        else
        {
            mPopupPositionY = touchEventY - mButtonHeight;
        }
    }

    @NonNull
    protected ARButton initButtonLayout(@NonNull Context context, @NonNull View view, @IdRes int buttonId, @StringRes int textId, @DrawableRes int leftIconId)
    {
        // The cast requires the id to refer to an ARButton inside the given view.
        ARButton button = (ARButton)view.findViewById(buttonId);

        button.setText(context.getString(textId));
        button.setLeftIconResource(leftIconId);
        // Every button gets the same icon padding, the same square icon size and the shared theme,
        // so all popups look alike.
        button.setLeftIconPadding(20, 0, 20, 0);
        button.setLeftIconWidth(mLeftIconSize);
        button.setLeftIconHeight(mLeftIconSize);
        button.setARTheme(mButtonTheme);

        return button;
    }

    @NonNull
    private static ARTheme getButtonTheme()
    {
        // Creates a fresh theme on each call and reads colours through the application context,
        // not the popup's context. Every state gets a transparent (0) background with matching
        // foreground and text colours. Normal and disabled use outline colours; highlighted uses
        // white.
        ARTheme theme = new ARTheme();

        Resources r = ARApplication.getAppContext().getResources();
        theme.getColorSetDisabled().setForegroundColor(r.getColor(R.color.piloting_settings_disabled_outline_color));
        theme.getColorSetDisabled().setBackgroundColor(0);
        theme.getColorSetDisabled().setTextColor(r.getColor(R.color.piloting_settings_disabled_outline_color));

        theme.getColorSetNormal().setForegroundColor(r.getColor(R.color.piloting_settings_outline_color));
        theme.getColorSetNormal().setBackgroundColor(0);
        theme.getColorSetNormal().setTextColor(r.getColor(R.color.piloting_settings_outline_color));

        theme.getColorSetHighlighted().setForegroundColor(Color.WHITE);
        theme.getColorSetHighlighted().setBackgroundColor(0);
        theme.getColorSetHighlighted().setTextColor(Color.WHITE);

        return theme;
    }
}
