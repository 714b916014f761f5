/*
 * Builds a themed dialog from an ordered list of views: buttons go into a bottom strip, and every
 * other view stacks in the upper area. The nested Builder collects a title, message, buttons, a
 * spinner flag and a custom view, and create() or update() turn them into list entries through
 * addElement, which also counts buttons. Adding an element draws nothing. show() calls
 * refreshView(), which rebuilds both containers from the list, applies per-class themes, inserts
 * separators and picks backgrounds from the button count. The layout references are looked up in
 * onCreate, so refreshView depends on onCreate having run first.
 */
package com.renrinix.arsdk.argraphics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARAlertDialog extends Dialog {
    private static final String TAG = ARAlertDialog.class.getSimpleName();

    /**
     * Thickness in pixels of the separator views placed between buttons: the height of horizontal
     * separators and the width of vertical ones.
     */
    private static final int ARALERTDIALOG_SEPARATOR_SIZE  =          1;

    private static final int ARALERTDIALOG_DEFAULT_HEIGHT_BUTTON =  80;

    /**
     * Theme applied to the title label; init() starts it as black text on white, and setARTheme
     * replaces it.
     */
    private ARTheme theme;

    private String title;

    /**
     * Container whose background drawable is switched in refreshView depending on whether any
     * buttons are present.
     */
    private ViewGroup upperPart;

    /**
     * Set to GONE when the dialog has no buttons, so it takes no space.
     */
    private ViewGroup buttonsPart;

    private LinearLayout mainLayout;

    private LinearLayout elementsLayout;

    private LinearLayout buttonsLayout;

    private ARLabel titleLabel;

    /**
     * Ordered content of the dialog; refreshView rebuilds both layouts from it in this order, so
     * insertion order is display order.
     */
    private List<View> elementList;

    /**
     * Themes keyed by exact view class; a theme reaches a view only when the view's runtime class
     * equals the key, so subclasses do not pick up a parent class's entry.
     */
    private Map<Class <? extends View>, ARTheme> elementThemes;

    /**
     * Number of ARButton entries in elementList, kept in step by addElementAtIndex and
     * resetElements; refreshView uses it to choose orientation, separators and backgrounds.
     */
    private  int buttonCount;

    /**
     * Zero means no size was set; setSize stores pixel sizes or MATCH_PARENT, and refreshView
     * applies them.
     */
    private int dialogWidth = 0;

    private int dialogHeight = 0;

    /**
     * init() runs first so the lists and default theme exist as soon as the object is built; the
     * owner activity set afterwards also receives key-up events the dialog does not consume.
     */
    public ARAlertDialog(Activity activity) {
        super(activity);

        init();

        setOwnerActivity(activity);
    }

    /**
     * Dialogs start non-cancelable; update() or the Builder may turn cancelation on.
     */
    private void init() {
        elementList = new ArrayList<View>();
        elementThemes = new HashMap<Class<? extends View>, ARTheme>();

        theme = new ARTheme();
        theme.getColorSetNormal().setTextColor(Color.BLACK);
        theme.getColorSetNormal().setBackgroundColor(Color.WHITE);

        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout draws its own title label, so the window title is dropped;
        // requestWindowFeature has to come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ardialog_layout);

        // A transparent window background lets the drawables set on the layout parts in
        // refreshView define the visible shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // These references stay null until onCreate runs; refreshView dereferences them directly,
        // while resetElements checks two of them for null.
        mainLayout = (LinearLayout) findViewById(R.id.ardialog_main);
        elementsLayout = (LinearLayout) findViewById(R.id.ardialog_elements_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.ardialog_buttons_layout);
        upperPart = (ViewGroup) findViewById(R.id.ardialog_upper_part);
        buttonsPart = (ViewGroup) findViewById(R.id.ardialog_buttons_part);
        titleLabel = (ARLabel) findViewById(R.id.ardialog_title);


    }

    @Override
    public void show() {
        // On first show, super.show() runs onCreate, so the layout references exist before
        // refreshView fills them; an exception from either step is logged and swallowed, so the
        // dialog may end up not visible.
        try {
            super.show();
            refreshView();
        }
        catch (Exception e){
            Log.w (TAG, "Can't show AlertDialog");
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the content of an existing dialog from a Builder. Elements and per-class themes are
     * cleared first. Entries are then added in the order positive, negative, neutral button,
     * message label, spinner and custom view. Nothing is drawn until refreshView runs, for example
     * through show(). If the builder has no activity, the dialog is only cleared.
     */
    public void update(Builder builder) {
        resetElements();
        resetThemes ();

        if (builder.activity != null) {
            // A cancel listener turns cancelation on even when isCancelable is false; unlike
            // create(), this path also resets cancelable to false when neither is set.
            if (builder.onCancelListener != null) {
                setCancelable(true);
                setOnCancelListener(builder.onCancelListener);
            } else if (builder.isCancelable) {
                setCancelable(true);
            } else {
                setCancelable(false);
            }

            if (builder.positiveButton != null) {
                addElement(builder.positiveButton);
            }

            if (builder.negativeButton != null) {
                addElement(builder.negativeButton);
            }

            if (builder.neutralButton != null) {
                addElement(builder.neutralButton);
            }

            // The black-text theme is registered for the ARLabel class only when a message label
            // is added, so it then also reaches any other element whose class is exactly ARLabel.
            final ARTheme labelTheme = new ARTheme();
            labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

            // A null or empty message adds no label, so getMessage() returns null unless another
            // ARLabel element exists.
            if (builder.message != null && !(builder.message.isEmpty())) {
                ARLabel label = new ARLabel(builder.activity.getApplicationContext());
                label.setTextSize(Builder.DEFAULT_ARLABEL_TEXT_SIZE);
                label.setGravity(builder.messageLabelGravity);
                label.setTextAndRefresh(builder.message);
                addElementTheme(ARLabel.class, labelTheme);
                addElement(label);
            }

            // The title is only stored here; the label shows it at the next refreshView.
            setTitle (builder.title);

            if (builder.displaySpinner) {
                ARSpinner spinner = new ARSpinner(builder.activity.getApplicationContext ());
                addElement(spinner);
            }

            if (builder.view != null) {
                addElement (builder.view);
            }
        }
    }

    /**
     * Lays out the dialog from its current state and must run after onCreate. Steps: set the
     * title, widen the window for any MATCH_PARENT size, size the main layout, clear both
     * containers, re-add every element in list order with separators between buttons, then choose
     * backgrounds and strip visibility from the button count.
     */
    public void refreshView() {
        Resources res = getContext().getResources();

        if (titleLabel != null) {
            // A null title leaves the label's previous text and theme untouched.
            if (title != null) {
                titleLabel.setText(title);
                titleLabel.setARTheme(theme);

                ARFontUtils.applyFont(getContext(), titleLabel);
            }
        }



        // A MATCH_PARENT width or height is copied onto the window attributes as well, so the
        // window itself fills its parent in that direction.
        if ((dialogWidth == ViewGroup.LayoutParams.MATCH_PARENT) ||
                (dialogHeight == ViewGroup.LayoutParams.MATCH_PARENT)) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

            Window window = getWindow();

            // Copying the current attributes first keeps every other window setting when
            // setAttributes is applied.
            lp.copyFrom(window.getAttributes());

            if (dialogWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            if (dialogHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            }

            window.setAttributes(lp);
        }

        // Both dimensions must be non-zero for the main layout to be resized; setting only one
        // leaves the size from the layout file. The cast requires mainLayout's params to be
        // FrameLayout.LayoutParams.
        if ((dialogWidth != 0) && (dialogHeight != 0)) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.width = dialogWidth;
                layoutParams.height = dialogHeight;
            }
            else {
                layoutParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
                mainLayout.setLayoutParams(layoutParams);
            }
        }

        // Each of these LayoutParams objects is shared by every view added with it below.
        LinearLayout.LayoutParams elementLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                res.getDimensionPixelSize(R.dimen.dialog_button_height));

        LinearLayout.LayoutParams separatorLayoutParamsHorizontal = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ARALERTDIALOG_SEPARATOR_SIZE);

        LinearLayout.LayoutParams separatorLayoutParamsVertical = new LinearLayout.LayoutParams(
                ARALERTDIALOG_SEPARATOR_SIZE, ViewGroup.LayoutParams.MATCH_PARENT);

        // Counts buttons added so far so that a separator follows each button except the last;
        // with buttonCount 3, separators come after the first and second buttons only.
        int currentButtonCount = 0;

        // Both containers are emptied before re-adding, so repeated refreshView calls do not
        // duplicate children.
        buttonsLayout.removeAllViewsInLayout();
        elementsLayout.removeAllViewsInLayout();

        for (View v : elementList) {
            // Per-class themes are reapplied on every refresh, so themes registered after the
            // elements were added still take effect.
            v = applyGenericsThemes (v);

            if (v instanceof ARButton) {
                currentButtonCount++;
                ARButton button = (ARButton) v;

                // Two or three buttons share one horizontal row at weight 1 each, with vertical
                // separators; one button, or four and more, are stacked vertically with horizontal
                // separators. Example: buttonCount 4 gives a column of four buttons with three
                // separator lines.
                if ((buttonCount == 2) || (buttonCount == 3)) {
                    buttonLayoutParams.weight = 1.f;

                    buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
                else {
                    buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                }

                buttonsLayout.addView(button, buttonLayoutParams);

                if (currentButtonCount < buttonCount) {
                    View separator = new View(getContext());
                    separator.setBackgroundColor(getContext().getResources().getColor(
                            R.color.aralertdialog_separator));

                    buttonsLayout.addView(separator,
                            ((buttonCount == 2) || (buttonCount == 3)? separatorLayoutParamsVertical :
                                    separatorLayoutParamsHorizontal));
                }
            }
            else {
                // Non-button elements stack in elementsLayout in list order at full width.
                elementsLayout.addView(v, elementLayoutParams);
            }
        }

        // Buttons and separators alternate in buttonsLayout, so button i sits at child index 2*i;
        // with three buttons the children are button, separator, button, separator, button, read
        // at indices 0, 2 and 4. This depends on buttonCount matching the number of ARButton
        // entries.
        if (currentButtonCount > 0) {
            for (int i = 0; i < buttonCount; i++) {
                ARButton btn = (ARButton) buttonsLayout.getChildAt(i * 2);

                // A lone button gets the single shape; otherwise the first gets the left shape and
                // the last the right shape, and any button in between keeps its current
                // background.
                if (buttonCount == 1) {
                    btn.setBackgroundResource(R.drawable.aralertdialog_button_single);
                }
                else if (i == 0) {
                    btn.setBackgroundResource(R.drawable.aralertdialog_button_left);
                }
                else if (i == buttonCount - 1) {
                    btn.setBackgroundResource(R.drawable.aralertdialog_button_right);
                }
            }

            // The upper part's background depends on whether a button strip follows it.
            upperPart.setBackgroundResource(R.drawable.aralertdialog_top);

            buttonsPart.setVisibility(View.VISIBLE);
        }
        else {
            upperPart.setBackgroundResource(R.drawable.aralertdialog_nobuttons);

            buttonsPart.setVisibility(View.GONE);
        }

    }

    public void setTitle (String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the text of the first element that is an ARLabel or subclass, in list order, or null
     * when there is none; in Builder-made dialogs the message label precedes the custom view.
     */
    public String getMessage() {
        String retVal = null;
        for (View v : elementList) {
            if (v instanceof ARLabel) {
                ARLabel label = (ARLabel) v;
                retVal = label.getText ().toString ();
                break;
            }
        }
        return retVal;
    }

    /**
     * Affects only the title label, and only at the next refreshView.
     */
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
    }

    /**
     * A later call for the same class replaces the earlier theme.
     */
    public void addElementTheme(Class <? extends  View> objectClass, ARTheme theme) {
        elementThemes.put(objectClass, theme);
    }

    /**
     * Matches the exact runtime class, so subclasses of objectClass are not included; the result
     * is a new list, and changing it leaves the dialog unchanged.
     */
    public ArrayList<View> getElementList(Class <? extends  View> objectClass) {
        ArrayList<View> retList = new ArrayList<View>();

        for (View v : elementList) {
            if (v.getClass() == objectClass) {
                retList.add(v);
            }
        }

        return retList;
    }

    /**
     * Returns null when no element has exactly that class.
     */
    public View getFirstElement (Class <? extends  View> objectClass) {

        ArrayList<View> listByClass = getElementList(objectClass);
        View retView = null;

        if (listByClass != null && !listByClass.isEmpty()) {
            retView = listByClass.get(0);
        }

        return retView;
    }

    /**
     * Appends, so the element is laid out after all existing ones at the next refreshView.
     */
    public void addElement(View v) {
        addElementAtIndex(v, elementList.size());
    }

    /**
     * index runs from 0 to the list size; each ARButton entry, including subclasses, raises
     * buttonCount, which refreshView uses for layout.
     */
    public void addElementAtIndex(View v, int index) {
        if (v instanceof ARButton) {
            buttonCount++;
        }
        elementList.add(index, v);
    }

    /**
     * Clears the list and count, and empties both containers only if onCreate has created them;
     * spinners get stopAnimation before they are removed.
     */
    public void resetElements() {
        elementList.clear();
        buttonCount = 0;
        if(buttonsLayout != null) {
            buttonsLayout.removeAllViews();
            buttonsLayout.removeAllViewsInLayout();
        }
        if(elementsLayout != null) {
            for(int i=0; i<elementsLayout.getChildCount(); i++)
            {
                if(elementsLayout.getChildAt(i) instanceof ARSpinner) {
                    ((ARSpinner)elementsLayout.getChildAt(i)).stopAnimation();
                }
            }
            elementsLayout.removeAllViews();
            elementsLayout.removeAllViewsInLayout();
        }
    }

    public void resetThemes() {
        elementThemes.clear();
    }

    /**
     * Checks every registered theme and applies those whose key equals v's exact class and
     * implements ARThemeProtocol; returns the same view it was given.
     */
    private View applyGenericsThemes (View v) {
        for (Map.Entry<Class <? extends View>, ARTheme> entry : elementThemes.entrySet()) {
            Class <? extends View> objectClass = entry.getKey();
            ARTheme theme = entry.getValue();
            if (objectClass == v.getClass() && ARThemeProtocol.class.isAssignableFrom(objectClass)) {
                ARThemeProtocol themeProtocol = (ARThemeProtocol) objectClass.cast(v);
                themeProtocol.setARTheme(theme);
            }
        }
        return v;
    }

    /**
     * Values are pixels or MATCH_PARENT and are used only at the next refreshView.
     */
    public void setSize (int width, int height) {
        dialogWidth = width;
        dialogHeight = height;
    }

    /**
     * Dismisses only while showing, so calling it on a hidden or already dismissed dialog does
     * nothing.
     */
    public void safeDismiss()
    {
        if(this.isShowing())
        {
            this.dismiss();
        }
    }

    /**
     * Null-tolerant form for callers holding a dialog reference that may be null.
     */
    public static void safeDismiss(ARAlertDialog arAlertDialog)
    {
        if(arAlertDialog != null)
        {
            arAlertDialog.safeDismiss();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        Log.e(TAG, "dialog onKeyUp");
        boolean consumed = super.onKeyUp(keyCode, event);
        if(!consumed && getOwnerActivity() != null)
        {
            consumed = getOwnerActivity().onKeyUp(keyCode, event);
        }
        return consumed;
    }

    /**
     * Collects dialog content. The set*Button methods style the button right away through the
     * static factories, using the activity for resources. No dialog exists until create() is
     * called, or until the builder is passed to update() on an existing dialog.
     */
    public static class Builder {
        /**
         * Text size passed to ARLabel.setTextSize for the message label.
         */
        public static final int DEFAULT_ARLABEL_TEXT_SIZE = 15;

        private View view;

        private Activity activity;

        private DialogInterface.OnCancelListener onCancelListener;

        private String title;

        private String message;

        private boolean displaySpinner;

        private boolean isCancelable;

        /**
         * The message label is centered unless this is changed.
         */
        private int messageLabelGravity = Gravity.CENTER;

        private ARButton positiveButton;

        private ARButton negativeButton;

        private ARButton neutralButton;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Starts from a fresh base button theme and adds a prehighlighted state: normal text uses
         * negative_action_red, and the prehighlighted and highlighted states show white text on
         * negative_prehighlighted and negative_action_red backgrounds.
         */
        public static ARTheme getNegativeButtonTheme (Context context) {
            Resources res = context.getResources();

            ARTheme buttonNegativeTheme = new ARTheme (Builder.getButtonTheme(context));

            buttonNegativeTheme.setHasPrehighlightedState(true);
            buttonNegativeTheme.getColorSetNormal().setTextColor(
                    res.getColor(R.color.negative_action_red));
            buttonNegativeTheme.getColorSetPrehighlighted().setTextColor(Color.WHITE);
            buttonNegativeTheme.getColorSetPrehighlighted().setBackgroundColor(
                    res.getColor(R.color.negative_prehighlighted));
            buttonNegativeTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
            buttonNegativeTheme.getColorSetHighlighted().setBackgroundColor(
                    res.getColor(R.color.negative_action_red));

            return buttonNegativeTheme;
        }

        /**
         * Same pattern as the negative theme, using the positive_action_green and
         * positive_prehighlighted colors.
         */
        public static ARTheme getPositiveButtonTheme (Context context) {
            Resources res = context.getResources();

            ARTheme buttonPositiveTheme = new ARTheme (Builder.getButtonTheme(context));

            buttonPositiveTheme.setHasPrehighlightedState(true);
            buttonPositiveTheme.getColorSetNormal().setTextColor(
                    res.getColor(R.color.positive_action_green));
            buttonPositiveTheme.getColorSetPrehighlighted().setTextColor(Color.WHITE);
            buttonPositiveTheme.getColorSetPrehighlighted().setBackgroundColor(
                    res.getColor(R.color.positive_prehighlighted));
            buttonPositiveTheme.getColorSetHighlighted().setTextColor(Color.WHITE);
            buttonPositiveTheme.getColorSetHighlighted().setBackgroundColor(
                    res.getColor(R.color.positive_action_green));

            return buttonPositiveTheme;
        }

        /**
         * Same pattern again, with neutral_action_black for normal text and the highlighted
         * background, while the prehighlighted background reuses positive_prehighlighted.
         */
        private static ARTheme getNeutralButtonTheme (Context context) {
            Resources res = context.getResources();

            ARTheme theme = new ARTheme (Builder.getButtonTheme(context));

            theme.setHasPrehighlightedState(true);
            theme.getColorSetNormal().setTextColor(res.getColor(R.color.neutral_action_black));

            theme.getColorSetPrehighlighted().setTextColor(Color.WHITE);
            theme.getColorSetPrehighlighted().setBackgroundColor(
                    res.getColor(R.color.positive_prehighlighted));

            theme.getColorSetHighlighted().setTextColor(Color.WHITE);
            theme.getColorSetHighlighted().setBackgroundColor(
                    res.getColor(R.color.neutral_action_black));

            return theme;
        }

        /**
         * Base theme: a white background normally and bg_button_ardialog when highlighted; each
         * call returns a new instance, which the variants above pass to the ARTheme constructor.
         */
        public static ARTheme getButtonTheme(Context context) {
            ARTheme buttonTheme = new ARTheme();
            buttonTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
            buttonTheme.getColorSetHighlighted().setBackgroundColor(
                    context.getResources().getColor(R.color.bg_button_ardialog));

            return buttonTheme;
        }

        /**
         * Applies the shared styling to the given button and then sets its theme; the same
         * instance is returned.
         */
        public static ARButton createNegativeButton(Context context, ARButton button) {
            button = createButton (button, context);

            button.setARTheme(Builder.getNegativeButtonTheme(context));

            return button;
        }

        public static ARButton createNegativeButton(Context context, String text) {
            return createNegativeButton (context, createButton(context, text));
        }

        public static ARButton createPositiveButton(Context context, ARButton button) {
            button = createButton (button, context);

            button.setARTheme(Builder.getPositiveButtonTheme(context));

            return button;
        }

        public static ARButton createPositiveButton(Context context, String text) {
            return createPositiveButton (context, createButton(context, text));
        }

        private static ARButton createNeutralButton(Context context, ARButton button) {
            button = createButton (button, context);

            button.setARTheme(Builder.getNeutralButtonTheme(context));

            return button;
        }

        public static ARButton createNeutralButton(Context context, String text) {
            return createNeutralButton(context, createButton(context, text));
        }

        /**
         * Creates the button with its text, then applies the shared centering, font size and font.
         */
        public static ARButton createButton(Context context, String text) {
            ARButton button = new ARButton (context);

            button.setText(text);
            return createButton(button, context);
        }

        /**
         * Shared styling for every dialog button: centered text, font size in pixels from
         * dialog_button_text_size, and the font from ARFontUtils.
         */
        public static ARButton createButton(ARButton button, Context context) {
            button.setTextGravity(Gravity.CENTER);
            button.setGravity(Gravity.CENTER);

            button.setFontSize(context.getResources().getDimensionPixelSize(
                    R.dimen.dialog_button_text_size));

            ARFontUtils.applyFont(context, button);

            return button;
        }

        /**
         * Returns null when the builder has no activity. Otherwise elements are added in the order
         * negative, positive, neutral button, message label, spinner, custom view. update() adds
         * positive before negative, so the same builder gives a different button order on each
         * path. Cancelation stays off when neither a listener nor isCancelable is set.
         */
        public ARAlertDialog create() {
            ARAlertDialog dialog = null;

            if (activity != null) {
                dialog = new ARAlertDialog(activity);

                if (onCancelListener != null) {
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(onCancelListener);
                } else if (isCancelable) {
                    dialog.setCancelable(true);
                }

                if (negativeButton != null) {
                    dialog.addElement(negativeButton);
                }

                if (positiveButton != null) {
                    dialog.addElement(positiveButton);
                }

                if (neutralButton != null) {
                    dialog.addElement(neutralButton);
                }

                final ARTheme labelTheme = new ARTheme();
                labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

                if (message != null && !(message.isEmpty())) {
                    ARLabel label = new ARLabel(activity.getApplicationContext());
                    label.setTextSize(Builder.DEFAULT_ARLABEL_TEXT_SIZE);
                    label.setGravity(messageLabelGravity);
                    label.setTextAndRefresh(message);
                    dialog.addElementTheme(ARLabel.class, labelTheme);
                    dialog.addElement(label);
                }

                dialog.setTitle(title);

                if (displaySpinner) {
                    ARSpinner spinner = new ARSpinner(activity.getApplicationContext());
                    dialog.addElement(spinner);
                }

                if (view != null) {
                    dialog.addElement(view);
                }
            }

            return dialog;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public ARButton getPositiveButton() {
            return positiveButton;
        }

        public void setPositiveButton(ARButton positiveButton) {
            // The given button is styled and themed in place, and the builder keeps that same
            // instance.
            this.positiveButton = createPositiveButton (activity, positiveButton);
        }

        public void setPositiveButton(ARButton positiveButton, View.OnClickListener onClickListener) {
            this.positiveButton = createPositiveButton (activity, positiveButton);
            this.positiveButton.setOnClickListener(onClickListener);
        }

        public void setPositiveButton(final String buttonText, android.view.View.OnClickListener onClickListener) {
            positiveButton = createPositiveButton (activity, buttonText);
            positiveButton.setOnClickListener(onClickListener);
        }

        public ARButton getNegativeButton() {
            return negativeButton;
        }

        public void setNegativeButton(ARButton negativeButton) {
            this.negativeButton = createNegativeButton (activity, negativeButton);
        }

        public void setNegativeButton(ARButton negativeButton, View.OnClickListener onClickListener) {
            this.negativeButton = createNegativeButton (activity, negativeButton);
            this.negativeButton.setOnClickListener(onClickListener);
        }

        /**
         * Resolves the string resource through the activity, then delegates to the text overload.
         */
        public void setNegativeButton(int buttonTextResId, android.view.View.OnClickListener onClickListener) {
            setNegativeButton(activity.getString(buttonTextResId), onClickListener);
        }

        public void setNegativeButton(final String buttonText, android.view.View.OnClickListener onClickListener) {
            negativeButton = createNegativeButton (activity, buttonText);
            negativeButton.setOnClickListener(onClickListener);
        }

        public ARButton getNeutralButton() {
            return neutralButton;
        }

        public void setNeutralButton(ARButton neutralButton) {
            this.neutralButton = Builder.createNeutralButton(activity, neutralButton);
        }

        public void setNeutralButton(ARButton neutralButton, View.OnClickListener onClickListener) {
            this.neutralButton = Builder.createNeutralButton(activity, neutralButton);
            this.neutralButton.setOnClickListener(onClickListener);
        }

        public void setNeutralButton(int buttonTextResId, android.view.View.OnClickListener onClickListener) {
            setNeutralButton(activity.getString(buttonTextResId), onClickListener);
        }

        public void setNeutralButton(final String buttonText, android.view.View.OnClickListener onClickListener) {
            neutralButton = Builder.createNeutralButton(activity, buttonText);
            neutralButton.setOnClickListener(onClickListener);
        }

        public DialogInterface.OnCancelListener getOnCancelListener() {
            return onCancelListener;
        }

        /**
         * A non-null listener makes the dialog cancelable regardless of setCancelable.
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
        }

        public boolean isSpinnerDisplayed() {
            return displaySpinner;
        }

        public void setDisplaySpinner(boolean displaySpinner) {
            this.displaySpinner = displaySpinner;
        }

        public boolean isCancelable() {
            return isCancelable;
        }

        public void setCancelable(boolean cancelable) {
            isCancelable = cancelable;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public int getMessageLabelGravity() {
            return messageLabelGravity;
        }

        public void setMessageLabelGravity(int messageLabelGravity) {
            this.messageLabelGravity = messageLabelGravity;
        }
    }
}
