package com.calmevia.FireDrill;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A screen that shows photos in a grid or a pager. It works out the largest item size of that
 * grid on this screen, which sizes the image caches.
 */
public abstract class ContentActivity extends BaseActivity {

  public static class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * The largest item of a grid with the columns and rows of the two integer resources on this
   * screen. With overlay the action bar lies over the grid, so the whole display height counts;
   * without it the action bar's height is taken off.
   */
  public Dimension getMaxItemDimensions(int columnsRes, int rowsRes, boolean overlay) {
    return getMaxItemDimensions(this, columnsRes, rowsRes, overlay);
  }

  static Dimension getMaxItemDimensions(Context context, int columnsRes, int rowsRes,
      boolean overlay) {
    Resources res = context.getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();

    int height = metrics.heightPixels;
    if (!overlay) {
      TypedValue value = new TypedValue();
      if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
        height -= TypedValue.complexToDimensionPixelSize(value.data, metrics);
      }
    }

    return new Dimension(metrics.widthPixels / res.getInteger(columnsRes),
        height / res.getInteger(rowsRes));
  }
}
