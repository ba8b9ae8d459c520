/*
 * Shows the saved alarms for the active region in a list, with edit and delete buttons on each
 * row. On every resume a background task reads each file whose name starts with ALARM_, deletes
 * files that cannot be parsed, and keeps the alarms whose agency belongs to the active region. It
 * sorts them and hands the list to an AlarmAdapter. mAlarms and the adapter's mData refer to that
 * single list, so removals through the adapter also change what clicks and getView read. The
 * fragment listens on the event bus between onResume and onPause and re-sorts the rows when a new
 * location arrives.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentAlarms extends ListFragment {
	private AlarmAdapter mAdapter = null;
	private List<Alarm> mAlarms = new ArrayList<Alarm>();

	private MainActivity mQuickMuni;
	public static String TAG = "alarmsfragment";
	Location mMyLocation = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);			
		// The activity is cast to MainActivity; every later callback uses it for the action bar,
		// files and starting activities.
		mQuickMuni = (MainActivity)getActivity();				
	}
		
	@Override
	public View onCreateView(final LayoutInflater inflater, 
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.saved_alarms, container, false);
	}
	
	@Override 
	public void onResume() {
		super.onResume();

		mQuickMuni.getSupportActionBar().setTitle(R.string.saved_alarms_title);
		mQuickMuni.getSupportActionBar().setDisplayHomeAsUpEnabled(!mQuickMuni.mIsLandscapeTablet);
		mQuickMuni.setNavDrawerEnabled(true);
		// Registration is undone in onPause, so location events arrive only while the fragment is
		// resumed.
		OttoBus.get().register(this);
	
		// Alarms are re-read from files on every resume, replacing the previous list and adapter.
		new SavedAlarmReaderTask().threadedExecute();
	}

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        // position indexes the same list the adapter shows, so the clicked row's alarm is the one
        // edited.
        Alarm alarm = mAlarms.get(position);
        Intent i = new Intent(mQuickMuni, SetAlarmActivity.class);
        i.putExtra("edit", alarm);
		mQuickMuni.startActivity(i);
    }
    
	class SavedAlarmReaderTask extends MultiAsyncTask<Void, Void, List<Alarm>> {
		@Override
		protected List<Alarm> doInBackground(Void... foo) { 			
			List<Alarm> alarms = new ArrayList<Alarm>(); 		
			String[] fileNames = mQuickMuni.fileList();
			if(fileNames.length == 0) {
				return alarms;
			}
			for(final String fileName : fileNames) {
				// The active-alarms file is skipped even if its name carries the prefix.
				if(fileName.equals(AlarmService.sActiveAlarmsFile) || !fileName.startsWith("ALARM_")) {
					continue;
				}
				final Alarm a = fetchAlarmFromFile(fileName);
				if(a != null) {
					LLog.i("QuickMuni", "Read alarm for " + a.corner + " : " + a.corner.agencyName);
					// An alarm is added once for each agency of the active region whose name
					// matches, so alarms for other regions are left out.
					for(Agency ag : MainActivity.sActiveRegion.agencies) {
						if(a.corner.agencyName.equals(ag.getName())) {
							LLog.i("QuickMuni", "  * ADDING alarm for " + a.corner + " : " + a.corner.agencyName);
							alarms.add(a);							
						}
					}
				}
			}
			// Sorted by Alarm's natural order before display.
			Collections.sort(alarms);
			return alarms;
		}

		@Override
		protected void onPostExecute(List<Alarm> alarms) {
			super.onPostExecute(alarms);
			// The adapter is built on this same list object, so mAlarms and mAdapter.mData stay in
			// step.
			mAlarms = alarms;
			mAdapter = new AlarmAdapter(mQuickMuni, R.layout.saved_alarm_row, alarms);
			setListAdapter(mAdapter);
		}
		
		// Unreadable alarm files are deleted
		Alarm fetchAlarmFromFile(String fileName) {
			// Errors while deleting are ignored; the caller still gets null and skips the file.
			Alarm a = AlarmService.readAlarmFromFile(mQuickMuni, fileName);
			if(a == null) {
				try {
					mQuickMuni.deleteFile(fileName);
				} catch(Exception e) {}
			}
			return a;
		}	
	
	}
	
	@Subscribe 
	public void handleNewLocation(Location loc) {
		// A repeated location is ignored; otherwise the shown list is re-sorted in place and the
		// rows redrawn. Before the reader task finishes there is no adapter, so nothing is sorted.
		if(loc.equals(mMyLocation)) {
		} else {
			mMyLocation = loc;
			if(mAdapter != null) {
				Collections.sort(mAdapter.mData);
				mAdapter.notifyDataSetChanged();
				
			}
		}
	}
	
		/**
		 * Binds each alarm to a saved_alarm_row: upper-cased title, sorted route icons, direction
		 * label and edit and delete buttons.
		 */
		class AlarmAdapter extends ArrayAdapter<Alarm> {
		private LayoutInflater mInflater;
		List<Alarm> mData;
		Context mCtx;
		LinearLayout.LayoutParams mIconMargins;
		       
		public AlarmAdapter(Context context, int textViewResourceId, List<Alarm> objects) {
			   super(context, textViewResourceId, objects);
			   mData = objects;
			   mCtx = context;
			   mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   mIconMargins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			   // Left and right margins of 5 pixels, shared by every route icon.
			   mIconMargins.setMargins(5, 0, 5, 0);
		}
		        
		 @Override
		 public View getView(final int position, View convertView, ViewGroup parent) { 

			 // Reads from mAlarms, which is the same list as mData.
			 final Alarm alarm = mAlarms.get(position);
			 LinearLayout row = null;
		     if(convertView == null) { 
		    	 row = (LinearLayout)mInflater.inflate(R.layout.saved_alarm_row, null);
		     } else { 
		    	 row = (LinearLayout)convertView;
		     } 
		     
		     TextView title = (TextView)row.findViewById(R.id.alarm_title);
		     title.setText(alarm.corner.title.toUpperCase());
		     {
		    	 LinearLayout routesLayout = (LinearLayout)row.findViewById(R.id.saved_alarm_routes); 
		    	 // Recycled rows still hold the previous alarm's icons, so they are removed before
		    	 // this alarm's icons are added.
		    	 routesLayout.removeAllViews();
		    	 // Routes are copied before sorting so the alarm's own collection keeps its order.
		    	 ArrayList<String> routes = new ArrayList<String>(alarm.routes);
		    	 Collections.sort(routes);
		    	 for(String route : routes) {
		    		 TextView iconContainer = new TextView(mQuickMuni);
		    		 MainActivity.buildRouteIcon(alarm.corner.agency, iconContainer, route, MainActivity.ICON_SMALL, false);
			    	 iconContainer.setLayoutParams(mIconMargins);
		    		 routesLayout.addView(iconContainer);
		    		 
		    	 }
		     }
		     TextView direction = (TextView)row.findViewById(R.id.saved_alarm_direction);
		     // The column label comes from the agency's string resource for this direction,
		     // followed by a colon.
		     direction.setText(getString(alarm.corner.agency.getStringResourceForColumn(alarm.direction)) + ":");
		     Button edit = (Button)row.findViewById(R.id.btnSetSavedAlarm);
		     edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
 				    	Intent i = new Intent(mQuickMuni, SetAlarmActivity.class);
				        i.putExtra("edit", alarm);
						mQuickMuni.startActivity(i);
						
					}
		     });
		     
		     ImageButton delete = (ImageButton)row.findViewById(R.id.btn_alarm_delete);
		     delete.setOnClickListener(new View.OnClickListener() {
		    	 @Override
		    	 public void onClick(View v) {
		    		 // The position is fixed when the row is bound. removeAlarm uses it to find
		    		 // the view, and removes the alarm itself from the list.
		    		 removeAlarm(alarm, position);
		    	 }
		     });
		     return row; 
		 }
	}

	void removeAlarm(final Alarm a, final int pos) {
		try {
			// The file name is built from corner, direction and routes and passed through
			// FileNameCleaner; deletion errors are only logged and the list removal still goes
			// ahead.
			String savedAlarmFileName = FileNameCleaner.cleanFileName("ALARM_" 
					+ a.corner.toString() 
					+ a.direction + a.routes);		
			LLog.w("Quicky", "** Removing alarm: " + savedAlarmFileName);
	    	mQuickMuni.deleteFile(savedAlarmFileName);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Child views are indexed relative to the first visible row
		final View view = getListView().getChildAt(pos - getListView().getFirstVisiblePosition());
		// A row scrolled off screen has no view and gets no animation, but the alarm is still
		// removed below.
		if(view != null) {
			Animation animation = AnimationUtils.loadAnimation(mQuickMuni, R.anim.fade_out);
			view.startAnimation(animation);
		}

		// The item stays in the list for 400 ms so the fade-out can play before the rows shift. By
		// then a second tap or a re-sort may have moved the rows, so the alarm goes by itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Removal is by object, not index, and goes through mData, which is also mAlarms.
				mAdapter.mData.remove(a);
				mAdapter.notifyDataSetChanged();
			}
		}, 400);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		OttoBus.get().unregister(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The action bar title goes back to the app name when this view is torn down.
		mQuickMuni.getSupportActionBar().setTitle(R.string.app_name);
	}
}
