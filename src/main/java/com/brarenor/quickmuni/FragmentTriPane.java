/*
 * Hosts three panes (nearby, favourites and lookup) in a ViewPager under a SlidingTabLayout of
 * titles. onViewCreated builds the pager and tabs, restores the tab saved in mPrefsManager, and
 * saves the tab again each time a page is selected. The screen therefore reopens on the last pane
 * used. The adapter creates each pane once and hands back the same instance from its map
 * afterwards.
 */
package com.brarenor.quickmuni;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class FragmentTriPane extends Fragment 
{
    public static final String TAG = "tripanefragment";

    /**
     * Page count. NEARBY, FAVES and LOOKUP are positions 0 to 2, shared by the titles and getItem.
     */
    public static final int NUM_PAGES = 3;

    public static final int NEARBY = 0;
    public static final int FAVES = 1;
    public static final int LOOKUP = 2;

	private MainActivity mQuickMuni;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
	
	/**
	 * Works only after onViewCreated has set mViewPager.
	 */
	int getActivePane()
	{
		return mViewPager.getCurrentItem();
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();
		
		ActionBar actionBar = mQuickMuni.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.arrivals);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tripane, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
		mQuickMuni = (MainActivity)getActivity();
		mQuickMuni.setNavDrawerEnabled(true);

		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new QuickMuniPagerAdapter(getChildFragmentManager()));
        // A limit of 2 with three pages keeps every pane alive whichever tab is showing.
        mViewPager.setOffscreenPageLimit(2);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // The adapter must be set before this call, as the comment above notes, because the tab
        // layout reads its titles.
        mSlidingTabLayout.setViewPager(mViewPager);

        // Customize the SlidingTabLayout to use white for the selected indicator
        mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
        mSlidingTabLayout.setDividerColors(Color.TRANSPARENT);

		if (!MainActivity.sIsTablet && MainActivity.api >= Build.VERSION_CODES.LOLLIPOP)
		{
			mSlidingTabLayout.setElevation(0.f);
		}

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{}

			@Override
			public void onPageSelected(int position)
			{
				// After a selection the pager's current item equals position, so either identifies
				// the pane to save.
				int activePane = getActivePane();
				mQuickMuni.mPrefsManager.setSavedTab(activePane);
				mQuickMuni.mPrefsManager.apply();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{}
		});

		// Restores the last saved tab, using the stored integer directly as a page index.
		int savedTab = mQuickMuni.mPrefsManager.getSavedTab();
		mViewPager.setCurrentItem(savedTab);
    }

    class QuickMuniPagerAdapter extends FragmentPagerAdapter
	{
    	/**
    	 * Panes already created, keyed by position, so repeated getItem calls return the same
    	 * fragment.
    	 */
    	HashMap<Integer, Fragment> mPanes = new HashMap<>();

    	public QuickMuniPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
        	String title;
        	
            switch (position)
            {
            case NEARBY:
            	title = getString(R.string.pane_nearby);
            	break;
            	
            case FAVES:
            	title = getString(R.string.pane_faves);
            	break;
            	
            case LOOKUP:
            	title = getString(R.string.pane_lookup);
            	break;
            	
            default:
           		// Positions beyond LOOKUP get a generic title; for example, position 3 gives "Item
           		// 4".
           		title = "Item " + (position + 1);
           		break;           	
            }
            
            return title;
        }
        
        @Override
        public Fragment getItem(int position)
        {
        	Fragment fragment = null;
        	
        	// Only positions 0 to 2 build a fragment, and getCount keeps the pager within that
        	// range.
        	if (mPanes.containsKey(position))
        	{
        		fragment = mPanes.get(position);
        	}
        	else
        	{
        		switch (position)
            	{
            	case NEARBY:
            		fragment = new FragmentNearby();
            		break;
            		
            	case FAVES:
            		fragment = new FragmentFaves();
            		break;
            		
            	case LOOKUP:
            		fragment = new FragmentLookup();
            		break;
            	}
        		
        		mPanes.put(position, fragment);
        	}
        	
        	return fragment;
        }
    }
}
