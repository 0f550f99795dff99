package com.calmevia.FireDrill;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

  private static final int[] ERROR_STATE_SET = { R.attr.state_error };

  private boolean mErrorState = false;

  public EditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditText(Context context) {
    this(context, null);
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // One extra slot leaves room for the single state merged in from ERROR_STATE_SET.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (mErrorState) {
      mergeDrawableStates(drawableState, ERROR_STATE_SET);
    }

    return drawableState;
  }

  /**
   * Set the error state of the EditText. This will trigger an error state
   * drawable when one is provided.
   */
  public void setErrorState(boolean errorState) {
    mErrorState = errorState;
    // Rebuilds the drawable state through onCreateDrawableState so the change shows at once.
    refreshDrawableState();
  }

  public boolean getErrorState() {
    return mErrorState;
  }
}
