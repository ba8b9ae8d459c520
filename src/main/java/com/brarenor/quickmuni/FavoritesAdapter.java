/*
 * Keeps the favorites list as a column of StopCard views inside a LinearLayout, with mCards and
 * the layout's children held in the same order. Cards are built from the model's favorite street
 * corners. When a location is known they are sorted and the new order is saved back through the
 * model. Prediction fetches are chained rather than started together: expanding from the top or
 * requerying starts card 0, and each card's finishedFetching callback starts the next one.
 * Additions, removals and new locations rebuild the views and post a header change for the first
 * card's agency.
 */
package com.brarenor.quickmuni;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;

class FavoritesAdapter implements PredictionLooper {
	final private FragmentModel mModel;
	final private LinearLayout mList;
	/**
	 * The initial chain expands at most the first four cards, while a requery walks every card.
	 */
	final static int NUM_CARDS_TO_EXPAND = 4;
	/**
	 * Index of the card whose initial expand is in flight, or -1 when no initial chain runs;
	 * mRequeryFetchCard follows the same rule for requeries.
	 */
	private  int mInitialFetchCard = -1;
	private int mRequeryFetchCard = -1;
	private Context mCtx;

	ArrayList<StopCard> mCards = new ArrayList<StopCard>();
	/**
	 * Closed flags restored from saved state, one per card, indexed in sorted card order.
	 */
	boolean []mShades = null;
	Location mMyLocation = null;
	
	public FavoritesAdapter(Context ctx, FragmentModel model, 
			LinearLayout listContainer) {
		mCtx = ctx;
		mList = listContainer;
		mModel = model;
		// Old child views are cleared only when both a model and a container are given.
		if(mModel != null && mList != null) {
			mList.removeAllViews();
		}
	}

	void showInitialFaves() {
		setupView();
	 	if(!mCards.isEmpty()) {
	 		startExpandingCardsFromTheTop();
	 	}
	 }
		
	void startExpandingCardsFromTheTop() {
		if (mCards.size() > 0) {
			mInitialFetchCard = 0;
			mCards.get(mInitialFetchCard).expand();
		}
	}

	void sortAndShowCards() {
    	// Without a known location the cards keep their current order, and a failed sort is logged
    	// while the views are still rebuilt.
    	if(mMyLocation != null) {
    		try {
    			StreetCorner.setLocation(mMyLocation);
    			Collections.sort(mCards);
    			mModel.saveFavorites();
    		} catch(Exception e) {
    			LLog.w("otto", "FAIL SORT");
    			e.printStackTrace();
    		}
    	}
		// Re-adding every card in mCards order keeps view index i matching mCards index i, which
		// favoriteRemoved relies on.
		mList.removeAllViews();
		for(StopCard card : mCards) {
			mList.addView(card);
		}
		mList.requestLayout();
	}
	
	void setupInitialShades() {
		if(mShades != null) {
			for(int i = 0; i < mCards.size(); i++) {
				try {
					// If the saved array is shorter than the card list, the index exception is
					// swallowed and the remaining cards keep their state.
					mCards.get(i).mCorner.userClosedMe = mShades[i];
				} catch(Exception e) {
					
				}
				
			}
		}
	}
	
	 void setupView() {
    	ArrayList<StreetCorner> streets = new ArrayList<StreetCorner>(); 
    	streets.addAll(mModel.getFavoriteStreetCorners());
    	mCards.clear();
    	
    	for(StreetCorner sc : streets) {
    		StopCard card = new StopCard(mCtx, sc, null, mModel, StopCard.CardType.FAVE, this);
    		// A title containing '#' gets the expanded title layout.
    		if(sc.title.contains("#")) {
    			card.expandWithTitle();
    		}
    		
    		mCards.add(card);
    	}
    	// Shades are applied after sorting because the saved flags were recorded in sorted order.
    	sortAndShowCards();
    	setupInitialShades();    	
    	
    	// Change header
    	
    	if(mCards.size() > 0) {
    		try {
        		Agency a = mCards.get(0).mCorner.agency;
    			OttoBus.get().post(new ChangeFaveHeaderEvent(a));
    		} catch(Exception e) {   			
    		}
    	}
    }
	 
    void manualRefresh() {
		zapView();
		requery();
	}
	
	void resetView() {
		setupView();
    	showInitialFaves();
    	
	}
	
	void zapView() {
		for(StopCard card : mCards) {
			card.zap();
		}
		mList.requestLayout();
	}

	void requery() {
		LLog.i("otto", "FAVORITES being requeried.");
		if(mCards.size() > 0) {
			mRequeryFetchCard = 0;
			mCards.get(mRequeryFetchCard).requery();
		}
	}

	// Chains the fetches: each finished card triggers the next one
	@Override
	public void finishedFetching(int extraCards) {
		// While an initial chain is active, callbacks advance only it and a requery chain waits.
		// Example: after card 3 finishes the counter becomes 4, which is not below
		// NUM_CARDS_TO_EXPAND, so it resets to -1.
		if(mInitialFetchCard != -1) {
			mInitialFetchCard += 1;
			if(mInitialFetchCard < NUM_CARDS_TO_EXPAND 
					&& mCards.size() > mInitialFetchCard) {
				mCards.get(mInitialFetchCard).expand();				
			} else {
				mInitialFetchCard = -1;
			}
		} else if(mRequeryFetchCard != -1) {
			mRequeryFetchCard += 1;
			// Requery runs to the last card: with 5 cards the counter resets once it reaches 5.
			if(mCards.size() > mRequeryFetchCard) {
				mCards.get(mRequeryFetchCard).requery();
			} else {
				mRequeryFetchCard = -1;
			}
		}
	}

	@SuppressLint("NewApi")
	public void scrollToMe(StopCard card) {
		if(mList != null) {
			final Rect bounds = new Rect(0, 0, card.getWidth(), card.getHeight());
			// The list's parent must be a ScrollView; the rectangle is in the card's own
			// coordinates, so the whole card is asked onto the screen.
			ScrollView scroller = (ScrollView)mList.getParent();
			scroller.requestLayout();
			scroller.requestChildRectangleOnScreen(card, bounds, false);
		}
	}

	void handleNewLocation(Location loc) {
    	LLog.i("otto", "FAVES PAGE: New location " + loc);
    	// A repeated location is ignored only when cards exist, so an empty list still records it.
    	if(loc.equals(mMyLocation) && mCards.size() > 0) {
    		LLog.i("otto", "FAVES PAGE: never mind.");
    	} else {
    		mMyLocation = loc;
    		if(mCards.size() != 0 && mList != null) {
    			// Re-sorting can change the top card, so the header is refreshed and the expand
    			// chain restarts from index 0.
    			sortAndShowCards();    			
   				updateHeaders();
    			startExpandingCardsFromTheTop();
    		}
    	}
	}
	
	void updateHeaders() {
		if(mCards.size() > 0) {
    		Agency a = mCards.get(0).mCorner.agency;
			OttoBus.get().post(new ChangeFaveHeaderEvent(a));
		}		
	}

	void favoriteAdded(StreetCorner corner) {
		if(mModel != null && mList != null) {
			StopCard card = new StopCard(mCtx, corner, null, mModel, StopCard.CardType.FAVE, this);
			if(corner.title.contains("#")) {
				card.expandWithTitle();
			} 			
			mCards.add(card);
			sortAndShowCards();
			// The new card is expanded directly, outside the chained fetch.
			card.expand();
			updateHeaders();
		}
	}

	void favoriteRemoved(StreetCorner corner) {
		if(mModel != null && mList != null) {
			for(int i = 0; i < mCards.size(); i++) {
				if(mCards.get(i).mCorner.equals(corner)) {
					// The view and the list entry go at the same index because sortAndShowCards
					// keeps both in one order.
					mList.removeViewAt(i);
					mCards.remove(i);
					break;
				}
			}
			// Once the model has no favorites left, any leftover views are cleared.
			if(mModel.getFavoriteStreetCorners().isEmpty()) {
				mList.removeAllViews();
			}
			updateHeaders();
		}
	}
}
