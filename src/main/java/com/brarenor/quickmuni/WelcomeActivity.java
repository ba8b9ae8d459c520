/*
 * First-run walkthrough: a four-page pager whose background color blends between pages as the user
 * swipes, with dots marking the current page and Skip and Next buttons. Reaching the fourth, blank
 * page, by swipe or by Next, ends the walkthrough the same way Skip does: it clears the
 * needwelcome preference and restarts MainActivity. The page number is kept in a static field so a
 * recreated activity reopens on the same page.
 */
package com.brarenor.quickmuni;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import java.util.List;

public class WelcomeActivity extends AppCompatActivity {

  @InjectView(R.id.welcome_viewpager)
  ViewPager mViewPager;

  @InjectView(R.id.btnSkip)
  Button mBtnSkip;

  @InjectView(R.id.btnNext)
  Button mBtnNext;

  @InjectViews({ R.id.imgWelcome1, R.id.imgWelcome2, R.id.imgWelcome3 })
  List<ImageView> mDots;

  SharedPreferences mPrefs;
  /**
   * Survives activity recreation, and is reset to 0 when the last page is reached so a later visit
   * starts from the beginning.
   */
  static int sPageNum = 0;

  /**
   * One color per page, with the index matching the page; the white entry belongs to the blank
   * last page.
   */
  String[] colors = new String[] { "#776688", "#7986CB", "#559966", "#FFFFFF" };

  int reds[] = new int[colors.length], greens[] = new int[colors.length],
      blues[] = new int[colors.length];

  ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // The guard keeps position + 1 inside the color arrays. Halfway from page 0 to page 1, an
      // offset of 0.5 gives red 0.5*121 + 0.5*119 = 120.
      if (position < colors.length - 1) {
        int red = (int) (reds[position + 1] * positionOffset + reds[position]
            * (1 - positionOffset));
        int green = (int) (greens[position + 1] * positionOffset + greens[position]
            * (1 - positionOffset));
        int blue = (int) (blues[position + 1] * positionOffset + blues[position]
            * (1 - positionOffset));
        mViewPager.setBackgroundColor(Color.rgb(red, green, blue));
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int position) {
      sPageNum = position;
      int count = mViewPager.getAdapter().getCount();
      mViewPager.setBackgroundColor(Color.rgb(reds[position], greens[position], blues[position]));
      // Landing on the blank page ends the walkthrough at once.
      if (position == count - 1) {
        sPageNum = 0;
        endWelcome();
      } else {
        for (int i = 0; i < count - 1; i++) {
          // On the third page (position 2 of 4), Skip hides and Next reads Done. The current
          // page's dot gets small_stop and the others get filled_stop.
          boolean last = (position >= count - 2);
          mBtnSkip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
          mBtnNext.setText(getString(last ? R.string.btnDone : R.string.btnNext));
          mDots.get(i).setBackgroundResource(
              i == position ? R.drawable.small_stop : R.drawable.filled_stop);
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.welcome_view);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    ButterKnife.inject(this);
    mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    mViewPager.setAdapter(new WelcomePagerAdapter());
    mViewPager.setOffscreenPageLimit(2);
    mViewPager.setOnPageChangeListener(mPageChangeListener);
    // Restores the page remembered from an earlier instance.
    if (sPageNum > 0)
      mViewPager.setCurrentItem(sPageNum);
    setupColors();
  }

  void setupColors() {
    for (int i = 0; i < colors.length; i++) {
      int color = Color.parseColor(colors[i]);
      reds[i] = Color.red(color);
      greens[i] = Color.green(color);
      blues[i] = Color.blue(color);
    }
  }

  @OnClick(R.id.btnSkip)
  public void endWelcome() {
    mPrefs.edit().putBoolean("needwelcome", false).apply();
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("RESTART", true);
    startActivity(intent);
    finish();
  }

  @OnClick(R.id.btnNext)
  public void clickedNextOrDone() {
    // From page 2, next is 3, which is below the count of 4, so the pager scrolls to the blank
    // page and onPageSelected ends the walkthrough.
    int next = mViewPager.getCurrentItem() + 1;
    if (next < mViewPager.getAdapter().getCount())
      mViewPager.setCurrentItem(next, true);
    else
      endWelcome();
  }

  @Override
  public void onDestroy() {
    ButterKnife.reset(this);
    super.onDestroy();
  }

  class WelcomePagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * Pages 0 to 2 inflate their layouts, page 3 is an empty TextView, and any other position
     * throws. The view itself is returned as the page key, which matches isViewFromObject.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v = null;
      int layouts[] = new int[] { R.layout.welcome_1, R.layout.welcome_2, R.layout.welcome_3 };
      switch (position) {
        case 0:
        case 1:
        case 2:
          v = getLayoutInflater().inflate(layouts[position], null);
          container.addView(v);
          break;
        case 3:
          v = new TextView(WelcomeActivity.this);
          container.addView(v);
          break;
        default:
          throw new ArrayIndexOutOfBoundsException();
      }
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object objectView) {
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return "Welcome!";
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle("Quicky Transit");
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
  }

}
