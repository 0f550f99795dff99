package com.calmevia.FireDrill;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The package's Button, inflated from layouts (MainTabsPager's tab).
 */
public class Button extends android.widget.Button {

  public Button(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Button(Context context) {
    this(context, null);
  }
}
