/*
 * A checkbox that adds a custom error drawable state. setErrorState stores the flag and
 * refreshDrawableState rebuilds the states through onCreateDrawableState, so the drawable can show
 * the error look.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
    private final static int[] ERROR_STATE_SET = {
        R.attr.state_error
    };

    private boolean mErrorState = false;

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context) {
        this(context, null);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that merging the single error state fits into the
        // returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (mErrorState)
            mergeDrawableStates(drawableState, ERROR_STATE_SET);

        return drawableState;
    }

    public void setErrorState(boolean error) {
        mErrorState = error;
        refreshDrawableState();
    }

    public boolean getErrorState() {
        return mErrorState;
    }
}
