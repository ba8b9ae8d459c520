/*
 * Shows a full-screen screen for a ringing transit alarm, even over the lock screen, and lets the
 * user dismiss or snooze it. The RingingAlarm from the launching intent supplies the alarm and a
 * map from arrival times to vehicles. The first entry fills the view, and a second entry, if there
 * is one, drives the prompt to wait for a later vehicle. A repeating handler task refreshes the
 * minute countdowns every ten seconds. Dismiss and snooze start and bind the alarm service to
 * cancel or re-set the alarm, and onDestroy cancels it on any other exit unless it was snoozed or
 * saved for recreation.
 */
package com.brarenor.quickmuni;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class OneMoreBeerActivity extends AppCompatActivity {
	Alarm mAlarm=null;
	RingingAlarm mRingingAlarm=null;
	Handler mHandler=new Handler();
	/**
	 * Arrival times in epoch milliseconds of the first and second vehicle; zero skips that
	 * countdown.
	 */
	long mFirstArrival=0, mNextArrivalTime=0;
	/**
	 * These flags keep onDestroy from cancelling the alarm after a snooze or while the activity is
	 * saved for recreation.
	 */
	boolean mSnoozed=false, mRotating=false;

	long mHackyCreationTime;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_more_beer);
		mHackyCreationTime=System.currentTimeMillis();
		mSnoozed=false;
		// Lets the screen appear over the keyguard and wake the display.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        OttoBus.getAnyThread().register(this);
	}

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mRotating=false;
    }
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read in onDestroy: a save before destruction, as on rotation, skips the cancel, and a
        // later restore clears the flag again.
        mRotating=true;
    }
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mUpdateArrivals);
        OttoBus.getAnyThread().unregister(this);
        // Leaving without a snooze or a save, for example with back, cancels the alarm.
        if (!mSnoozed && !mRotating) if (mAlarm!=null) cancelAlarm(mAlarm);
    }
    
    protected void onNewIntent(Intent newIntent) {
    	super.onNewIntent(newIntent);
    	Bundle bundle = newIntent.getExtras();
		// A new intent with a snooze extra snoozes that alarm and closes the screen instead of
		// updating it.
		if (bundle!=null && bundle.containsKey("snooze")) {
			snoozeAlarm( (Alarm)bundle.get("snooze") );
			finish();
		}
    }

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		int action = event.getAction();
		switch (event.getKeyCode()) {
		// Volume keys are always consumed, so they never change the volume; while an alarm is set
		// they also cancel the notification with id 1.
		case KeyEvent.KEYCODE_VOLUME_DOWN: case KeyEvent.KEYCODE_VOLUME_UP:
			if ((action == KeyEvent.ACTION_UP || action==KeyEvent.ACTION_DOWN) && mAlarm!=null)
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
			result=true;
			break;
		default:
			result=super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	protected void onResume() {
		super.onResume();
		Bundle b=getIntent().getExtras();
		if (b!=null) {
			// Each resume rereads the launching intent, but earlier values stay if the extra is
			// absent.
			mRingingAlarm=(RingingAlarm)b.getSerializable("alarmUpdate");
			if (mRingingAlarm!=null) mAlarm=mRingingAlarm.alarm;
		}
		setupListeners();
		if (mAlarm!=null && mRingingAlarm!=null) {
			setupView();
		}
		// Runs even without data, because it first hides the prompt boxes and then returns early.
		askOneMoreBeer();
	}
	
	void setupView() {
		TextView txtRoute=(TextView)findViewById(R.id.txtRoute);
		Map.Entry<Long, ArrivingVehicle> firstTrain=mRingingAlarm.nextTrains.entrySet().iterator().next();
		mFirstArrival=firstTrain.getKey();
		ArrivingVehicle av=firstTrain.getValue();
		// A missing agency is looked up by name, with the first known agency as a fallback so the
		// icon can still be built.
		if (av.agency==null) {
			av.agency=MainActivity.sAgencyByName.get(av.agencyName);
			if (av.agency==null) av.agency=MainActivity.sAgencyByName.values().iterator().next();
		}
        MainActivity.buildRouteIcon(av.agency,
				txtRoute,
            av.route_name, MainActivity.ICON_LARGE, true);
		((TextView)findViewById(R.id.txtArrivalStop)).setText(mAlarm.corner.title.toUpperCase());
		((TextView)findViewById(R.id.txtMyRouteName)).setText(av.route_name);
		((TextView)findViewById(R.id.txtArrivalDir)).setText(av.destination);
		// A failure here is ignored and the layout's own image stays.
		try {
			((ImageView)findViewById(R.id.imgOneMoreBeer)).setImageResource(MainActivity.sActiveRegion.heroImage);
		} catch (Exception e) {}
		mHandler.post(mUpdateArrivals);
	}

	Runnable mUpdateArrivals=new Runnable() {
		@Override
		public void run() {
			// Rescheduled before any other work so the refresh keeps running; onDestroy removes
			// it.
			mHandler.postDelayed(mUpdateArrivals, 10000);
			if (mFirstArrival!=0) {
				TextView txt=(TextView)findViewById(R.id.txtArrivalMinutes);
				if (txt!=null) {
					// Integer division truncates toward zero: 150000 ms ahead gives 2 minutes, and
					// 30 seconds late still gives 0, so only a full minute past leaves the text
					// unchanged.
					int minutes=(int)((mFirstArrival-System.currentTimeMillis())/1000/60);
					// The last argument is "." for one minute and "s." otherwise, for the plural.
					if (minutes>=0) txt.setText( getString(R.string.alarm_when, minutes, (minutes==1) ? "." : "s.") );
				}
			}
			if (mNextArrivalTime!=0) {
				TextView txt=(TextView)findViewById(R.id.txtNextMinutes);
				if (txt!=null) {
					int minutes=(int)((mNextArrivalTime-System.currentTimeMillis())/1000/60);
					// Unlike the first countdown, a passed second arrival shows "(??)".
					if (minutes>=0) txt.setText( getString(R.string.alarm_when, minutes, (minutes==1) ? "." : "s.") );
					else txt.setText( "(??)" );
				}
			}
		}
	};
	
	Runnable mShowOneMoreBeer=new Runnable() {
		@Override
		public void run() {
			LinearLayout lo=(LinearLayout)findViewById(R.id.oneMoreBeerBox);
			lo.setVisibility(View.VISIBLE);
			lo.startAnimation(AnimationUtils.makeInChildBottomAnimation(OneMoreBeerActivity.this));
		}
	};

	void askOneMoreBeer() {
		LinearLayout lo=(LinearLayout)findViewById(R.id.oneMoreBeerBox);
		TextView txtLast=(TextView)findViewById(R.id.txtLastTrain);
		lo.setVisibility(View.GONE);
		txtLast.setVisibility(View.GONE);
		if (mRingingAlarm==null || mRingingAlarm.nextTrains==null) return;
		// With a second arrival, its time feeds the next countdown and the prompt box slides in
		// after 750 ms.
		if (mRingingAlarm.nextTrains.size()>1) {
			Iterator<Map.Entry<Long, ArrivingVehicle>> i=mRingingAlarm.nextTrains.entrySet().iterator();
			@SuppressWarnings("unused") Map.Entry<Long, ArrivingVehicle> e0=i.next();
			Map.Entry<Long, ArrivingVehicle> e1=i.next();
			mNextArrivalTime=e1.getKey();
			ArrivingVehicle av=e1.getValue();
			((TextView)findViewById(R.id.txtNextArrival)).setText( getString(R.string.the_second_arrival, av.route_name) );
			int hod=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// From 2:00 through 17:59 local time, the prompt text is replaced.
			if (2<=hod && hod<18) {
				((TextView)findViewById(R.id.txtOneMoreBeer)).setText( getString(R.string.not_ready_yet) );
			}
			Handler h=new Handler();
			h.postDelayed(mShowOneMoreBeer, 750);
		} else if (MuniAgency.INSTANCE.getName().equals(mAlarm.corner.agencyName)) {
			txtLast.setVisibility(View.VISIBLE);
			ArrivingVehicle av=mRingingAlarm.nextTrains.entrySet().iterator().next().getValue();
			txtLast.setText(getString(
                (av.bus_or_train==VehType.BUS) ? R.string.last_bus : R.string.last_train));
		}
	}
	
	void setupListeners() {
		((Button)findViewById(R.id.btnDismiss)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				cancelAlarm(mAlarm);
				// Cancelled once here: onDestroy then has no alarm left to cancel again.
				mAlarm=null;
				finish();
			}
		});
		((Button)findViewById(R.id.btnSnooze)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				snoozeAlarm(mAlarm);
				finish();
			}
		});
	}
	
	void cancelAlarm(final Alarm alarm) {
		// The cleared toast shows even when alarm is null.
		Toast.makeText(this, getString(R.string.alarm_cleared), Toast.LENGTH_SHORT).show();
		if (alarm!=null) {
			Class<?> serviceC=null;
			try {
				// The service class is named by the alarm; if it can't be loaded, the user is told
				// to cancel from the notification bar and nothing is sent.
				serviceC=(serviceC!=null) ? serviceC : Class.forName(alarm.alarmService);
			} catch (ClassNotFoundException e) {
                Toast.makeText(OneMoreBeerActivity.this,
                    "Alarm Service crashed! Cancel the alarm from the system notification bar.",
                    Toast.LENGTH_LONG).show();
                return;
			}
			Intent service=new Intent(this, serviceC);
			// Starting the service before binding keeps it running after the unbind in
			// onServiceConnected. The bind is made on the application context, as this screen
			// may be finishing or destroyed before the connection arrives.
			startService(service);
			getApplicationContext().bindService(service, new ServiceConnection() {
				@Override public void onServiceDisconnected(ComponentName name) {}
				@Override public void onServiceConnected(ComponentName name, IBinder binder) {
					IMuniAlarmService service=(IMuniAlarmService)binder;
					// The service cancels by the alarm's corner, and then the connection unbinds
					// itself; a binding that is already gone is ignored.
					service.cancelAlarm(alarm.corner);
					try {
						getApplicationContext().unbindService(this);
					} catch (IllegalArgumentException e) {}
				}
			}, BIND_AUTO_CREATE);
		}
	}
	
	void snoozeAlarm(final Alarm alarm) {
		// Set first, so the onDestroy that follows finish does not cancel the alarm.
		mSnoozed=true;
		// Takes the first arrival's trip and adds it to the alarm's ignored trips before the alarm
		// is passed to the service through setAlarm.
		Map.Entry<Long, ArrivingVehicle> e=mRingingAlarm.nextTrains.entrySet().iterator().next();
		alarm.ignoredTrips.add( e.getValue().trip );
		// Unlike cancelAlarm, this always targets AlarmService rather than the class the alarm
		// names.
		Intent service=new Intent(this, AlarmService.class);
		startService(service);
		// Bound on the application context, as this screen finishes right after.
		getApplicationContext().bindService(service, new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {}
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IMuniAlarmService service=(IMuniAlarmService)binder;
				service.setAlarm(alarm);
				getApplicationContext().unbindService(this);
			}
		}, BIND_AUTO_CREATE);
		Toast.makeText(this, getString(R.string.alarm_snoozed), Toast.LENGTH_SHORT).show();
	}
}
