/*
 * Shows a list of maps for one transit agency, with an optional spinner to pick the agency, and
 * opens the chosen map in the main pane. onCreateView injects the views, and onActivityCreated
 * then fetches the activity, preferences and action bar before initialSetup fills the spinner, so
 * that order must hold. setupListForAgency resets mData and mRouteLookup and starts a RoutesTask;
 * its onPostExecute appends system-map rows, a route header and the agency's routes. Row clicks go
 * through activate, which records the row in Persist and opens either a web view for a system map
 * or a FragmentRouteMap for a route.
 */
package com.brarenor.quickmuni;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMapList extends Fragment {

	MainActivity mQuickMuni;
	public static final String TAG = "navbar";
	SharedPreferences mPrefs;
	@InjectView(R.id.spinnerMapAgency) Spinner mSpinner;
	@InjectView(R.id.listMaps) ListView mListMaps;
	@InjectView(R.id.agencyPickerRow) LinearLayout mAgencyRow;
	@InjectView(R.id.mapListSpacer) View mAgencySpacer;
	ActionBar mActionBar;
	/**
	 * Shared by reference with mAdapter, so appending here and calling notifyDataSetChanged
	 * refreshes the list without building a new adapter.
	 */
	ArrayList<NavItem> mData;
	LazyAdapter mAdapter;
	RoutesTask mRoutesTask;
	/**
	 * Preference key holding the spinner index last picked, restored by initialSetup.
	 */
	public static final String MAPLIST_AGENCY = "maplist_agency";
	Agency mAgency;
	/**
	 * Parallel arrays: spinner position i shows mAgencyFancyNames[i] and selects the agency keyed
	 * by mAgencyNames[i].
	 */
	String[] mAgencyNames;
	String[] mAgencyFancyNames;
	/**
	 * Maps a route tag to its row position in mData; filled in onPostExecute and read by
	 * highlightRoute.
	 */
	Map<String,Integer> mRouteLookup = new HashMap<String,Integer>();
	FragmentRouteMap mRouteFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.maplist_view, container, false);
		ButterKnife.inject(this, v);
		return v;
	}

	void initialSetup(Bundle savedInstanceState) {

		// The key set's iteration order fixes the spinner order, and with it the meaning of the
		// index saved under MAPLIST_AGENCY.
		mAgencyNames = MainActivity.sAgencyByName.keySet().toArray(
				new String[MainActivity.sAgency.size()]);
		ArrayList<String> fanciedNames = new ArrayList<String>(10);
		for (String s : mAgencyNames) {
			LLog.w("QuickMuni", "MAPLIST: adding " + s);
			fanciedNames.add(MainActivity.sAgencyByName.get(s).getNiceName());
		}
		mAgencyFancyNames = fanciedNames.toArray(new String[fanciedNames.size()]);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(mQuickMuni,
				android.R.layout.simple_spinner_item, mAgencyFancyNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		int index = mPrefs.getInt(MAPLIST_AGENCY, 0);
		// Guards against a saved index beyond the current agency list; for example, a stored 3
		// with two agencies falls back to 0.
		if (index >= adapter.getCount()) {
			index = 0;
		}
		mSpinner.setSelection(index);
		if (adapter.getCount() == 1) {
			// If there's only one agency, nothing to pick, so kill the
			// spinner.
			setupListForAgency(0);
			// Hides the picker row and its spacer together, so no empty gap is left above the
			// list.
			mAgencyRow.setVisibility(View.GONE);

			mAgencySpacer.setVisibility(View.GONE);

		} else {
			mActionBar.setElevation(0.0f);
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long itemId) {
					// With several agencies, the first list load comes from this callback, which
					// the Spinner fires for the selection set above. Each pick is also saved for
					// the next setup.
					if (pos > -1) {
						setupListForAgency(pos);
						mPrefs.edit().putInt(MAPLIST_AGENCY, pos).apply();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mQuickMuni = (MainActivity) getActivity();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(
				mQuickMuni.getApplicationContext());
		mActionBar = mQuickMuni.getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.maps);

		initialSetup(savedInstanceState);
	}

	/**
	 * If the name is not in sAgencyByName, it falls back to the first agency in sAgency.
	 */
	void setupListForAgency(int pAgencyIndex) {

		String agencyName = mAgencyNames[pAgencyIndex];
		mAgency = MainActivity.sAgencyByName.get(agencyName);
		if (mAgency == null) {
			mAgency = MainActivity.sAgency.iterator().next();
		}
		// Each call starts from a fresh list, lookup and adapter, and cancels the previous agency's
		// RoutesTask. The rows appear only when RoutesTask finishes and appends to mData.
		mData = new ArrayList<NavItem>();
		mRouteLookup.clear();
		mAdapter = new LazyAdapter(mQuickMuni, R.id.navtext, mData);
		if (mRoutesTask != null)
			mRoutesTask.cancel(true);
		mRoutesTask = new RoutesTask();
		mRoutesTask.threadedExecute();

		// The list is bound to the new, still empty adapter at once; rows show up only after the
		// task posts its results.
		mListMaps.setAdapter(mAdapter);
		mListMaps.setDivider(null);
		mListMaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				activate(pos);
			}
		});
	}

	/**
	 * The row kind follows the fields: a header has neither route nor url, a system map has a url,
	 * and a route row has a route tag.
	 */
	class NavItem {

		final int icon;
		final String text;
		final String route;
		final String url;
		final String name;
		final int zoom;

		/**
		 * Used for headers and routes: no url and zoom 0.
		 */
		public NavItem(String text, int icon, String route, String name) {

			this(text, icon, route, null, 0, name);
		}

		public NavItem(String text, int icon, String route, String url, int zoom, String name) {

			this.icon = icon;
			this.text = text;
			this.route = route;
			this.url = url;
			this.zoom = zoom;
			this.name = name;

		}
	}

	/**
	 * Views are recycled, so getView sets the visibility of the header, frame and divider in both
	 * branches.
	 */
	class LazyAdapter extends ArrayAdapter<NavItem> {

		private LayoutInflater mInflater;
		List<NavItem> mData;
		Context mCtx;
		

		public LazyAdapter(Context context, int resource, List<NavItem> pData) {
			super(context, resource, pData);
			mData = pData;
			mCtx = context;
			mInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout navframe;
			TextView navtext;

			View v = convertView;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.maplist_item, null);
			}

			NavItem navitem = mData.get(position);

			navframe = (LinearLayout) v.findViewById(R.id.navframe);
			LinearLayout header = (LinearLayout) v.findViewById(R.id.mapitem_header_frame);
			View divider = v.findViewById(R.id.row_divider);
			// A header shows only its upper-cased text, in the app locale, and hides the normal
			// row frame and divider.
			if (navitem.route == null && navitem.url == null) {
				// This is a header
				TextView header_text = (TextView) v.findViewById(R.id.mapitem_header);
				header.setVisibility(View.VISIBLE);
				header_text.setText(navitem.text.toUpperCase(MainActivity.mLocale));
				navframe.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			} else {
				header.setVisibility(View.GONE);
				navframe.setVisibility(View.VISIBLE);
				divider.setVisibility(View.VISIBLE);
				LinearLayout iconframe = (LinearLayout) v.findViewById(R.id.iconFrame);
				TextView navicon = (TextView) v.findViewById(R.id.navicon);
				navtext = (TextView) v.findViewById(R.id.navtext);

				navtext.setText(navitem.text);
				navicon.setText("");
				iconframe.setVisibility(View.VISIBLE);
				// A positive icon is a drawable resource; otherwise the agency draws a route badge
				// from the short name, or from the tag when the name is null.
				if (navitem.icon > 0) {
					navicon.setBackgroundResource(navitem.icon);

					// Hand-tune the image padding. Ugh.
					navframe.setPadding(30, 15, 15, 15);
				} else {
					String routeName = navitem.name == null ? navitem.route : navitem.name;
					mAgency.buildRouteIcon(navicon, routeName, MainActivity.ICON_LARGE, true);
					navframe.setPadding(5, 10, 5, 10);
				}
			}

			return v;
		}
	}

	private class RoutesTask extends MultiAsyncTask<Void, Void, ArrayList<NavItem>> {

		@Override
		protected ArrayList<NavItem> doInBackground(Void... param) {

			ArrayList<NavItem> items = new ArrayList<NavItem>();
			Uri uri = mAgency.getUri(Constants.ROUTES_URI);
			if (!isAdded()) {
				return items;
			}
			Cursor c = mQuickMuni.getContentResolver().query(uri, null, null, null, null);
			if (c != null) {
				int col_tag = c.getColumnIndexOrThrow("tag");
				int col_descr = c.getColumnIndexOrThrow("description");
				int col_name = c.getColumnIndexOrThrow("name");
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String tag = c.getString(col_tag);
					String desc = c.getString(col_descr);
					String name = c.getString(col_name);
					// An icon of -1 makes getView build a route badge instead of using a drawable.
					items.add(new NavItem(desc, -1, tag, name));
					c.moveToNext();
				}
				c.close();
			}
			return items;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(ArrayList<NavItem> result) {

			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}

			List<SystemMap> maps = mAgency.getSystemMaps();
			if (maps.size() > 0) {
				mData.add(new NavItem(getString(R.string.system_maps), -1, null, ""));
				for (SystemMap m : maps) {
					mData.add(new NavItem(getString(m.title_id), m.icon, null, m.url, m
							.zoom, ""));
				}
			}
			mData.add(new NavItem(getString(R.string.route_maps), -1, null, ""));
			// Route rows start right after the headers. For example, with two system maps the rows
			// are header, map, map and route header, so the first route maps to position 4.
			int index = mData.size();
			for (NavItem item : result) {
				mData.add(item);
				mRouteLookup.put(item.route, index);
				index++;
			}

			mAdapter.notifyDataSetChanged();
			// Scrolls back to the row last opened through activate.
			if (Persist.get().pMapListRow > 0) {
				mListMaps.setSelection(Persist.get().pMapListRow);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		LLog.i("QuickMuni", "Navbar RESUME");

		mQuickMuni.setNavDrawerEnabled(true);
	}

	@Override
	public void onDestroyView() {
		// Clears the injected view fields before the superclass tears down the view.
		ButterKnife.reset(this);
		super.onDestroyView();
	}

	/**
	 * Stores the row in Persist so the next list load scrolls to it; -1 is treated as the first
	 * row.
	 */
	void activate(int pMapListRow) {

		if (pMapListRow == -1) {
			pMapListRow = 0;
		}
		Persist.get().pMapListRow = pMapListRow;
		openMapFragment(pMapListRow);
	}

	void openMapFragment(int position) {

		LLog.i("QuickMuni", "Navbar open map fragment");
		// url and route are checked separately, so a header, which has neither, opens nothing when
		// clicked.
		NavItem navitem = mData.get(position);
		if (navitem.url != null) {
			openSystemMap(navitem);
		}

		if (navitem.route != null) {
			String tag = navitem.route;
			String name = navitem.name != null ? navitem.name : navitem.route;
			String desc = navitem.text;
			Persist.get().pStreetCorner = null;
			mRouteFragment = (FragmentRouteMap) getFragmentManager()
					.findFragmentByTag(FragmentRouteMap.TAG);
			// Reuses a route fragment already registered under its tag. A NullPointerException
			// from showRoute falls through to building a new fragment.
			if (mRouteFragment != null) {
				try {
					mRouteFragment.showRoute(mAgency, tag, name, false);
					return;
				} catch (NullPointerException e) {

				}
			}
			mRouteFragment = new FragmentRouteMap();
			Bundle args = new Bundle();
			args.putString("route", tag);
			args.putString("route_name", name);
			args.putString("route_desc", desc);
			args.putString("agency", mAgency.getName());
			args.putBoolean("clicked_route", true);
			mRouteFragment.setArguments(args);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.main_pane, mRouteFragment, FragmentRouteMap.TAG);
			// Added to the back stack so Back returns to this list.
			transaction.addToBackStack(null);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	/**
	 * Opens the map's url in a FragmentWebView with its title and zoom, replacing the main pane
	 * and adding to the back stack.
	 */
	void openSystemMap(NavItem navitem) {

		Fragment f = new FragmentWebView();
		Bundle args = new Bundle();
		args.putString("title", navitem.text);
		args.putString("url", navitem.url);
		args.putInt("zoom", navitem.zoom);
		f.setArguments(args);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.main_pane, f).addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	@SuppressLint("NewApi")
	void highlightRoute(String route) {
		if (!isAdded()) {
			return;
		}
		// Acts only for a route tag present in the current lookup, and then opens that route as if
		// its row had been clicked.
		if (MainActivity.api >= Build.VERSION_CODES.FROYO && mRouteLookup.containsKey(route)) {
			activate(mRouteLookup.get(route));
		}
	}
}
