package com.calmevia.FireDrill;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView that can show an error state, like the package's EditText and CheckBox.
 */
public class TextView extends android.widget.TextView {

  private static final int[] ERROR_STATE_SET = { R.attr.state_error };

  private boolean mErrorState = false;

  public TextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextView(Context context) {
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
   * Set the error state of the TextView. This will trigger an error state drawable or text colour
   * when one is provided.
   */
  public void setErrorState(boolean errorState) {
    mErrorState = errorState;
    refreshDrawableState();
  }
}
