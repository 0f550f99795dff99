/*
 * Main screen with a two-page ViewPager (albums and all photos) driven by tab buttons placed in
 * the action bar's custom view. A tab click moves the pager, and the page-change listener then
 * updates every tab's highlight, so selection flows from pager to tabs. The current page is saved
 * to state_prefs on pause and restored on resume. The activity finishes itself when the provider
 * reports a signed-out state or no source. It also copies auth and source state into a static
 * listener that CrashManager reads for crash reports.
 */
package com.calmevia.FireDrill;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calmevia.FireDrill.preferences.Preferences;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class MainTabsPager extends ContentActivity {
	/**
	 * Tab constants are pager positions (albums 0, all 1). mTabs is indexed by them, so the array
	 * order must match their values.
	 */
	private static final int TAB_ALL = 1;
	private static final int TAB_ALBUMS = 0;
	/**
	 * Returned as the pager's page count, so it must match the length of mTabs.
	 */
	private static final int TAB_COUNT = 2;

    /**
     * Kept for the whole process and registered with CrashManager on every resume.
     */
    private static DebugCrashListener sCrashListener = new DebugCrashListener();


	/**
	 * Tab views are inflated lazily in getView, so these objects can be built before onCreate sets
	 * mInflater.
	 */
	private final Tab[] mTabs = new Tab[] {
		new Tab(TAB_ALBUMS, 	R.string.main_pager_tab_albums),
		new Tab(TAB_ALL, 		R.string.main_pager_tab_all),
	};
		
	private ViewPager mViewPager;
	private TabsAdapter mAdapter;
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTheme = R.style.FireDrillTheme_Light_Overlay;
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main_tabs_pager);
		mViewPager = (ViewPager)findViewById(R.id.pager);
		mInflater = getLayoutInflater();
		
		ActionBar actionBar = getSupportActionBar();
		
		Resources r = getResources();
		Drawable abBackground = new ColorDrawable(r.getColor(R.color.white));
		actionBar.setBackgroundDrawable(abBackground);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.tab_bar);
		ViewGroup abView = (ViewGroup)actionBar.getCustomView();
		// getView inflates each tab's view here; this must happen before any setSelected call,
		// because setSelected uses that view.
		abView.addView(mTabs[TAB_ALBUMS].getView());
		abView.addView(mTabs[TAB_ALL].getView());
		actionBar.setCustomView(abView);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				// Each tag is its pager position, so exactly one tab is highlighted for any page.
				for (Tab tab : mTabs) {
					tab.setSelected(tab.tag == page);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mAdapter = new TabsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
	}

    @Override
    protected void onDestroy() {
        // Drops the pager's references to the listener and the adapter before the base class tears
        // down.
        mViewPager.setOnPageChangeListener(null);
        mViewPager.setAdapter(null);

        super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();

        // finish does not return early, so the saved page is still restored even when the activity
        // is about to close.
        checkForNoSourceSignedOutState();

	    SharedPreferences prefs = getSharedPreferences("state_prefs", MODE_PRIVATE);
	    // Defaults to 0, the albums tab; a stored 1 reopens all photos.
	    int t = prefs.getInt("main_tabs_pager_tab", 0);
	    mViewPager.setCurrentItem(t);
	    // Tabs are highlighted directly as well, so the highlight is right even when
	    // setCurrentItem leaves the page unchanged.
	    for (Tab tab : mTabs) {
	        tab.setSelected(tab.tag == t);
	    }

        CrashManager.register(this, Constants.HOCKEY_APP_ID, sCrashListener);
	}
	
	@Override
	protected void onPause() {
	    SharedPreferences prefs = getSharedPreferences("state_prefs", MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();
	    // The pager's page is stored, also when no page became primary since resume.
	    edit.putInt("main_tabs_pager_tab", mViewPager.getCurrentItem());
	    // commit writes synchronously, so the page is saved before the activity goes on to stop.
	    edit.commit();

        // Resetting to -1 makes the first setPrimaryItem after a resume tag the screen again, even
        // when the page is unchanged.
        mAdapter.currentPosition = -1;
		super.onPause();
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if(item.getItemId() == R.id.settings) {
            Intent i = new Intent(this, Preferences.class);
            startActivity(i);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSourcesStateChanged() {
        super.onSourcesStateChanged();

        if (sCrashListener != null) {
            // Kept current for crash reports; the listener is static, so these values outlive this
            // activity.
            sCrashListener.sourcesState = mAccountProvider.getSourcesState();
        }

        checkForNoSourceSignedOutState();
    }

    @Override
    protected void onAuthenticationStateChanged() {
        super.onAuthenticationStateChanged();

        if (sCrashListener != null) {
            BaseAccountProvider.State state = mAccountProvider.getState();
            sCrashListener.state = state;
            if (state == BaseAccountProvider.State.Authenticated
                || state == BaseAccountProvider.State.AuthenticatedTemporary) {
                GemstoneAccount account = mAccountProvider.getAccount();
                // "no account" marks an authenticated state with no account from the provider, and
                // a null login makes getUserID report Unauthenticated.
                sCrashListener.login = (account != null) ? account.getLogin() : "no account";
            } else {
                sCrashListener.login = null;
            }
        }

        checkForNoSourceSignedOutState();
    }

    private void checkForNoSourceSignedOutState() {
        // Close the pager once signed out or when no source is left
        BaseAccountProvider.State state = mAccountProvider.getState();
        if (state ==  BaseAccountProvider.State.Unauthenticated
                || state == BaseAccountProvider.State.UnauthenticatedDisconnected
                || mAccountProvider.getSourcesState() == BaseAccountProvider.SourcesState.NoSource) {
            finish();
        }
    }

	/**
	 * Links a pager position to a label and its button view; mSelected remembers the choice so
	 * getView applies it when the view is made.
	 */
	private class Tab implements View.OnClickListener {
		private TabView mView;
		final int tag;
		final int labelId;
		private boolean mSelected;
		
		Tab(int _tag, int _labelId) {
			tag = _tag;
			labelId = _labelId;
		}
		
		View getView() {
			if (mView == null) {
				mView = (TabView) mInflater.inflate(R.layout.tab, null);
				mView.setTab(this);
				mView.setSelected(mSelected);
			};
			return mView;
		}
		
		@Override
		public void onClick(View v) {
			// Only the pager is moved; the highlight follows through onPageSelected.
			mViewPager.setCurrentItem(tag);
		}

		void setSelected(boolean selected) {
			mSelected = selected;
			mView.setSelected(selected);
		}
	}
	
	/**
	 * Inflated from the tab layout, and onFinishInflate finds the button, so setTab may only be
	 * called on an inflated view, as getView does.
	 */
	public static class TabView extends LinearLayout {
	    private Button mButton;

	    private Tab mTab;
	    
		public TabView(Context context, AttributeSet attrs)  {
	        super(context, attrs);
	    }
		
	    @Override
	    protected void onFinishInflate() {
	    	super.onFinishInflate();
	    	mButton = (Button) findViewById(R.id.button);
	    }
	    
	    public void setTab(Tab tab) {
	    	mTab = tab;
	    	mButton.setOnClickListener(mTab);
	    	mButton.setText(mTab.labelId);
	    }

	    @Override
        public void setSelected (boolean selected) {
        	super.setSelected(selected);
        	mButton.setSelected(selected);
        }
	}

	class TabsAdapter extends FragmentPagerAdapter {
        private int currentPosition = -1;
		
	    public TabsAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public int getCount() {
	        return TAB_COUNT;
	    }
		
		@Override
		public Fragment getItem(int position) {
            ContentFragment f = null;
			switch (position) {
			case TAB_ALL:
                f = new GalleryFragment();
                break;
			case TAB_ALBUMS:
                f = new AlbumsFragment();
                break;
			default:
				break;
			}
			return f;
		}

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // The pager calls setPrimaryItem repeatedly, so the screen is tagged only on a change:
            // swiping from 0 to 1 tags All Photos once.
            if (position != currentPosition) {
                currentPosition = position;

                switch (currentPosition) {
                case TAB_ALBUMS:
                    mAnalytics.tagScreen("Albums");
                    break;
                case TAB_ALL:
                    mAnalytics.tagScreen("All Photos");
                    break;
                }
            }
        }
	}

    /**
     * Holds the latest auth and source state for CrashManager; getUserID reports the login, or
     * Unauthenticated when none is set, and getDescription puts each state on its own line.
     */
    static class DebugCrashListener extends CrashManagerListener {
        BaseAccountProvider.State state;
        BaseAccountProvider.SourcesState sourcesState;
        String login;

        @Override
        public String getUserID() {
            return ((login != null) ? login : "Unauthenticated");
        }

        @Override
        public String getDescription() {
            StringBuilder description = new StringBuilder();
            description.append("AuthenticationState: ").append(state.toString()).append('\n');
            description.append("SourcesState: ").append(sourcesState.toString()).append('\n');
            return description.toString();
        }
    }
}
