/*
 * Shows and edits the settings screen: alarm sound, vibrate toggle, region choice, and database
 * reset or generation. Views arrive through ButterKnife in onCreateView. onActivityCreated then
 * reads the host MainActivity's preferences to fill the labels, and onResume attaches click
 * listeners and may jump straight into the region dialog. Alarm and vibrate values go through the
 * activity's mPrefsManager, while the region lock and region name live in default
 * SharedPreferences under IS_REGION_LOCKED and "region". Picking a fixed region or resetting the
 * databases starts SwitchRegionActivity and finishes the host activity.
 */
package com.brarenor.quickmuni;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

public class FragmentSettings extends Fragment 
{
	public static final String TAG = "settingsfragment";

	@InjectView(R.id.btnVibrate)
	CheckBox mCheckBox;
	@InjectView(R.id.txtRingtone)
	TextView mRingtone;
	@InjectView(R.id.btnGenerateDatabase)
	AppCompatButton mBtnGenerateDatabase;
	@InjectView(R.id.btnResetDatabase)
	AppCompatButton mBtnResetDatabase;
	@InjectView(R.id.layoutAlarmSound)
	View mBtnAlarmSound;
	@InjectView(R.id.layoutAlarmVibrate)
	View mBtnAlarmVibrate;
	@InjectView(R.id.txtSelectedRegion)
	TextView vSelectedRegion;
	
	private MainActivity mQuickMuni;
	SharedPreferences mPrefs = null;

	private Uri mBikeBellUri;
	
	/**
	 * Preference key: true means the user pinned a region, false lets the region follow location.
	 */
	static final String IS_REGION_LOCKED = "isRegionLocked";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mQuickMuni = (MainActivity)getActivity();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mQuickMuni.getApplicationContext());

		// The bundled bike bell addressed as an app resource URI. It is offered as the picker's
		// default and compared against picked URIs to choose the default label.
		mBikeBellUri = Uri.parse("android.resource://com.brarenor.quickmuni/" + R.raw.bikebell);
		
		TextView tv = (TextView)mQuickMuni.findViewById(R.id.txtVersionString);
		tv.setText(getString(R.string.version_long, "3.2.2"));
		
		// The stored alarm has three cases. An empty string means silent, an android.resource URI
		// means the bundled bell, and anything else is a system ringtone whose title is looked up.
		String alarm = mQuickMuni.mPrefsManager.getAlarmSound();
		
		if ("".equals(alarm))
		{
			mRingtone.setText(getString(R.string.none));
		}
		else if (alarm.startsWith("android.resource"))
		{
			mRingtone.setText(getString(R.string.defalt));
		}
		else
		{
			Uri uri = Uri.parse(alarm);
			Ringtone ringtone = RingtoneManager.getRingtone(mQuickMuni, uri);
			String title = ringtone.getTitle(mQuickMuni);
			
			mRingtone.setText(title);			
		}
		
		setupRegion();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.preferences,
				container, false);
		
		ButterKnife.inject(this, rootView);

		return rootView;
	}
	
    /**
     * Re-enables the menu items that onResume turned off, so they stay off only while this screen
     * is showing.
     */
    @Override
    public void onPause() 
    {
    	mQuickMuni.setMenuItemsEnabled(true);
   		super.onPause();        	
    }

	@Override
	public void onResume() 
	{
		super.onResume();
		
		mQuickMuni.setNavDrawerEnabled(false);
		mQuickMuni.setMenuItemsEnabled(false);
		
		ActionBar actionBar = mQuickMuni.getSupportActionBar();
		actionBar.setTitle(R.string.settings);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The checkbox is refreshed from preferences on every resume, so changes saved elsewhere
		// show up.
		mCheckBox.setChecked(mQuickMuni.mPrefsManager.getVibrate());
		
		setupListeners();
		bounceToSpecificSetting();
   }
	
	/**
	 * Opens a setting directly when the fragment was started with an "action" argument.
	 * "selectcity" opens the region dialog with the automatic entry labelled as disabled.
	 */
	@SuppressWarnings("ConstantConditions")
	void bounceToSpecificSetting()
	{
		Bundle bundle = getArguments();
		
		if (bundle == null) { return; }

		String optionToSelect = bundle.getString("action");
		// Removing the key makes the jump happen once; later resumes of the same fragment find no
		// action.
		bundle.remove("action");
		
		if ("selectcity".equals(optionToSelect))
		{
			mLocationDisabled = true;
			clickSelectRegion();
		}		
	}

	@Override
	public void onDestroyView() {
		ButterKnife.reset(this);
		super.onDestroyView();
	} 
	
    void setupRegion()
    {
		if (mPrefs.getBoolean(IS_REGION_LOCKED, false))
		{
	    	// The stored name falls back to "SF" when none was saved. valueOf throws if the stored
	    	// text matches no Region constant.
	    	Region region = Region.valueOf(mPrefs.getString("region", "SF")); 
	    	vSelectedRegion.setText(region.prettyName());
		}	
		else
		{
			vSelectedRegion.setText(R.string.auto_select_region);
		}
    }

    /**
     * Expects an Intent carrying EXTRA_RINGTONE_PICKED_URI, as the ringtone picker returns. A null
     * URI means silent and is stored as the empty string, which matches the check in
     * onActivityCreated.
     */
    void saveRingtone(Intent data)
    {
		Uri uri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		LLog.i("QuickMuni", "GOT: " + uri);
		
		if (uri != null)
		{
			Ringtone ringtone = RingtoneManager.getRingtone(mQuickMuni,  uri);
			
			// The bike bell gets the default label instead of its title. Its stored URI starts
			// with android.resource, which is how onActivityCreated recognises it later.
			if (uri.equals(mBikeBellUri))
			{
				mRingtone.setText(getString(R.string.defalt));				
			}
			else
			{
				String title = ringtone.getTitle(mQuickMuni);
				mRingtone.setText(title);
			}
			
			mQuickMuni.mPrefsManager.setAlarmSound(uri.toString());
		}
		else
		{
			mRingtone.setText(getString(R.string.none));
			mQuickMuni.mPrefsManager.setAlarmSound("");
		}
		
		// Both branches write through mPrefsManager, and this apply persists either one.
		mQuickMuni.mPrefsManager.apply();
    }
    
    /**
     * The reset runs only after the user confirms; cancel just closes the dialog.
     */
    void verifyResetDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mQuickMuni);
    	builder.setTitle(Html.fromHtml("<b>" + getString(R.string.database_reset) + "</b>"));
    	builder.setNegativeButton(android.R.string.cancel, null);

    	builder.setMessage(R.string.database_are_you_sure);
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			resetDatabases();
    		}});
    	  
    	builder.show();      	
    }
    
    /**
     * Sets check_for_updates and writes 0 under each agency's name, then commits synchronously on
     * the background thread. It then clears the cached list of agencies needing updates, restarts
     * through SwitchRegionActivity with the active region, and finishes the host activity.
     */
    void resetDatabases()
    {
    	new AsyncTask<Void,Void,Void>() {
    		@Override
    		protected Void doInBackground(Void... params) {
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mQuickMuni.getApplicationContext());
    			SharedPreferences.Editor editor =  prefs.edit().putBoolean("check_for_updates", true);
    			
    			for (Agency agency : MainActivity.sAgency)
    			{
    				String agencyName = agency.getName();
    				editor.putInt(agencyName, 0);
    			}

    			editor.commit();
    			
    			PrebuiltDatabaseMgr.sAgenciesNeedingUpdates = null;
    			
    			Intent intent = new Intent(mQuickMuni, SwitchRegionActivity.class);
    			intent.putExtra("region", MainActivity.sActiveRegion.toString());
    			startActivity(intent);
    			
    			mQuickMuni.finish();
    			
    			return null;
    		}    		
    	}.execute();
    }
    
    void clickedGenerate()
    {
    	new DatabaseGenerator(mQuickMuni).generateDatabasesNOW();
    }
    
    /**
     * The alarm rows and the reset and generate buttons get listeners here; the region row is
     * wired by the injector. Each resume replaces the previous listeners, since a view holds one
     * click listener.
     */
    void setupListeners()
    {
    	mBtnAlarmSound.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clickedSound();
			}});

    	mBtnAlarmVibrate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clickedVibrate();
			}});
    	
    	mBtnResetDatabase.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				verifyResetDialog();
			}});
    	
    	mBtnGenerateDatabase.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clickedGenerate();
			}});
    }
    
    /**
     * Snapshot of Region values backing the open region dialog; rows 1 and up index into it.
     */
    Region mRegions[] = null;
    
    /**
     * Last row tapped in the region dialog, or -1 when none has been tapped.
     */
    int mRegionItemClicked = -1; 
    /**
     * When true, row 0 of the region dialog shows the disabled automatic label.
     */
    boolean mLocationDisabled = false;
    
    /**
     * Builds a list with the automatic option at row 0 followed by each Region's pretty name, so
     * row i maps to mRegions[i - 1]. The preselected row is found by matching the current label
     * text. If the label shows the automatic text, no region matches and row 0 stays selected.
     * Example: with three regions the list has four rows, and a label equal to the second region's
     * name preselects row 2.
     */
    @OnClick(R.id.layoutRegion)
    void clickSelectRegion()
    {
		mRegions = Region.values();
		// Resetting here means OK without a tap does nothing, even if an earlier dialog recorded
		// one.
		mRegionItemClicked = -1;
		
		String regions[] = new String[mRegions.length + 1];
		int selectedRegionIndex = 0;
		
		String currentlySelectedRegionString = "" + vSelectedRegion.getText();

		if (mLocationDisabled)
		{
			regions[0] = "(Automatic - Disabled)";
		}
		else
		{
			regions[0] = getString(R.string.auto_select_region);
		}		
		
		for (int i = 1; i <= mRegions.length; i++)
		{
			regions[i] = mRegions[i - 1].prettyName();
			if (regions[i].equals(currentlySelectedRegionString))
			{
				selectedRegionIndex = i;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mQuickMuni);
		builder.setTitle(Html.fromHtml("<b>" + getString(R.string.select_region) + ":</b>"));
		
		// The which passed here is a button code, not a row; handleNewRegionSetting reads the row
		// from mRegionItemClicked.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handleNewRegionSetting(which);
			}
		});
		
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		
		builder.setSingleChoiceItems(regions, selectedRegionIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mRegionItemClicked = which;				
			}}
		);
		
		builder.show();
    }
    
    /**
     * Applies the row recorded by the single-choice listener. It returns early when no dialog was
     * built, no row was tapped, or the row is past the last region; with three regions, rows 0 to
     * 3 pass.
     */
    void handleNewRegionSetting(int which)
    {
    	if (mRegions == null) return;
    	if (mRegionItemClicked == -1) return;
    	
    	if (mRegions.length < mRegionItemClicked) return;
    	
    	// Row 0 unlocks the region, saves that, and refreshes the label. It then replays the last
    	// known location so Locationator can choose a region again; any exception from that replay
    	// is caught and dropped.
    	if (mRegionItemClicked == 0)
    	{
    		LLog.w("Quicky", "** User allowing region to float freely");
    		
    		Locationator.sRegionIsHardCoded = false;
    		
    		mPrefs.edit().putBoolean(IS_REGION_LOCKED, Locationator.sRegionIsHardCoded).commit();
    		setupRegion();
    		
    		try
    		{
    			Locationator.get().onLocationChanged(Locationator.get().getLastLocation());
    		}
    		catch (Exception ex)
    		{
    			
    		}
    	}
    	else
    	{
        	// Row 2 maps to mRegions[1] because the automatic entry sits at row 0.
        	Region region = mRegions[mRegionItemClicked - 1];
        	LLog.w("Quicky", "** User forcing switch to " + region.prettyName());
        	
        	Locationator.sRegionIsHardCoded = true;
        	// The lock flag and region name are committed together before the restart, so
        	// setupRegion finds both.
        	mPrefs.edit().putBoolean(IS_REGION_LOCKED, Locationator.sRegionIsHardCoded).putString("region", region.toString()).commit();
        	
        	switchRegion(region);
    	}
    }
    
    /**
     * Restarts through SwitchRegionActivity with the region's enum name, then finishes the host
     * activity.
     */
    void switchRegion(Region newRegion)
    {
    	Intent intent = new Intent(mQuickMuni, SwitchRegionActivity.class);
    	intent.putExtra("region", newRegion.toString());
		startActivity(intent);
		
		mQuickMuni.finish();    	
    }
    
    /**
     * Opens the system ringtone picker with silent and default entries, the bike bell as the
     * default, and the stored alarm preselected. An empty stored alarm passes null, so nothing is
     * preselected. Request code 1123 tags the result.
     */
    void clickedSound()
    {
    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);  
    	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);  
    	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarmSoundPicker));  
    	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);  
    	intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, mBikeBellUri);

    	String alarm = mQuickMuni.mPrefsManager.getAlarmSound();
    	Uri uri = Uri.parse(alarm);
    	
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, "".equals(alarm) ? null : uri);  
    	
    	startActivityForResult(intent, 1123);	
    }
    
    /**
     * Taps land on the row, not the checkbox, so the state is flipped by hand and then saved.
     */
    void clickedVibrate()
    {
    	boolean checked = mCheckBox.isChecked();
    	
    	checked = !checked;
    	
    	mCheckBox.setChecked(checked);
 
    	mQuickMuni.mPrefsManager.setVibrate(checked);
    	mQuickMuni.mPrefsManager.apply();
    }

}
