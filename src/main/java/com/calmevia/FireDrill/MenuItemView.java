/*
 * Renders one menu item as a button, showing the item's icon in an image button or, when it has no
 * icon, its title in a text button, and forwards a click on either to the menu. The two child
 * buttons are looked up in onFinishInflate, so the view must be inflated from a layout that holds
 * both before initialize, setEnabled or setBackgroundResource is called. Registered listeners are
 * told the view's on-screen centre whenever a layout pass changes its bounds.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

public class MenuItemView extends LinearLayout implements View.OnClickListener {
	/**
	 * Listeners receive the view's centre point in screen coordinates, not its top-left corner.
	 */
	public interface OnPositionChangedListener {
	    public void onPositionChanged(MenuItemView view, int x, int y);
	}
		
    /**
     * Stays -1 until initialize runs, and onClick does nothing until mMenu has been set.
     */
    private int mId = -1;
    private Menu mMenu = null;
    private ImageButton mImageButton;
    private Button mTextButton;
    /**
     * Kept as a set, so a listener added twice is still notified only once per change.
     */
    private final Set<OnPositionChangedListener> mListeners =
        new HashSet<OnPositionChangedListener>();

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuItemView(Context context) {
        this(context, null);
    }

    @Override
    public void onFinishInflate() {
        mImageButton = (ImageButton) findViewById(R.id.menu_item_view_image_button);
        mImageButton.setOnClickListener(this);
        mTextButton = (Button) findViewById(R.id.menu_item_view_text_button);
        mTextButton.setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only when the bounds changed, so a relayout that leaves the view in place notifies
        // nobody.
        if (changed && !mListeners.isEmpty()) {
            // Layout changed - give all the listeners the new position
            int[] xy = new int[2];
            getLocationOnScreen(xy);
            for (OnPositionChangedListener listener: mListeners) {
                // For example, a 100x40 view whose top-left is at screen (200, 300) reports (250,
                // 320).
                listener.onPositionChanged(this, xy[0]+getWidth()/2, xy[1]+getHeight()/2);
            }
        }
    }
    
    /**
     * Looks the item up by id in the given menu. Whether it has an icon decides which button
     * shows; the other is set to GONE so it takes no space.
     */
    public void initialize(Menu menu, int id) {
        mId = id;
        mMenu = menu;
        
        MenuItem item = menu.findItem(mId);
        
        Drawable icon = item.getIcon();
        if (icon != null) {
            mImageButton.setImageDrawable(item.getIcon());
            mImageButton.setVisibility(View.VISIBLE);
            mTextButton.setVisibility(View.GONE);
        } else {
            mTextButton.setText(item.getTitle());
            mImageButton.setVisibility(View.GONE);
            mTextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (mMenu != null) {
            // Runs the item's action through the menu, as if the menu item itself had been picked,
            // with no flags.
            mMenu.performIdentifierAction(mId, 0);
        }
    }
    
    public void addOnPositionChangedListener(OnPositionChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPositionChangedListener(OnPositionChangedListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * The buttons are enabled or disabled along with this layout because clicks land on them, not
     * on the container.
     */
    public void setEnabled(boolean enabled) {
        mImageButton.setEnabled(enabled);
        mTextButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Only the two buttons get the background; the container's own background is left as it was.
     */
    public void setBackgroundResource(int id) {
        mImageButton.setBackgroundResource(id);
        mTextButton.setBackgroundResource(id);
    }
}
