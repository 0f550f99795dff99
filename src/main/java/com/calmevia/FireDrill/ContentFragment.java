package com.calmevia.FireDrill;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A fragment that shows photos in a grid. It works out the largest item size of that grid on this
 * screen, as ContentActivity does, to size the image caches.
 */
public abstract class ContentFragment extends SherlockFragment {

  public static class Dimension extends ContentActivity.Dimension {
    public Dimension(int width, int height) {
      super(width, height);
    }
  }

  /**
   * See ContentActivity.getMaxItemDimensions; needs the fragment to be attached.
   */
  public Dimension getMaxItemDimensions(int columnsRes, int rowsRes, boolean overlay) {
    ContentActivity.Dimension max = ContentActivity.getMaxItemDimensions(getActivity(),
        columnsRes, rowsRes, overlay);
    return new Dimension(max.width, max.height);
  }
}
