/*
 * Dialog that edits the altitude of one plan point. It builds the shared row from
 * FlightPlanEditBox and fills it with the current value. On OK it parses the text, hands the point
 * type, the index and the new altitude to the listener, and closes.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.editbox;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.renrinix.freeflight3.flightplan.R;

import java.util.Locale;

public class AltitudeEditBox extends FlightPlanEditBox {

	private final OnPointAltitudeChanged mAltitudeChangedListener;

	private final int mPointIndex;

	private final int mPointType;

	public AltitudeEditBox(@NonNull Activity context, @NonNull OnPointAltitudeChanged onALtitudeChangedListener, int pointType, int pointIndex, float currentAltitude) {
		super(context);
		this.mPointType = pointType;
		this.mPointIndex = pointIndex;
		this.mAltitudeChangedListener = onALtitudeChangedListener;
		init(context, currentAltitude);
	}

	public void init(@NonNull Activity context, float currentAltitude){
		super.init(context);

		// Point type 0 selects one title and any other type selects the other.
		setTitle( context.getString(mPointType==0 ? R.string.FL004014 : R.string.FL005017 ) );

		mTextLabel.setText(context.getString(R.string.FL004005));


		// A decimal is shown only when there is a fraction: 12.0 shows "12", 12.5 shows "12.5" and
		// 12.04 shows "12.0". Locale.ENGLISH keeps a dot separator, which Float.valueOf needs when
		// the text is read back.
		String altitudeText = String.format(Locale.ENGLISH, currentAltitude - Math.floor(currentAltitude) != 0.0 ? "%.1f": "%.0f", currentAltitude);
		mEditText.setText(altitudeText);
		mEditText.setSelection(altitudeText.length());

		mUnitLabel.setText(context.getString(R.string.UT050002));

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty or non-numeric text throws before the listener is called, so nothing is
				// reported.
				try {
					mAltitudeChangedListener.onPointAltitudeChanged(mPointType, mPointIndex, Float.valueOf(mEditText.getText().toString()));
					dismiss();
				} catch (NumberFormatException e) {
					// The dialog stays open so the value can be corrected.
				}
			}
		});
	}
}
