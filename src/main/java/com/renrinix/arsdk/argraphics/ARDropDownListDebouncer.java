package com.renrinix.arsdk.argraphics;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

/**
 * Custom class to handle Listeners on a ARDropDownList.
 * Android Spinner Listeners are triggered unexpectedly even when the user does not interact
 * with the Spinner directly leading to unnecessary calls to setter methods.
 */
public class ARDropDownListDebouncer
                                    implements  AdapterView.OnItemSelectedListener,
                                                View.OnTouchListener,
                                                View.OnKeyListener {

    private final static String TAG = ARDropDownListDebouncer.class.getSimpleName();

    private ARDropDownList dropDownList;
    /**
     * Set by any touch or key event on the list and cleared after one forwarded selection.
     * Selections with no user input before them are dropped.
     */
    private boolean userSelect = false;
    private AdapterView.OnItemSelectedListener selectionListener;

    public ARDropDownListDebouncer() {

    }

    public ARDropDownListDebouncer(ARDropDownList list) {
        this();

        setDropDownList(list);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (dropDownList != null) {
            dropDownList.setAdapter(adapter);
        }
    }

    /**
     * Skips the call when the position is already selected, so no redundant selection is made.
     */
    public void setSelection(int position) {
        if (dropDownList != null) {
            if (dropDownList.getSelectedItemPosition() != position) {
                dropDownList.setSelection(position);
            }
        }
    }

    /**
     * Set the ARDropDownList to debounce.
     * This will automatically register itself as a listener for the ARDropDownList Item, Key and
     * Touch event and redirect them to its own function that will be in charge to "debounce" them.
     *
     * @param list          The ARDropDownList to debounce
     */
    public void setDropDownList(ARDropDownList list) {
        // list must not be null. This replaces any item-selected, touch or key listener already on
        // the list, so outside listeners must be registered on this object instead.
        this.dropDownList = list;
        list.setOnItemSelectedListener(this);
        list.setOnTouchListener(this);
        list.setOnKeyListener(this);
    }

    /**
     * Set OnItemSelectedListener to be called when a user selects an Item from the list.
     *
     * @param listener      the Listener called when a user selects an item
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        selectionListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        userSelect = true;
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        userSelect = true;
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The flag is cleared only when a selection arrives. If no selection follows a touch, the
        // next programmatic selection is forwarded as if the user made it.
        if (userSelect) {
            if (selectionListener != null) {
                selectionListener.onItemSelected(parent, view, position, id);
            }

            userSelect = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void notifyDataSetChanged(ARArrayAdapter adapter) {
        adapter.notifyDataSetChanged();
    }
}
