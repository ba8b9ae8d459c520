/*
 * Hosts the favorites column. It finds its views and the shared FragmentModel, builds a
 * FavoritesAdapter over the list container, and forwards model callbacks, bus events and refresh
 * requests to it. Freshness is tracked in mFavesPredictionsExpire: saveQueryTimeStamp pushes it
 * forward, and mRequeryFavoriteStops requeries the cards and reschedules itself on mHandler. On
 * resume the fragment registers with the model, the activity's refresh listeners and the bus, and
 * draws the favorites if they are loaded but not shown. It then requeries or waits depending on
 * staleness, and onPause undoes the registrations and the pending requery. Closed flags and
 * location survive recreation through the saved state.
 */
package com.brarenor.quickmuni;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

public class FragmentFaves extends Fragment implements FavoriteListener, RefreshHandler {
	static final public String TAG = "favoritesfragment";
	
	private FavoritesAdapter mFavesAdapter = null;
	private final Handler mHandler = new Handler();

	private MainActivity mQuickMuni;
	FragmentModel mModel;

	private LinearLayout mFavesList = null;
	private FrameLayout mListFrame = null;
	private View mMessageFrame = null;
	private View mGiantFaveIcon = null;	
	private TextView mTxtNoFaves = null;
	
	private boolean mAlreadyShowedAsterisk = false; 
	private int mShowAsterisk = 0;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.favorites, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		QueryHelper.reset();
		mQuickMuni = (MainActivity)getActivity();
		mShowAsterisk = mQuickMuni.mPrefsManager.getShowAsterisk();
		// Later code uses mModel without a null check, so the model fragment must already exist by
		// this point; a missing one is only logged.
		mModel = (FragmentModel)mQuickMuni.getSupportFragmentManager().findFragmentByTag("modelFragment");
		if(mModel == null) {
			Log.w("QuickMuni", "Could not find FragmentModel!");
		}
		mFavesList = (LinearLayout)mQuickMuni.findViewById(R.id.listFavorites);
		
		mListFrame = (FrameLayout)mQuickMuni.findViewById(R.id.frameFaveList);
		mTxtNoFaves = (TextView)mQuickMuni.findViewById(R.id.txtNoFaves);
		
		mMessageFrame = mQuickMuni.findViewById(R.id.faveMessageFrame);
		mGiantFaveIcon = mQuickMuni.findViewById(R.id.giantFaveIcon);
		
		mFavesAdapter = new FavoritesAdapter(mQuickMuni, mModel, mFavesList);

		// Restored values go into the new adapter before any cards exist; mShades is applied later
		// by setupInitialShades, after sorting.
		if(savedInstanceState != null) {
			mFavesPredictionsExpire = savedInstanceState.getLong("expiration");
			mFavesAdapter.mMyLocation = savedInstanceState.getParcelable("location");
			if(savedInstanceState.containsKey("shades")) {
				mFavesAdapter.mShades = savedInstanceState.getBooleanArray("shades");
			}
		}
		
		if(MainActivity.sIsTablet) {
			mQuickMuni.findViewById(R.id.faveColumnTitleBar).setVisibility(View.GONE);
		}
		
		mModel.addFavoriteListener(this);
		mQuickMuni.mRefreshListeners.add(this);
		// The first periodic requery is scheduled one REPREDICT_INTERVAL away.
		mHandler.postDelayed(mRequeryFavoriteStops, MainActivity.REPREDICT_INTERVAL);
		
		setupSwiper();
	}

	void setupSwiper() {
		final SwipeRefreshLayout swiper = (SwipeRefreshLayout)mQuickMuni.findViewById(R.id.fswiper);
        if(swiper != null) {
        	swiper.setColorSchemeResources(R.color.green_accent, R.color.deepred, R.color.periwinkle, R.color.megadeepred);
            swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshClicked();
                    // The spinner is turned off right away; the refresh itself continues through
                    // the chained card requeries.
                    swiper.setRefreshing(false);
                }
            });
        }

	}
	 
	@Override 
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putLong("expiration", mFavesPredictionsExpire);
		if(mFavesAdapter != null) {
			outstate.putParcelable("location", mFavesAdapter.mMyLocation);
			// One closed flag per card in current sorted order, matching how setupInitialShades
			// reads them back by index.
			boolean []shades = new boolean[mFavesAdapter.mCards.size()];
			for(int i = 0; i < mFavesAdapter.mCards.size(); i++) {
				shades[i] = mFavesAdapter.mCards.get(i).mCorner.userClosedMe;
			}	
			outstate.putBooleanArray("shades", shades);
		}		
	}
	
	void restart() {		
		mFavesPredictionsExpire = 0;
		mFavesAdapter = null;
		// The new adapter's constructor clears the container; resetView rebuilds the cards, and a
		// requery is posted with a fresh expiry.
		mFavesAdapter = new FavoritesAdapter(mQuickMuni, mModel, mFavesList);
		mFavesAdapter.resetView();
		saveQueryTimeStamp();
		requeryFavoriteStops();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LLog.w("QuickMuni", "Favorites: RESUME");	
		mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		mQuickMuni.setNavDrawerEnabled(true);
		// Shows the loading text until the model reports the favorites as loaded.
		mTxtNoFaves.setText(mModel.areFavoritesLoaded() ?  R.string.no_favorites : R.string.loading_favorites);			
		mQuickMuni.mRefreshListeners.add(this);		
		mModel.addFavoriteListener(this);		
		OttoBus.get().register(this);
		
		if(mModel.areFavoritesLoaded()) {
			// Cards are built only when none are drawn yet, so coming back to the fragment keeps
			// the existing cards.
			if(mFavesList.getChildCount() == 0) {
				favoritesAreReady();
			} 
		}
	
		updatePredictionsIfStale();
	}
	
	 void updatePredictionsIfStale() {
		 long nextRefresh = MainActivity.REPREDICT_INTERVAL;
		// With expiry T: past T + BORDERLINE_STALE the cards are cleared and then requeried;
		// between T and that point they are requeried without clearing; before T nothing is
		// fetched and the next run waits T - now milliseconds, clamped at 0.
		if(mFavesPredictionsExpire + MainActivity.BORDERLINE_STALE < System.currentTimeMillis()) {
			mFavesAdapter.zapView();
			saveQueryTimeStamp();
			requeryFavoriteStops();					
		} else if(mFavesPredictionsExpire < System.currentTimeMillis()) {
			saveQueryTimeStamp();
			requeryFavoriteStops();
		} else {
			nextRefresh =  mFavesPredictionsExpire - System.currentTimeMillis();
			if(nextRefresh < 0) {
				nextRefresh = 0;
			}		
		}
		// When an immediate requery was posted, the runnable clears pending copies of itself as it
		// runs, so this delayed post does not add a second schedule.
		mHandler.postDelayed(mRequeryFavoriteStops, nextRefresh);		
	}
	

	@Override 
	public void onPause() {
		try {
			// Stops the periodic requery while the fragment is paused.
			mHandler.removeCallbacks(mRequeryFavoriteStops);			
		} catch(Exception e) {
			Log.e("QuickMuni", "Exception removing callbacks: FragmentFaves");
			e.printStackTrace();
		}
		OttoBus.get().unregister(this);
		mQuickMuni.mRefreshListeners.remove(this);
		mModel.removeFavoriteListener(this);			
		super.onPause();
	}
	
	@Subscribe
	public void handleRestartEvent(RestartEvent e) {
		restart();
	}
	
	@Subscribe
	public void handleAsteriskEvent(AsteriskEvent e) {
		// The warning shows at most once per fragment instance, only while the stored count is
		// below MAX_TIMES and only for favorite cards. It also needs the tri-pane to show the
		// faves pane, but if the pane lookup throws, that check is skipped.
		if(mShowAsterisk >= AsteriskEvent.MAX_TIMES) {
			return;
		}
		if(mAlreadyShowedAsterisk || e.card != StopCard.CardType.FAVE) {
			return;
		}
		try {
	        FragmentTriPane triPane = (FragmentTriPane)mQuickMuni.getSupportFragmentManager().findFragmentByTag(FragmentTriPane.TAG);
	        if(triPane.getActivePane() != FragmentTriPane.FAVES) {
	        	return;
	        }
		} catch(Exception foo) {			
		}      
		// The flag comes from the event's return value, so a warning that did not show can be
		// tried again on a later event.
		mAlreadyShowedAsterisk = e.showAsteriskWarning(mQuickMuni);
	}

	@Subscribe
	public void  handleChangeHeaderEvent(ChangeFaveHeaderEvent fh) {
		Agency a = fh.agency;
		TextView txt = (TextView)mQuickMuni.findViewById(R.id.labelFaveInbound);
		// Each label may be absent from the current layout, so each one is null-checked.
		if(txt != null) {
			txt.setText(getString(a.getStringResourceForColumn(Column.LEFT)));
		}
		txt = (TextView)mQuickMuni.findViewById(R.id.labelFaveOutbound);
		if(txt != null) {
			txt.setText(getString(a.getStringResourceForColumn(Column.RIGHT)));
		}
	}

	
	private final Runnable mRequeryFavoriteStops = new Runnable() {
		@Override
		public void run() {
			LLog.i("QuickMuni", "Requerying FAVES");
			// Clearing pending copies before re-posting keeps a single scheduled run, repeating
			// every 34000 ms while resumed.
			mHandler.removeCallbacks(mRequeryFavoriteStops);
			mHandler.postDelayed(mRequeryFavoriteStops, 34000);
			LinearLayout list = (LinearLayout)mQuickMuni.findViewById(R.id.listFavorites);
			// Requery happens only while the list view exists in the activity.
			if(list != null) {
				saveQueryTimeStamp();
				if(mFavesAdapter != null) {
					mFavesAdapter.requery();
				}
			}
		}
	};

	long mFavesPredictionsExpire = 0;
	void saveQueryTimeStamp() {
		// Example: at time N the expiry becomes N + REPREDICT_INTERVAL + 2000.
		mFavesPredictionsExpire = System.currentTimeMillis() + MainActivity.REPREDICT_INTERVAL + 2000;
	}

	void requeryFavoriteStops() {
		// The runnable is posted rather than called, so the requery runs on a later pass of the
		// handler.
		mHandler.post(mRequeryFavoriteStops);
	}
	
	@Override
	public void refreshClicked() {
		LLog.w("QuickMuni", "--Refreshing favorites");
		// The cards are cleared first and then requeried one after another from the top.
		mFavesAdapter.manualRefresh();
	}
	
	@Subscribe 
	public void handleNewLocation(Location loc) {
		LLog.i("otto", "Faves Fragment got new loc: " + loc);
		if(mFavesAdapter != null) {
			mFavesAdapter.handleNewLocation(loc); 
		}		
	}

	@Override
	public void favoritesAreReady() {
		LLog.i("Faves", "~~Faves are ready!");
		
		mTxtNoFaves.setText(mModel.areFavoritesLoaded() ?  R.string.no_favorites : R.string.loading_favorites);			
		LinearLayout list = (LinearLayout)mQuickMuni.findViewById(R.id.listFavorites);
		if(list != null) {
			if(mFavesAdapter != null) {
				// Cards are built only when the model has favorites; the message view is updated
				// either way.
				if(mModel.getFavorites().size() > 0) {
					mFavesAdapter.showInitialFaves();
				}
			}
		}		
		showOrHideNoFavesMessage();
	}


	@Override
	public void favoriteAdded(StreetCorner corner) {
		if(mFavesAdapter !=  null) {
			mFavesAdapter.favoriteAdded(corner);
		}
		showOrHideNoFavesMessage();
	}


	@Override
	public void favoriteRemoved(StreetCorner corner) {
		if(mFavesAdapter !=  null) {
			mFavesAdapter.favoriteRemoved(corner);
		}
		showOrHideNoFavesMessage();
	}

		
	void showOrHideNoFavesMessage() {
		// The list frame and the message frame are never visible together, and the large icon
		// shows only once loading has finished.
		if(mModel.getFavorites().size() > 0) {
			mListFrame.setVisibility(View.VISIBLE);
			mMessageFrame.setVisibility(View.GONE);
		} else {
			mListFrame.setVisibility(View.GONE);
			mMessageFrame.setVisibility(View.VISIBLE);
		}
		mGiantFaveIcon.setVisibility(mModel.areFavoritesLoaded() ? View.VISIBLE : View.GONE);
	}
}
