/*
 * Base dialog for a single numeric flight plan value. init creates an OK button and a centered row
 * holding a label, a number field and a unit label; subclasses then fill these views and wire them
 * up. The constructor builds nothing, so each subclass must call init before touching the
 * protected views, which stay null until then. Each subclass attaches its own OK click handler and
 * decides when to dismiss.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.editbox;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.flightplan.R;

public class FlightPlanEditBox extends ARAlertDialog {

	protected ARButton mOkButton;

	protected ARLabel mTextLabel;

	protected AREditText mEditText;

	protected ARLabel mUnitLabel;

	public FlightPlanEditBox(@NonNull Activity context){
		super(context);
	}

	public void init(@NonNull Activity context){

		Builder builder = new Builder(context);

	    mOkButton = new ARButton(context);
		mOkButton.setText(context.getString(R.string.UT000000));
		builder.setPositiveButton(mOkButton);
		// The dialog can be cancelled, and in the subclasses shown the listener is called only
		// from the OK handler, so cancelling reports nothing.
		builder.setCancelable(true);
		update(builder);

        // One shared theme gives both labels black text, while the edit field keeps its default
        // look.
        ARTheme labelTheme = new ARTheme();
        labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

		mTextLabel  = new ARLabel(context);
        mTextLabel.setARTheme(labelTheme);

		mEditText = new AREditText(context);

		mUnitLabel  = new ARLabel(context);
        mUnitLabel.setARTheme(labelTheme);

		// This same params instance is already attached to the field, so the margins set below
		// still take effect on it.
		LinearLayout.LayoutParams editTextlayoutParams = new LinearLayout.LayoutParams( WRAP_CONTENT, WRAP_CONTENT);
		mEditText.setLayoutParams(editTextlayoutParams);
		mEditText.setGravity(Gravity.CENTER_HORIZONTAL);
		mEditText.setForceNumber(true);

        Resources res = context.getResources();
		editTextlayoutParams.rightMargin = res.getDimensionPixelSize(R.dimen.flightplan_edit_dialog_edittext_margin);
		editTextlayoutParams.leftMargin = res.getDimensionPixelSize(R.dimen.flightplan_edit_dialog_edittext_margin);
		// The minimum width keeps the field from shrinking around short values such as a single
		// digit.
		mEditText.setMinWidth( res.getDimensionPixelSize(R.dimen.flightplan_edit_dialog_edittext_size) );

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		layout.addView(mTextLabel);
		layout.addView(mEditText);
		layout.addView(mUnitLabel);

		addElement(layout);
        // The width comes from a dimension resource, and the height wraps the row.
        setSize(context.getResources().getDimensionPixelSize(R.dimen.flightplan_edit_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
