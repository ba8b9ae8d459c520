/*
 * Runs a search taken from the activity intent's "query" extra and shows one stop card per match.
 * A query that parses as an int builds a stop-number card for each agency directly; any other text
 * starts one cursor loader per agency, whose id is that agency's index in mAgencyLookup, and each
 * finished load adds a street-corner card or shows the empty warning. A Handler runnable requeries
 * every card on a repeating timer, and favorite changes in the model make each card re-run
 * setupFavorite. Refresh-listener membership spans onCreate to onDestroy, the model's favorite
 * listener spans onCreate to onDestroyView, and bus registration spans resume to pause.
 */
package com.brarenor.quickmuni;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FragmentSearch extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, FavoriteListener, RefreshHandler {
    private Handler mHandler = new Handler();

    String mQuery;
    boolean mIsFave;
    private MainActivity mQuickMuni;
    /**
     * Maps loader id to agency: index i holds the agency whose loader id is i.
     */
    Agency[] mAgencyLookup;
    public static String TAG = "searchfragment";
    private FragmentModel mModel;

    //UI
    private LinearLayout mCardList;
    private View mWarningMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuickMuni = (MainActivity) getActivity();
        // Removed again in onDestroy.
        mQuickMuni.mRefreshListeners.add(this);

        FragmentManager fm = getFragmentManager();
        mModel = (FragmentModel) fm.findFragmentByTag("modelFragment");
        // Removed again in onDestroyView.
        mModel.addFavoriteListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_results, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCardList = (LinearLayout)mQuickMuni.findViewById(R.id.listSearchResults);
        mWarningMsg = mQuickMuni.findViewById(R.id.emptySearchWarning);
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoBus.get().register(this);
        mQuickMuni.setMenuItemsEnabled(true);
        mQuickMuni.setNavDrawerEnabled(false);

        ActionBar actionBar = mQuickMuni.getSupportActionBar();
        actionBar.setTitle(R.string.search_results);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The search reruns on every resume, rebuilding cards from the intent or from the stored
        // query.
        doMySearch();
    }

    @Override
    public void onDestroyView() {
        mModel.removeFavoriteListener(this);
        mQuickMuni.getSupportActionBar().setTitle(R.string.app_name);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mQuickMuni.mRefreshListeners.remove(this);
        super.onDestroy();
    }

    void beginTextSearch() {
        // Sized to the agency count so ids 0 to n-1 line up with the array; restartLoader drops
        // any previous result for an id, so a new query replaces old loads.
        mAgencyLookup = new Agency[MainActivity.sAgency.size()];
        int loader_id = 0;
        for (Agency a : MainActivity.sAgency) {
            mAgencyLookup[loader_id] = a;
            getLoaderManager().restartLoader(loader_id, null, this);
            loader_id++;
        }

    }

    // Called from onResumed.  Sets up a new text search.
    void doMySearch() {
        // Detached fragments skip the search, since getString and the loader manager need an
        // attached activity.
        if(!isAdded()) return;

        mHandler.removeCallbacks(mRequerySearchCards);
        Bundle extras = mQuickMuni.getIntent().getExtras();
        if(extras != null) {
            // A missing or empty query leaves the current query and cards untouched.
            String newQuery = extras.getString("query","");
            if("".equals(newQuery)) {
                LLog.w("Search", "No new query; aborting.");
                return;
            }
            else
                mQuery = newQuery;
            mIsFave = extras.getBoolean("isFave",false);
            if(mCardList != null) mCardList.removeAllViews();
            mWarningMsg.setVisibility(View.GONE);
            mQuickMuni.getIntent().setAction(Intent.ACTION_VIEW);

        }
        // With no extras the stored query is reused; with none stored nothing is shown.
        if(mQuery == null) return;

        try {
            // Example: "12345" builds stop-number cards, while "Market" or an out-of-range
            // "99999999999" throws and starts the text search.
            Integer.parseInt(mQuery);
            buildStopIdCard();
        }
        catch(NumberFormatException e){
            beginTextSearch();
        }
    }

    @Override
    public void onPause() {
        OttoBus.get().unregister(this);
        mHandler.removeCallbacks(mRequerySearchCards);
        mQuickMuni.setMenuItemsEnabled(true);
        super.onPause();
    }

    @Override
    public void refreshClicked() {
        LLog.i("QuickMuni", "--Refreshing search");
        mHandler.post(mRequerySearchCards);
    }

    void buildStopIdCard() {
        if(!isAdded()) return;
        if(mQuery == null) return;
        String title = getString(R.string.stop_number, mQuery);
        if(mCardList != null) {
            mCardList.removeAllViews();
            for (Agency a : MainActivity.sAgency) {
                // Each agency gets a card for the same stop number with zero coordinates, the
                // query as its stop and no multistop value.
                StreetCorner street = new StreetCorner(a, title, 0, 0, mQuery, null);
                StopCard card = new StopCard(mQuickMuni, street, null, mModel, StopCard.CardType.SEARCH, null);
                card.showLoadingRow();
                card.expandWithTitle();
                mCardList.addView(card);
            }
            // The first requery follows 32 s later; the runnable then repeats every 34 s.
            mHandler.postDelayed(mRequerySearchCards, 32000);
        }
    }

    void buildStreetCornerCard(Agency a, Cursor c) {
        if(!isAdded()) return;
        if(mQuery == null) return;
        // A null or empty cursor shows the warning only when no agency has produced a card yet.
        if(c == null) {
            // Several loaders report separately, so the warning only appears if no earlier agency
            // has added a card.
            if(mCardList.getChildCount() == 0) mWarningMsg.setVisibility(View.VISIBLE);
        }
        else if(c.getCount() == 0) {
            c.close();
            if(mCardList.getChildCount() == 0) mWarningMsg.setVisibility(View.VISIBLE);
        }
        else {
            // Only the first matching row becomes a card.
            c.moveToFirst();
            String title = c.getString(c.getColumnIndex("title"));
            double pt_lat = c.getDouble(c.getColumnIndex("latitude"));
            double pt_lon = c.getDouble(c.getColumnIndex("longitude"));
            StreetCorner street = new StreetCorner(a, title, pt_lat, pt_lon, new ArrayList<String>(), c.getString(c.getColumnIndex("multistop")));
            StopCard card = new StopCard(mQuickMuni, street, null, mModel, StopCard.CardType.SEARCH, null);
            card.showLoadingRow();
            card.expand();

            if (mCardList != null) {
                mCardList.addView(card);
                mWarningMsg.setVisibility(View.GONE);
            }

            // Each non-empty result posts again, but the first run clears the others through
            // removeCallbacks, so only one timer stays queued.
            mHandler.postDelayed(mRequerySearchCards, 32000);

            // The matched title, not the typed query, is stored as a recent search suggestion.
            new SearchRecentSuggestions(mQuickMuni,
                    MuniSearchProvider.AUTHORITY,
                    MuniSearchProvider.MODE).saveRecentQuery(title, null);
        }
    }

    /**
     * Rerun the search card queries periodically.
     **/
    private final Runnable mRequerySearchCards = new Runnable() {
        @Override
        public void run() {
            LLog.i("QuickMuni","REQUERY: Search results." );
            // Rescheduling comes before the empty check, so the timer keeps running even with no
            // cards.
            mHandler.removeCallbacks(mRequerySearchCards);
            mHandler.postDelayed(mRequerySearchCards, 34000);
            if(mCardList == null || mCardList.getChildCount() == 0) return;
            for (int i = 0; i < mCardList.getChildCount(); i++) {
                if (mCardList.getChildAt(i) instanceof StopCard) {
                    StopCard card = (StopCard) mCardList.getChildAt(i);
                    card.requery();
                }
            }
        }
    };

    @Subscribe
    public void showEmptySearchResultPanel(StopCardHiddenEvent event) {
        //If everything's collapsed, display the warning.
        if(mCardList != null){
            // Any visible child keeps the warning hidden; with zero children it is shown.
            for (int i = 0; i < mCardList.getChildCount(); i++) {
                    if (mCardList.getChildAt(i).getVisibility() == View.VISIBLE) {
                        return;
                    }
            }
            mWarningMsg.setVisibility(View.VISIBLE);
        }
    }

    //Favorites listener
    void setupFavorites() {
        if(mCardList == null || mCardList.getChildCount() == 0) return;
        for (int i=0; i< mCardList.getChildCount(); i++) {
            if (mCardList.getChildAt(i) instanceof  StopCard) {
                ((StopCard)mCardList.getChildAt(i)).setupFavorite();
            }
        }

    }
    @Override
    public void favoriteAdded(StreetCorner corner) {
        setupFavorites();
    }

    @Override
    public void favoriteRemoved(StreetCorner corner) {
        setupFavorites();
    }

    @Override
    public void favoritesAreReady() {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Agency agency = mAgencyLookup[id];

        CursorLoader l;
        // Example: "corner:42" selects the row with _id 42; any other query matches the title
        // case-insensitively, so "market & 5th" finds "MARKET & 5TH".
        if(mQuery.startsWith("corner:")) {
            l = new CursorLoader(mQuickMuni, agency.getUri(Constants.STREETCORNERS_URI), null, "_id = ?", new String[] { mQuery.substring(mQuery.indexOf(":") + 1) }, null);
        }
        else {
            l = new CursorLoader(mQuickMuni, agency.getUri(Constants.STREETCORNERS_URI), null, "UPPER(title) = UPPER(?)", new String[] { mQuery }, null);
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

        // The loader id is the agency's index from beginTextSearch.
        Agency agency = mAgencyLookup[loader.getId()];
        buildStreetCornerCard(agency, c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No cursor is kept by this fragment, so a reset needs no cleanup.
        if(!isAdded()) return;
    }
}
