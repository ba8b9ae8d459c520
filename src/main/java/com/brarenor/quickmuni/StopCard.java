/*
 * Displays one street corner's transit arrival predictions as a card that is either collapsed to a
 * title row or expanded into one row per route. Expansion goes through expand(), which starts an
 * AsyncPredictionPuller; its background fetch publishes a CornerPredictionMap that
 * updatePredictions stores, and layMeOut turns into a simple row, a message row or a full
 * predicted card. Shared flags (mIsExpanded, mShowingLoadingRow, mShouldAnimate, mShowSpinner,
 * isEditingRoutes) decide which layout each rebuild picks and whether it animates. Favorite cards
 * also keep a per-corner list of hidden routes, edited in a checkbox mode entered by
 * handleShowHide and closed by handleHideDone, then saved onto the StreetCorner. A
 * PredictionLooper, when given, is told through finishedFetching when an uncancelled fetch ends or
 * when a fetch is skipped.
 */
package com.brarenor.quickmuni;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class StopCard extends CardView implements Comparable<StopCard> {

	/**
	 * Bit flags for AsyncPredictionPuller, which tests the EXPAND bit: EXPAND (2 & 2 == 2) makes
	 * the pull open the card, NO_EXPAND (2 & 0 == 0) only refreshes an already expanded card.
	 */
	static int NO_EXPAND = 0;
	static int EXPAND = 2;

	/**
	 * Zero-duration animations that fill after, so they pin a view at a fixed alpha; used in place
	 * of setAlpha below Honeycomb and shared by every card.
	 */
	static AlphaAnimation sGBAlpha25 = new AlphaAnimation(.25f, .25f);
	static {
		sGBAlpha25.setDuration(0);
		sGBAlpha25.setFillAfter(true);
	}
	static AlphaAnimation sGBAlpha100 = new AlphaAnimation(1.0f, 1.0f);
	static {
		sGBAlpha100.setDuration(0);
		sGBAlpha100.setFillAfter(true);
	}
	/**
	 * Full-width, one-pixel-high params shared by every divider row built in addBottomBorder.
	 */
	static android.widget.FrameLayout.LayoutParams lp1 =
			new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);

	private CornerPredictionMap mMap;
	private LinearLayout mRoutesList;

	public static final String SEARCH_RECENT_AUTHORITY =
			"com.brarenor.quickmuni.MuniSearchProvider";

	boolean mUserRequestedExpansion = false;
	private PredictionLooper mLooper;
	private AsyncPredictionPuller mPuller = null;
	public StreetCorner mCorner;
	/**
	 * While nonzero, onSizeChanged keeps scrolling the card into view; a user tap that expands the
	 * card raises it from 0 to 1.
	 */
	public int mScrollToMeAfterExpansion = 0;
	public boolean mIsExpanded = false;
	public boolean mShowingLoadingRow = false;
	public boolean mShowSpinner = false;
	/**
	 * Becomes 1 once a non-favorite card hides itself for having no predictions, and is passed on
	 * in every later finishedFetching call.
	 */
	int mAddAnotherCard = 0;
	private String mSubtitle = null;
	/**
	 * Set by expandWithTitle and consumed by the first route row that carries a non-empty
	 * stop_title, which then supplies mSubtitle.
	 */
	private boolean mAppendTitle = false;
	private boolean mIsFavoriteStop = false;
	private final FragmentModel mModel;
	private final Context mCtx;
	public enum CardType { NEARBY, FAVE, SEARCH, ROUTEMAP };
	private final CardType mCardType;
	/**
	 * Route names left out of the full card; filled from the corner's colon-separated hideList and
	 * rebuilt from unchecked boxes when editing ends.
	 */
	private Set<String> mHideList = new HashSet<String>();
	public boolean mShouldAnimate = true;
	boolean isEditingRoutes = false;
	private final LinearLayout mEditRow;
	private final TextView btnHideShowRoutes, btnHideDone;
	/**
	 * Left inset for dividers, taken from the first inbound column's padding; the first divider is
	 * only added before the second row, by which time the first row has set it.
	 */
	int leftMargin = 0;

	/**
	 * In edit mode a tap anywhere on a route row flips its checkbox and dims the row's columns and
	 * icon to 25% while unchecked.
	 */
	View.OnClickListener chooserClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
			cb.setChecked(!cb.isChecked());
			final View innerContent = v;
			float a = cb.isChecked() ? 1f : 0.25f;
			// View.setAlpha needs Honeycomb; older devices get the same look from the fixed-alpha
			// animations.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				innerContent.findViewById(R.id.layoutInbound).setAlpha(a);
				innerContent.findViewById(R.id.layoutOutbound).setAlpha(a);
				innerContent.findViewById(R.id.routeRowIcon).setAlpha(a);
			} else {
				innerContent.findViewById(R.id.layoutInbound).
										   startAnimation(cb.isChecked() ? sGBAlpha100 : sGBAlpha25);
				innerContent.findViewById(R.id.layoutOutbound).
										   startAnimation(cb.isChecked() ? sGBAlpha100: sGBAlpha25);
				innerContent.findViewById(R.id.routeRowIcon).
										   startAnimation(cb.isChecked() ? sGBAlpha100: sGBAlpha25);
			}
		}
	};

	/**
	 * Order matters here: the layout is inflated and its views looked up before layMeOut and the
	 * setup calls use them, and a favorite's hide list is loaded first so the overflow icon colour
	 * and the first build already respect it. A null model is replaced by a new FragmentModel.
	 */
	public StopCard(Context context, StreetCorner corner, CornerPredictionMap predictionMap,
					FragmentModel model, CardType type, PredictionLooper looper) {
		super(context);

		mCtx = context;
		mCorner = corner;
		mLooper = looper;

		setUseCompatPadding(true);
		setCardElevation(4);
		setMaxCardElevation(4);
		if (model != null) {
			mModel = model;
		} else {
			mModel = new FragmentModel();
		}
		mMap = predictionMap;
		mCardType = type;

		// Inflates the card layout into this view; every findViewById below depends on it.
		inflate(mCtx, R.layout.cardview, this);

		setClickable(true);
		mRoutesList = (LinearLayout) findViewById(R.id.listRoutes);
		mEditRow = (LinearLayout) findViewById(R.id.editRow);
		btnHideShowRoutes = (TextView) findViewById(R.id.stopMenuIcon);
		btnHideDone = (TextView) findViewById(R.id.btnHideDone);

		if (CardType.FAVE == mCardType) {
			setupHideList();
		}

		layMeOut();
		setupFavorite();
		setupMenuButton();
		setupWindowShade();
		setupLatLong();

	}

	void setupHideList() {
		if (mCorner != null && mCorner.hideList != null) {
			// TextUtils.split takes a regex, and "\\:" matches a literal colon, so "N:J" yields
			// {"N", "J"}, the inverse of the join in saveHideList.
			String[] hiders = TextUtils.split(mCorner.hideList, "\\:");
			if (hiders != null) {
				mHideList.addAll(Arrays.asList(hiders));
			}
		}
	}

	/**
	 * A collapsed card fetches nothing and reports 0 to the looper; an expanded card refetches
	 * without the expansion flag; while routes are being edited nothing happens, so the checkbox
	 * rows are not rebuilt under the user.
	 */
	void requery() {
	   if (!mIsExpanded) {
			if (mLooper != null) mLooper.finishedFetching(0);
	   } else if (!isEditingRoutes) {
			if (mPuller != null) mPuller.cancel(true);
			mPuller = new AsyncPredictionPuller(NO_EXPAND);
			mPuller.threadedExecute();
	   }
	}

	/**
	 * Clears the rows and arms the next pull to show a spinner and to animate the list in as a
	 * whole.
	 */
	void zap() {
		if (mRoutesList != null && mRoutesList.getChildCount() > 0) {
			mRoutesList.removeAllViews();
			mShouldAnimate = true;
			mShowSpinner = true;
			mShowingLoadingRow = false;
		}
	}

	void setupLatLong() {
		// Latitude and longitude both 0 are taken as unknown; any other pair is kept and no lookup
		// runs.
		if (mCorner.lat != 0 || mCorner.lon != 0) return;
		CoordinatePuller puller = new CoordinatePuller();
		puller.threadedExecute();
	}

	void updatePredictions(CornerPredictionMap predictionMap) {
		mMap = predictionMap;
		mIsFavoriteStop = mModel.isFavorite(mCorner.title);
		// A null map means the fetch failed; layMeOut then shows the failure message if the card
		// is expanded.
		if (mMap == null) mRoutesList.removeAllViews();
		layMeOut();
		setupFavorite();
	}

	void reset() {
		if (mMap != null) mMap.clear();
		mIsExpanded = false;
		layMeOut();
	}

	private void toggleFavorite() {
		if (mIsFavoriteStop) {
			if (CardType.FAVE == mCardType) { // remove card from list, too
				// A favorites card fades out first, and the model removal waits 400 ms so the fade
				// can play before the card is taken off the list.
				startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.fade_out));
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						mModel.removeFavorite(mCorner.title);
					}
				}, 400);
			} else { // just remove from list, not removing card
				mModel.removeFavorite(mCorner.title);
			}
		} else {
			mModel.addFavorite(mCorner.title, mCorner);
		}
		setupFavorite();
	}

	/**
	 * Collapses to just the title: expansion and the loading-row flag are cleared and every route
	 * row is removed.
	 */
	public void buildSimpleRow() {
		mIsExpanded = false;
		mShowingLoadingRow = false;
		setTitle();
		mRoutesList.removeAllViews();
	}

	/**
	 * Divider row: a white container padded by the margin on both sides, whose grey child draws
	 * the one-pixel line, so the line is inset at both ends.
	 */
	void addBottomBorder(int marginInPx) {
		LinearLayout bottomContainer = new LinearLayout(mCtx);
		bottomContainer.setLayoutParams(lp1);
		bottomContainer.setBackgroundColor(Color.WHITE);
		bottomContainer.setPadding(marginInPx, 0, marginInPx, 0);
		View bottomBorder = new View(mCtx);
		bottomBorder.setBackgroundColor(0xFFdddddd);
		bottomContainer.addView(bottomBorder);
		mRoutesList.addView(bottomContainer);
	}

	/**
	 * didFail true shows the request-failed text and false shows the no-predictions text.
	 * buildSimpleRow clears mIsExpanded, so it is set back to true afterwards.
	 */
	public void buildMsgRowBecauseFailed(boolean didFail) {
		buildSimpleRow();
		mIsExpanded = true;
		mShowingLoadingRow = false;
		TextView noBuses = new TextView(mCtx);
		int stringId = didFail ? R.string.m_prediction_request_failed :
								 R.string.m_no_predictions;
		noBuses.setText(mCtx.getString(stringId));
		noBuses.setTextColor(Color.BLACK);
		noBuses.setPadding(88,4,0,20);
		mRoutesList.addView(noBuses);
		// Only an empty result on a card the user did not open and that is not a favorite hides
		// the card and posts StopCardHiddenEvent; failures and favorites stay visible with the
		// message.
		if (!didFail && mCardType != CardType.FAVE && !mUserRequestedExpansion) {
			this.setVisibility(View.GONE);
			mAddAnotherCard = 1;
			OttoBus.get().post(new StopCardHiddenEvent());
		}
	}

	@Override
	public String toString() {
		return mCorner.title;
	}

	/**
	 * Rebuilds every route row from mMap, wiring the icon to the route map and each direction
	 * column to an alarm screen.
	 */
	public void buildFullyPredictedCard() {
		setVisibility(View.VISIBLE);
		if (mRoutesList.getChildCount() > 0) {
			mRoutesList.getChildAt(0).clearAnimation();
			mRoutesList.removeAllViews();
		}
		if (CardType.FAVE == mCardType)	btnHideShowRoutes.setVisibility(VISIBLE);
		boolean needABorder = false;
		for (String key : mMap.keySet()) {
			RouteDirectionMap row = mMap.get(key);
			final String route_tag = row.route_tag;
			final String route_name = key;
			// Skipping before the divider check means a hidden route leaves no stray divider.
			if (mHideList.contains(row.route_name)) continue;
			// Dividers go between rows only: the first shown row just sets the flag.
			if (needABorder) {
				addBottomBorder(leftMargin);
			} else {
				needABorder = true;
			}
			if (mAppendTitle && row.stop_title != null &&
				!(row.stop_title.equals(""))) {
				mSubtitle = MainActivity.cleanTitle(mCorner.agency,row.stop_title);
				mAppendTitle = false;
				// For a title containing '#', the text after the first '#' is saved as a recent
				// search, with the subtitle as its second line; a title "Stop #1234" saves "1234".
				if (mCorner.title.contains("#")) {
					String query = mCorner.title.substring(mCorner.title.indexOf("#")+1);
					LLog.i("QuickMuni", "Saving search history: " + query);
					SearchRecentSuggestions sgs = new SearchRecentSuggestions(mCtx,
																 SEARCH_RECENT_AUTHORITY,
																 SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
																 | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
					sgs.saveRecentQuery(query, mSubtitle);
				}
			}
			final PredictedRowView route =
				new PredictedRowView(mCtx, mCardType, mCorner.agency, row, key);

			route.getRouteIcon().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LLog.i("QuickMuni", "ROUTE CLIKKED!");
					route.getRouteIcon().
						startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.clicky));
					routeIconClicked(route_tag, route_name);
				}
			});

			mRoutesList.addView(route);

			LinearLayout fButtonLeft = route.getInboundView();
			if (fButtonLeft != null && mCorner != null) {
				if (leftMargin == 0) leftMargin = fButtonLeft.getPaddingLeft();
				// A direction column is shown only if it holds predictions.
				fButtonLeft.setVisibility(fButtonLeft.getChildCount() > 0 ?
										  View.VISIBLE : View.GONE);
				// Opens the alarm screen for this route, marking the left column; the right column
				// below does the same with Column.RIGHT.
				fButtonLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mCtx, SetAlarmActivity.class);
						intent.putExtra("corner", (Parcelable) mCorner);
						intent.putExtra("title", mCorner.title);
						intent.putExtra("route", route_tag);
						intent.putExtra("route_name", route_name);
						intent.putExtra("route_desc", "");
						intent.putExtra("dir", Column.LEFT);
						intent.putExtra("agency", mCorner.agency.getName());
						mCtx.startActivity(intent);
					}
				});
			}
			LinearLayout fButtonRight = route.getOutboundView();
			if (fButtonRight != null && mCorner != null) {
				fButtonRight.setVisibility(fButtonRight.getChildCount() > 0 ?
										  View.VISIBLE : View.GONE);
				fButtonRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mCtx, SetAlarmActivity.class);
						intent.putExtra("corner", (Parcelable) mCorner);
						intent.putExtra("title", mCorner.title);
						intent.putExtra("route", route_tag);
						intent.putExtra("route_name", route_name);
						intent.putExtra("route_desc", "");
						intent.putExtra("dir", Column.RIGHT);
						intent.putExtra("agency", mCorner.agency.getName());
						mCtx.startActivity(intent);
					}
				});
			}

			// Per-icon slide-in is used only on rebuilds after the first, when the whole list is
			// no longer animated in.
			if (!mShouldAnimate ) {
				try {
					route.getRouteIcon().
					  startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.slide_in));
				} catch (Exception e) {
					/* don't crap out */
				}
			}
		}
		setTitle();
		mShowingLoadingRow = false;
		// The first build after an expansion or zap animates the list once; clearing the flag
		// makes later refreshes use the per-icon slide instead.
		if (mShouldAnimate) {
			mRoutesList.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.row_appear));
			mShouldAnimate = false;
		}
	}

	/**
	 * The corner is stored in Persist before the route map opens. An existing route map fragment,
	 * found by tag, is told to show the route; otherwise a new one replaces the main pane and goes
	 * on the back stack so Back returns to the cards.
	 */
	void routeIconClicked(String routeTag, String routeName) {
		if (mCtx instanceof FragmentActivity) {
			FragmentManager fm = ((FragmentActivity) mCtx).getSupportFragmentManager();
			Bundle args = new Bundle();
			args.putString("route", routeTag);
			args.putString("route_name", routeName);
			args.putString("route_desc", "");
			args.putBoolean("clicked_route", true);
			args.putString("agency", mCorner.agency.getName());
			Persist.get().pStreetCorner = mCorner;
			FragmentRouteMap frm = (FragmentRouteMap) fm.findFragmentByTag(FragmentRouteMap.TAG);
			if (frm == null) {
				frm = new FragmentRouteMap();
				frm.setArguments(args);
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.main_pane, frm, FragmentRouteMap.TAG);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				frm.showRoute(mCorner.agency, routeTag, routeName, true);
			}
		} else {
			Log.e("QuickMuni", "HMM - Bad Context in CardView routeIconClicked!");
		}
	}

	/**
	 * The title line is the corner title, followed by the subtitle on a second line once one is
	 * known.
	 */
	void setTitle() {
		StringBuffer title = new StringBuffer().append(mCorner.title);
		if (mSubtitle != null) title.append("\n").append(mSubtitle);
		((TextView)findViewById(R.id.textViewStopName)).setText(title);
	}

	/**
	 * Enters route-editing mode, building the full card first if it was collapsed, and returns if
	 * there are no rows to edit.
	 */
	void handleShowHide() {
		if (!mIsExpanded) { // Build full card
			mIsExpanded = true;
			buildFullyPredictedCard();
		}
		if (mRoutesList.getChildCount() == 0) return;
		mEditRow.setVisibility(View.VISIBLE);
		mEditRow.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.row_appear));
		isEditingRoutes = true;
		Set<String> set = new HashSet<String>();
		// The hide list is moved to a local set and cleared so the rebuild shows every route;
		// hidden ones are then only dimmed and left unchecked.
		if (!mHideList.isEmpty()) {
			set.addAll(mHideList);
			mHideList.clear();
			layMeOut();
		}
		int rowCount = mRoutesList.getChildCount();
		for (int i = 0; i < rowCount; i++) {
			final View innerContent = mRoutesList.getChildAt(i);
			if (innerContent instanceof PredictedRowView) {
				final PredictedRowView p = (PredictedRowView)innerContent;
				final CheckBox cb = (CheckBox)p.findViewById(R.id.checkbox);
				final View routeIcon = p.findViewById(R.id.routeRowIcon);
				final View inbound = p.findViewById(R.id.layoutInbound);
				final View outbound = p.findViewById(R.id.layoutOutbound);

				boolean isHidden = set.contains(p.mRoute);
				p.setOnClickListener(chooserClicker);

				// Inner views stop taking clicks so taps reach the row's chooserClicker instead of
				// the alarm or map handlers.
				inbound.setClickable(false);
				outbound.setClickable(false);
				routeIcon.setClickable(false);
				inbound.setAlpha(isHidden ? 0.2f : 1.0f);
				outbound.setAlpha(isHidden ? 0.2f : 1.0f);
				routeIcon.setAlpha(isHidden ? 0.3f : 1.0f);

				if (cb != null) {
					cb.setChecked(!isHidden);
					// Checkboxes fade in staggered by child index, which counts divider rows too:
					// route rows at indices 0, 2 and 4 appear at 0, 100 and 200 ms.
					cb.postDelayed(new Runnable() {
						@Override public void run() {
							cb.setVisibility(View.VISIBLE);
							cb.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.checkbox_fade_in));
						}
					}, i * 50);
				}
			}
		}
	}


	/**
	 * Sets the star from the model's favorite state and rebinds its click to toggleFavorite; it
	 * runs again after every toggle and prediction update.
	 */
	public void setupFavorite() {
		mIsFavoriteStop = mModel.isFavorite(mCorner.title);
		int star;
		if (mIsFavoriteStop) {
			star = R.drawable.star_yellow;
		} else {
			star = R.drawable.star_grey;
		}
		TextView faveIcon = (TextView) findViewById(R.id.faveIcon);
		faveIcon.setBackgroundResource(star);

		faveIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
	}

	/**
	 * Ends editing: every unchecked row's route goes into a fresh hide list, the checkboxes are
	 * hidden, and the list is saved. With no rows it returns early and leaves the hide list and
	 * edit row untouched.
	 */
	void handleHideDone() {
		isEditingRoutes = false;
		int rowCount = mRoutesList.getChildCount();
		if (rowCount == 0) return;
		mHideList.clear();
		mEditRow.setVisibility(View.GONE);
		for (int i = 0; i < rowCount; i++) {
			View innerContent = mRoutesList.getChildAt(i);
			if (innerContent instanceof PredictedRowView) {
				PredictedRowView p = (PredictedRowView)innerContent;
				CheckBox cb = (CheckBox)p.findViewById(R.id.checkbox);
				cb.setVisibility(View.GONE);
				if (!cb.isChecked()) {
					mHideList.add(p.mRoute);
				}
			}
		}
		saveHideList();
	}

	/**
	 * Joins with ":" to match the split in setupHideList, stores the result on the corner, saves
	 * the favorites, then requeries so the card rebuilds without the hidden routes.
	 */
	void saveHideList() {
		String hideList = FragmentModel.join(mHideList, ":");
		LLog.i("QuickMuni", "New hide list for " + mCorner.title + " -- " + hideList);
		mCorner.hideList = hideList;
		mModel.saveFavorites();
		requery();
	}

	@SuppressLint("NewApi")
	void setupMenuButton() {

		// The overflow button starts INVISIBLE, keeping its space, and only a favorite card's full
		// build shows it; any item in its popup menu enters edit mode.
		if (null == btnHideShowRoutes) return;
		mEditRow.setVisibility(View.GONE);
		btnHideShowRoutes.setVisibility(View.INVISIBLE);
		if (MainActivity.api >= Build.VERSION_CODES.LOLLIPOP) {
			btnHideDone.setElevation(4 * MainActivity.PIXEL_FACTOR);
		}

		btnHideDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   handleHideDone();
			}
		});
		btnHideShowRoutes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(mCtx, btnHideShowRoutes);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_menu_hide_routes, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
													@Override
													public boolean onMenuItemClick(MenuItem item) {
													   handleShowHide();
													   return true;
											   }
												});
				popup.show();
			}
		});
	}

	/**
	 * Picks the layout from the current state. The overflow icon turns yellow while any route is
	 * hidden, but is left alone during editing.
	 */
	void layMeOut() {
		if (!isEditingRoutes && btnHideShowRoutes != null) {
			btnHideShowRoutes.setBackgroundResource(mHideList.isEmpty() ?
												   R.drawable.ic_overflow :
												   R.drawable.ic_overflow_yellow);
		}
		if (!mIsExpanded) {
			buildSimpleRow();
		} else if (mMap == null) {
			buildMsgRowBecauseFailed(true);
		} else {
			// An empty map collapses to the simple row, then still falls through to the full
			// build, which adds no route rows for it.
			if (mMap.size() == 0) {
				buildSimpleRow();
				mIsExpanded = false;
			}
			// A "NONE" key marks a corner that answered with no predictions, shown as the
			// no-predictions message rather than a failure.
			boolean prediction_request_failed = mMap.containsKey("NONE");
			if (prediction_request_failed) {
				buildMsgRowBecauseFailed(false);
			} else {
				buildFullyPredictedCard();
			}
		}
	}

	void showLoadingRow() {
		// The flag keeps repeated calls to a single spinner row; the row builders clear it when
		// they replace the rows.
		if (mShowingLoadingRow || mRoutesList == null)  return;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
																   LayoutParams.WRAP_CONTENT);
		LinearLayout loading = new LinearLayout(mCtx);
		loading.setLayoutParams(lp);
		loading.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(mCtx);
		progress.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.slow_fade_in));
		loading.addView(progress);
		mRoutesList.addView(loading);
		mShowingLoadingRow = true;
	}

	// Cards are ordered by comparing their backing StreetCorner objects.
	@Override
	public int compareTo(StopCard other) {
		return mCorner.compareTo(other.mCorner);
	}

	void setupWindowShade() {
		findViewById(R.id.textViewStopName).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				// Favorite cards remember the choice: collapsing stores true and expanding stores
				// false before expand() reads it, so a reopened favorite is fetched.
				if (mCardType == CardType.FAVE) {
					mCorner.userClosedMe = mIsExpanded;
					mModel.saveFavorites();
				}

				if (mIsExpanded) {
					mUserRequestedExpansion = false;
					// Collapse plays row_hide, then rebuilds as the simple row 200 ms later, once
					// the animation has had time to run.
					mRoutesList.startAnimation(AnimationUtils.loadAnimation(mCtx, R.anim.row_hide));
					Handler h = new Handler();
					h.postDelayed(new Runnable(){
						@Override
						public void run() {
							buildSimpleRow();
						}
					}, 200);
				} else {
					mUserRequestedExpansion = true;
					mShouldAnimate = true;
					showLoadingRow();
					mScrollToMeAfterExpansion++;
					expand();
				}
			}
		});
	}

	void expandWithTitle() {
		mAppendTitle = true;
		expand();
	}

	/**
	 * A corner the user closed is not fetched; the looper is still told, so the rest of its work
	 * is not held up.
	 */
	void expand() {
		if (mCorner.userClosedMe) {
			LLog.i("otto", "nope, user hates this stop");
			if (mLooper != null) mLooper.finishedFetching(mAddAnotherCard);
			return;
		}
		// Any earlier pull is cancelled first; its callbacks check isCancelled, so stale results
		// cannot overwrite the newer ones.
		if (mPuller != null) mPuller.cancel(true);
		mPuller = new AsyncPredictionPuller(EXPAND);
		mPuller.threadedExecute();
	}

	class AsyncPredictionPuller extends MultiAsyncTask<Void, CornerPredictionMap, Void> {

		private final boolean doExpansion;

		public AsyncPredictionPuller(int expansion) {
			super();
			doExpansion = (EXPAND == (EXPAND & expansion));
		}

		@Override
		protected void onPreExecute() {
			// A spinner shows when a pull will open a collapsed card, or once after zap;
			// mShowSpinner is one-shot.
			if (!mIsExpanded && doExpansion) {
				showLoadingRow();
			}
			if (mShowSpinner) {
				showLoadingRow();
			}
			mShowSpinner = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the lookup throws IndexOutOfBoundsException nothing is published and the card
			// stays as it was, but onPostExecute still reports to the looper.
			try {
				publishProgress(MainActivity.getPredictionsAtCorner(mCtx.getApplicationContext(), mCorner));
			} catch (IndexOutOfBoundsException e) {
				// ignored; no predictions are published
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(CornerPredictionMap... predictions) {
			if (isCancelled()) return;
			// Only expansion pulls open the card; a requery pull only refreshes what is already
			// expanded.
			if (doExpansion) mIsExpanded = true;
			updatePredictions(predictions[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) return;
			// Clearing this after the fetch ties a user's tap to the single fetch it caused, which
			// buildMsgRowBecauseFailed reads when deciding whether to hide.
			mUserRequestedExpansion = false;
			if (mLooper != null) mLooper.finishedFetching(mAddAnotherCard);
		}
	}

	class CoordinatePuller extends MultiAsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Looks up the corner's first stop in the agency's stop-info content provider and
			// copies its latitude and longitude onto the corner; a corner with no stops is left
			// unchanged.
			if (mCorner == null || mCorner.stops.size() == 0) return null;

			String stopIdZero = mCorner.stops.get(0);

			String[] projection = { BaseColumns._ID, "latitude", "longitude" };
			// The stop id is both appended to the URI and bound as the selection argument.
			String selectionClause = BaseColumns._ID + " == ?";
			String[] selectionArgs = { stopIdZero };
			Uri stopUri = mCorner.agency.getUri(Constants.STOPINFO_URI);
			stopUri = Uri.withAppendedPath(stopUri, stopIdZero);
			ContentResolver cr = mCtx.getContentResolver();
			Cursor c = cr.query(stopUri, projection, selectionClause, selectionArgs, null);
			if (c != null && c.getCount() != 0) {
				int columnLatitude  = c.getColumnIndexOrThrow("latitude");
				int columnLongitude = c.getColumnIndexOrThrow("longitude");
				c.moveToFirst();
				double lat = c.getDouble(columnLatitude);
				double lon = c.getDouble(columnLongitude);
				mCorner.lat = lat;
				mCorner.lon = lon;
			}
			if (c != null) c.close();
			return null;
		}
	}

	@Override
	protected void onSizeChanged(int w,int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Trace: a tap sets the counter to 1; the first size change scrolls and leaves 2; the
		// second scrolls, matches 2 and resets to 0, so an expansion gives two scrolls.
		if (mScrollToMeAfterExpansion != 0) {   // keep scrolling into view for a couple
			scrollToMe();                       // of size changes after expanding
			if (mScrollToMeAfterExpansion++ == 2) mScrollToMeAfterExpansion = 0;
		}
	}

	public void scrollToMe() {
		try {
			// Cards sit in a container whose parent may be a ScrollView; the whole card's
			// rectangle is requested on screen with immediate set to false, so it scrolls
			// smoothly. A missing parent throws, which the catch swallows.
			ViewParent nextUp = this.getParent().getParent();
			if (nextUp instanceof ScrollView) {
				ScrollView sv = (ScrollView) nextUp;
				Rect area = new Rect(0,0,this.getWidth(),this.getHeight());
				sv.requestChildRectangleOnScreen(this, area, false);
			}
		} catch (Exception e) {
			// no biggie; if an exception is thrown we're not in a situation where
			// scrolling to view is required.
		}
	}

}
