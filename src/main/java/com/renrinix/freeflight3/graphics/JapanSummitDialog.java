/*
 * Builds a one-button alert dialog and decides, through a static check, whether it should be
 * shown. The check needs three conditions together: the activity is connected to one of two
 * product types, the country code resolved for the activity matches Japan's, and the current
 * moment falls strictly inside a fixed window. The window bounds are built lazily and cached in
 * static fields shared by every caller.
 */
package com.renrinix.freeflight3.graphics;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ElectricFrequencyResolver;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class JapanSummitDialog extends ARAlertDialog {

    /**
     * The two-letter country code of Locale.JAPAN, compared case-insensitively below.
     */
    private static final String JAPAN_COUNTRY_CODE = Locale.JAPAN.getCountry();

    private static Date sStartCautionDate;
    private static Date sEndCautionDate;

    public JapanSummitDialog(Activity activity) {
        super(activity);
        initDialog(activity);
    }

    public void initDialog(@NonNull final Activity activity) {
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.UT070000));
        builder.setMessage(activity.getString(R.string.UT070001));
        builder.setMessageLabelGravity(Gravity.START);
        ARButton button = Builder.createPositiveButton(activity, activity.getString(R.string.UT000000));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single button only closes the dialog.
                dismiss();
            }
        });
        builder.setPositiveButton(button);
        update(builder);
    }

    @Nullable
    private static Date getDateFromDayMonthYear(int day, int month, int year) {
        final GregorianCalendar calendar = new GregorianCalendar();
        Date ret = null;
        try {
            // The calendar starts at the current instant and set replaces only year, month and
            // day, so each bound keeps the hour, minute, second and millisecond of the moment it
            // was first built.
            calendar.set(year, month, day);
            ret = calendar.getTime();
        } catch (IllegalStateException e) {
            // On failure null is returned, and the caller then treats the window as missing.
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean shouldDisplayWarningAlertDialog(@NonNull MainARActivity mainARActivity) {
        // The bounds are rebuilt on each call while either one is still null.
        if (sStartCautionDate == null || sEndCautionDate == null) {
            // months are zero-based: caution period from 2016/03/27 to 2016/05/28
            sStartCautionDate = getDateFromDayMonthYear(27, 2, 2016);
            sEndCautionDate = getDateFromDayMonthYear(28, 4, 2016);
        }

        final GregorianCalendar currentCal = new GregorianCalendar();
        final Date currentDate = currentCal.getTime();

        // The && chain stops at the first false condition; after and before are strict, so an
        // instant equal to either bound is outside the window.
        return ARProductUtils.isConnectedToProducts(mainARActivity, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) &&
                JAPAN_COUNTRY_CODE.equalsIgnoreCase(ElectricFrequencyResolver.getCountryCode(mainARActivity)) &&
                sStartCautionDate != null && sEndCautionDate != null && currentDate.after(sStartCautionDate) && currentDate.before(sEndCautionDate);
    }
}
