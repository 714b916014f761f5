package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * <p>
 * The CheckBox view.
 * </p>
 * <p>
 * Two drawable bitmaps are used to display the checkbox. By default, if the
 * inverted property is off, these bitmaps are transparent and drawn in gray
 * if the checkbox is disabled, and colored with the application theme if the
 * checkbox is enabled otherwise.
 * </p>
 * <p>
 * For customization, an image for checked state and an image for unchecked state
 * can be set up with {@link #setCheckedImage(Drawable)} and {@link #setUncheckedImage(Drawable)}.
 * </p>
 * <p>
 * If the checked state is changed, the listener will be notified only if
 * the change comes from a user click, not if it has been done programmatically.
 * </p>
 */
public class ARCheckBox extends ARButton implements ARThemeProtocol, Checkable {
    /*****************************
     * DEFINITIONS
     *****************************/
    private static final String TAG = ARCheckBox.class.getSimpleName();


    /*****************************
     * VARIABLES
     *****************************/

    /**
     * Matching checked state.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean isChecked = false;
    /**
     * Despite its name, the listener is notified only while this is false. performClick clears it
     * around the toggle. setChecked sets it back to true during the callback, so a setChecked call
     * made from inside the listener does not notify again.
     */
    private boolean broadcasting = true;
    private OnARCheckBoxCheckedChangedListener listener;

    private Drawable checkedImage;
    private Drawable uncheckedImage;



    /*****************************
     * CONSTRUCTORS
     *****************************/
    public ARCheckBox(Context context) {
        super(context);
        initARCheckBox();
    }

    public ARCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARCheckBox();
    }

    public ARCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARCheckBox();
    }



    /*****************************
     * METHODS
     *****************************/

    /**
     * Checks if the checkbox is checked.
     * @return true if the checkbox is checked.
     */
    @Override
    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Changes the checked state of this checkbox.
     * @param isChecked true to check the checkbox, false to uncheck the checkbox.
     */
    @Override
    public void setChecked(final boolean isChecked) {
        // Setting the current value again neither refreshes the drawable state nor notifies.
        if (this.isChecked != isChecked) {
            this.isChecked = isChecked;
            // Rebuilds the drawable state so onCreateDrawableState adds state_checked for the
            // background.
            refreshDrawableState();
            // broadcasting the event
            if (! broadcasting) {
                broadcasting = true;
                if (listener != null) {
                    listener.onCheckedChanged(this, isChecked);
                }
                broadcasting = false;
            }
        }
    }
    
    /**
     * Changes the checked state of this checkbox.
     */
    @Override
    public void toggle() {
        setChecked(! isChecked);
    }
    
    /**
     * Returns the image displayed in checked state.
     * @return the image displayed in checked state.
     */
    public Drawable getCheckedImage() {
        return checkedImage;
    }
    
    /**
     * Changes the image displayed in checked state.
     * @param checkedImage image to display in checked state.
     */
    public void setCheckedImage(Drawable checkedImage) {
        this.checkedImage = checkedImage;
        refreshButtonView();
    }
    
    /**
     * Returns the image displayed in unchecked state.
     * @return the image displayed in unchecked state.
     */
    public Drawable getUncheckedImage() {
        return uncheckedImage;
    }
    
    /**
     * Changes the image displayed in unchecked state.
     * @param uncheckedImage image to display in unchecked state.
     */
    public void setUncheckedImage(Drawable uncheckedImage) {
        this.uncheckedImage = uncheckedImage;
        refreshButtonView();
    }

    /**
     * @see android.view.View#setEnabled(boolean)
     * Does not change the content of the button.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Registers a callback to be invoked when the
     * checked state of this button changes.
     *
     * @param listener The callback that will run.
     */
    public void setOnCheckedChangeListener(OnARCheckBoxCheckedChangedListener listener){
        this.listener = listener;
    }

    /**
     * Refreshes the content of the button.
     */
    @Override
    public void refreshButtonView() {
        // The themed drawable is built off the UI thread and applied on the UI thread afterwards.
        // The image fields are read when the task runs, not when it is queued. The task is tagged
        // with this view's hash code.
        AsyncLoader.runOnBackgroundThread(new Runnable() {

            @Override
            public void run() {
                final Drawable drawable;
                
                // With a null unchecked image, a themed color drawable is used and any checked
                // image is ignored. With only an unchecked image, that image serves both states.
                if (uncheckedImage != null) {
                    if (checkedImage == null) {
                        drawable = ARThemeToAndroidUtils.getThemedDrawable(getARTheme(), 
                                uncheckedImage, uncheckedImage, inverted, 
                                ARThemeToAndroidUtils.STATES_CHECKABLE);
                    }
                    else {
                        drawable = ARThemeToAndroidUtils.getThemedDrawable(getARTheme(), 
                                uncheckedImage, checkedImage, inverted, 
                                ARThemeToAndroidUtils.STATES_CHECKABLE);
                    }
                } else {
                    // In case the developper only gave a checkedImage, we keep this behaviour. "Unchecked"
                    // image will be transparent... but he asked for it.
                    drawable = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(getARTheme(), 0, ARThemeToAndroidUtils.STATES_CHECKABLE);
                }
    
                AsyncLoader.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundInternal(drawable);
                    }

                });
            }
        },
        "" + hashCode());
    }
    
    
    
    /*****************************
     * IMPLEMENTATION : View
     *****************************/
    

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserve one extra slot so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }


    /*****************************
     * CUSTOMIZATION
     *****************************/

    /**
     * Initializes the ARDrawing part of the ARCheckBox.
     * This method must be called by each constructor.
     */
    private void initARCheckBox() {
        // Whatever background is already set, for instance from layout attributes, becomes both
        // state images. A null background leads to the themed color drawable.
        Drawable bg = this.getBackground();
        
        this.checkedImage = bg;
        this.uncheckedImage = bg;

        // initializes the theme with the application theme
        setApplicationARTheme();

        refreshButtonView();
    }

    /**
     * Sets the ARSDK theme according to the theme from the application and
     * the theme for this specific button.
     */
    private void setApplicationARTheme() {
        // here we can setup the theme of the button once it has been custom fully customized
        setARTheme(new ARTheme());
    }

    /**
     * Handler called after onTouchEvent if the event is not absorbed.
     * @see android.view.View#performClick()
     */
    @Override
    public boolean performClick() {
        // Action by setChecked is broadcast here because it originates from the user.
        broadcasting = false;
        // The flag must be cleared before toggle so this user change is reported, and restored
        // afterwards so programmatic calls stay silent.
        toggle();
        broadcasting = true;
        return super.performClick();
    }
}
