/*
 * Shows stop cards for the nearest street corners in a LinearLayout and fetches their predictions
 * one card at a time. handleNewClosestCorners rebuilds the list from the model's sorted corners,
 * reusing cards by corner, and starts expanding card 0. Each finished card calls finishedFetching,
 * which moves on to the next card until the expansion limit is reached. requery runs the same kind
 * of chain across every card. As a favorite listener, the adapter refreshes the favorite state of
 * any shown card whose corner changes.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class NearbyAdapter implements FavoriteListener, PredictionLooper {

    /**
     * At most this many corners get a card, and later corners in the sorted list are dropped.
     */
    static final int NUM_ROWS = 25;
    static final int NUM_CARDS_TO_EXPAND = 4;
    
    private final View mFrame, mMessage;
    /**
     * Index of the card currently expanding in the initial chain, or -1 when no chain is running.
     * mRequeryFetchCard plays the same role for requery.
     */
    private int mInitialFetchCard = -1;
    private int mRequeryFetchCard = -1;
    /**
     * Extra cards reported so far, which raise the number of cards the initial pass expands.
     */
    private int mAddMoreExpansions = 0;


    /**
     * Entries are removed only by clear(), so a card made for a corner is reused if that corner
     * comes back in a later list.
     */
    private final HashMap<StreetCorner, StopCard> mCardsByCorner = new HashMap<StreetCorner, StopCard>();
    private final LinearLayout mList;
    private final ArrayList<StopCard> mCards = new ArrayList<StopCard>();
    private final Context mCtx;

    private final FragmentModel mModel;

    public NearbyAdapter(Context ctx, FragmentModel model, LinearLayout list, View frame, View message) {
        super();
        LLog.i("QuickMuni", "Creating NearbyAdapter");
        this.mCtx = ctx;
        this.mList = list;
        this.mModel = model;
        this.mFrame = frame;
        this.mMessage = message;
        this.mModel.addFavoriteListener(this);
    }

    void clear() 
    {
        mList.removeAllViews();
        mCardsByCorner.clear();
        mCards.clear();
    }
    
    void requery() 
    {
        LLog.i("QuickNearby", "NEARBY being requeried.");
        // Starts the requery chain at card 0. Unlike the initial chain, it goes on to visit every
        // card.
        if (mCards.size() > 0) {
            mRequeryFetchCard = 0;
            mCards.get(mRequeryFetchCard).requery();            
        }
    }

    void zapPredictions() {
        LLog.i("QuickNearby", "NEARBY zapping predictions");
        for (StopCard card : mCards) {
            card.zap();
        }        
    }
    
    void showOrHideNoMessage() {
        if (mList.getChildCount() > 0) {
            mFrame.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.GONE);
        } else {
            mFrame.setVisibility(View.GONE);
            mMessage.setVisibility(View.VISIBLE);
        }        
    }

    /**
     * The initial expansion chain takes priority over a requery chain. With extraCards always 0,
     * cards 0 to 3 expand, and then the index resets to -1.
     */
    public void finishedFetching(int extraCards) {
        // Extra cards raise the limit for the whole pass. For example, if one card reports 2,
        // cards 0 to 5 expand before the index resets.
        mAddMoreExpansions += extraCards;
        if (mInitialFetchCard != -1) {            
            mInitialFetchCard += 1;
            if (mInitialFetchCard < NUM_CARDS_TO_EXPAND + mAddMoreExpansions &&
                    mCards.size() > mInitialFetchCard) {
                mCards.get(mInitialFetchCard).expand();
            }
            else {
                mInitialFetchCard = -1;
            }                    
        } else if (mRequeryFetchCard != -1) {
            mRequeryFetchCard++;
            if (mCards.size() > mRequeryFetchCard) {
                mCards.get(mRequeryFetchCard).requery();
            } else {
                mRequeryFetchCard = -1;
            }
        }
    }

    void collapseAllCards() 
    {
        for (StopCard card : mCards) {
            card.reset();
        }
    }
    
    void handleNewClosestCorners()
    {
        mAddMoreExpansions = 0;
        List<StreetCorner> corners = mModel.getSortedCorners();
        LLog.w("QuickNearby","--NearbyAdapter handling new list of corners");
        LLog.w("QuickNearby","--Got " + corners.size() + " corners");
        
    	// An empty list leaves the cards already shown in place.
    	if (corners.size() == 0) return;
    	mCards.clear();
        int cardnum = 0;
        for (StreetCorner corner : corners) {
            // The post-increment compares the count before this corner, so the 26th corner breaks
            // the loop and 25 cards are kept.
            if (cardnum++ == NUM_ROWS)
                break;
            
            StopCard card = mCardsByCorner.get(corner);
            if (card == null) {
                card = new StopCard(mCtx, corner, null, mModel, StopCard.CardType.NEARBY, this);
            }
            mCards.add(card);
            mCardsByCorner.put(card.mCorner, card);
        }

        try {
            // Views are removed before being re-added because reused cards are already children of
            // this list. addView throws IllegalStateException for a view that still has a parent.
            mList.removeAllViews();
            for (StopCard card : mCards) {
                mList.addView(card);
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (mCards.size() > 0) {
            // The header follows the agency of the nearest corner's card.
            Agency agency = mCards.get(0).mCorner.agency;
            ChangeNearbyHeaderEvent event = new ChangeNearbyHeaderEvent(agency);
            OttoBus.get().post(event);
        }
        
        showOrHideNoMessage();

        if (mCards.size() > 0) {
            mInitialFetchCard = 0;
            mCards.get(mInitialFetchCard).expand();
        }
    }

    public void favoriteAdded(StreetCorner corner) {
        StopCard card = mCardsByCorner.get(corner);
        if (card != null) {
            card.setupFavorite();
        }
    }
    public void favoriteRemoved(StreetCorner corner) {
        StopCard card = mCardsByCorner.get(corner);
        if (card != null) {
            card.setupFavorite();
        }
    }
    public void favoritesAreReady() {
        
    }
    
}
