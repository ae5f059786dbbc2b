/*
 * Stand-in for com.reginald.editspinner.EditSpinner (an editable text field with a drop-down
 * list), which no registry serves. Written from the app's callers, with only the members they use.
 */
package com.reginald.editspinner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * An EditText with a drop-down icon at its right end. A touch released on the icon calls
 * showDropDown(), which lists the adapter's items in a ListPopupWindow anchored to the field.
 * Picking an item writes the item's text into the field, closes the list and then calls the
 * listener given to setOnItemClickListener.
 */
public class EditSpinner extends EditText {

    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private ListPopupWindow popup;

    public EditSpinner(Context context) {
        super(context);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDropDownDrawable(getContext().getDrawable(android.R.drawable.arrow_down_float));
    }

    /** The items of the drop-down list; an item's text is its toString(). */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Sets the icon at the right end; null removes it, leaving a plain field for typing. */
    public void setDropDownDrawable(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /** Opens the list under the field. Without an adapter nothing opens. */
    public void showDropDown() {
        if (adapter == null)
            return;

        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setText(String.valueOf(adapter.getItem(position)));
                    setSelection(getText().length());
                    popup.dismiss();
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(parent, view, position, id);
                }
            });
        }
        popup.setAdapter(adapter);
        popup.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        // The icon occupies the right end, inside the right padding.
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - icon.getBounds().width()) {
            showDropDown();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
