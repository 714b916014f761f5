/*
 * Dialog that edits one integer speed. It shows the current value in the shared FlightPlanEditBox
 * row. On OK it parses the text, reports the value to the listener, and then closes.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.editbox;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.renrinix.freeflight3.flightplan.R;

public class SpeedEditBox extends FlightPlanEditBox {


	private final OnSpeedEditListener mSpeedEditListener;


	public SpeedEditBox(@NonNull Activity context, @NonNull OnSpeedEditListener onSpeedEditListener, int currentSpeed) {
		super(context);
		this.mSpeedEditListener = onSpeedEditListener;

		init(context, currentSpeed);
	}

	public void init(@NonNull Activity context, int currentSpeed){
		super.init(context);

		setTitle(context.getString(R.string.FL004015));

		mTextLabel.setText(context.getString(R.string.FL004006));

		String speedText = Integer.toString(currentSpeed);
		mEditText.setText(speedText);
		mEditText.setSelection(speedText.length());

		mUnitLabel.setText(context.getString(R.string.UT050003));

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int speed;
				try {
					// Only whole numbers parse. Text such as "5.5" or empty text throws, and the
					// early return leaves the dialog open without calling the listener.
					speed = Integer.valueOf(mEditText.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				mSpeedEditListener.onLineSpeedChanged(speed);
				dismiss();
			}
		});
	}
}
