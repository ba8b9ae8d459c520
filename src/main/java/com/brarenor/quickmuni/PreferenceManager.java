/*
 * Caches the app's settings in fields that are loaded from default SharedPreferences at
 * construction and written back in one batch by apply. The getters and setters are synchronized on
 * the instance, so threads see each other's changes. loadPreferences reads the stored map outside
 * the lock and assigns the fields under it. The default alarm lives in MainActivity.default_alarm
 * rather than here. A counter is raised by one on each load and is compared with a fixed threshold
 * to decide whether arrivals are shown without a suffix.
 */
package com.brarenor.quickmuni;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;

/* Holds the app's saved settings in memory and writes them back to SharedPreferences. */
public class PreferenceManager {
	/**
	 * Volatile so that apply sees the reference assigned in loadPreferences, even when it runs on
	 * another thread.
	 */
	private volatile SharedPreferences mPrefs;

	public PreferenceManager(Activity host) {
		loadPreferences(host);
	}

	public synchronized boolean getSmartUserUnderstandsTheDrawer() { return mSmartUserUnderstandsTheDrawer; }
	public synchronized int getSavedPage() { return mSavedPage; }
	public synchronized int getSavedTab() { return mSavedTab; }
	public synchronized int getWhatsNew() { return mShowWhatsNew; }

	/**
	 * The counter is 1 after the first load, so if apply saves it after each load, the check turns
	 * true on the twelfth load, when the counter reaches 12.
	 */
	private static int HOW_MANY_TIMES_USER_NEEDS_TO_SEE_ARRIVALS_BEFORE_THEYRE_SMARTER_THAN_RETO_MEIER = 11;
	public synchronized boolean isUserIsSmarterThanRetoMeier() {
		return mUserIsSmarterThanRetoMeier > HOW_MANY_TIMES_USER_NEEDS_TO_SEE_ARRIVALS_BEFORE_THEYRE_SMARTER_THAN_RETO_MEIER;
	}

	public synchronized int getDefaultAlarm() { return MainActivity.default_alarm; }

	private String mSavedLineSelected = "";
	private String mSavedAgencySelected = "";
	private long mCacheExpiration = -1L;
	private int mSavedPage = 1;
	private int mSavedTab = 0;
	/**
	 * These field defaults hold only until loadPreferences overwrites them in the constructor.
	 */
	private int mShowWhatsNew = 15;
	private boolean mSmartUserUnderstandsTheDrawer = false;
	private int mUserIsSmarterThanRetoMeier = 0;

	private boolean mAlarmVibrate = true;

	private int mShowAsterisk = 0;
	/**
	 * Starts null, and loadPreferences fills it with the bundled bell resource when nothing of
	 * String type is stored.
	 */
	private String mAlarmSound;

	public synchronized void setSmartUser(boolean val) { mSmartUserUnderstandsTheDrawer = val; }
	public synchronized void setSavedPage(int val) { mSavedPage = val; }
	public synchronized void setSavedTab(int val) { mSavedTab = val; }
	public synchronized void setWhatsNew(int val) { mShowWhatsNew = val; }
	public synchronized long getCacheExpiration() { return mCacheExpiration; }
	public synchronized String getSavedLine() { return mSavedLineSelected; }
	public synchronized String getSavedAgency() { return mSavedAgencySelected; }
	public synchronized void setCacheExpiration(long val) { mCacheExpiration = val; }
	public synchronized void setSelectedLine(String val) { mSavedLineSelected = val; }
	public synchronized void setSelectedAgency(String val) { mSavedAgencySelected = val; }

	public synchronized int getShowAsterisk() { return mShowAsterisk; }
	public synchronized void incShowAsterisk() { ++mShowAsterisk; }

	public synchronized boolean getVibrate() { return mAlarmVibrate; }
	public synchronized String getAlarmSound() { return mAlarmSound; }
	public synchronized void setVibrate(boolean set) { mAlarmVibrate = set; }
	public synchronized void setAlarmSound(String sound) { mAlarmSound = sound; }

	/**
	 * Writes every cached value, plus the static default alarm, through one editor; each getter
	 * takes the lock separately.
	 */
	public void apply() {
		if (mPrefs == null) {
			LLog.w("QuickMuni", " *** Holy crap, why is SharedPrefs null???!");
			return;
		}

		SharedPreferences.Editor editor = mPrefs.edit();
		// These keys must match those read in loadPreferences, or the saved value is replaced by a
		// default on the next load.
		editor.putString("line", getSavedLine())
		.putString("agency", getSavedAgency())
		.putLong("expiration", getCacheExpiration())
		.putInt("saved_page", getSavedPage())
		.putInt("saved_tab", getSavedTab())
		.putInt("default_alarm", getDefaultAlarm())
		.putInt("show_whats_new", getWhatsNew())
		.putBoolean("smart_user", getSmartUserUnderstandsTheDrawer())
		.putInt("reto_meier", mUserIsSmarterThanRetoMeier)
		.putBoolean("alarm_vibrate", getVibrate())
		.putString("alarm_sound", getAlarmSound())
		.putInt("asterisk3", getShowAsterisk())
		;

		// apply() is looked up by reflection; fall back to commit() where it is missing.
		try {
			SharedPreferences.Editor.class.getMethod("apply").invoke(editor);
		} catch (NoSuchMethodException nsme) {
			editor.commit();
		} catch (IllegalAccessException e) {
			editor.commit();
		} catch (InvocationTargetException e) {
			editor.commit();
		}
	}

	/**
	 * Returns the stored value only when it exists and has the requested type, so a key stored
	 * with another type, such as an Integer where a Long is asked for, yields the default instead
	 * of a ClassCastException.
	 */
	private static <T> T  safeGet(SharedPreferences p, Class<T> cls, String key, T def) {
		Object found_obj = p.getAll().get(key);
		return ((found_obj != null) && cls.isInstance(found_obj)) ? (T) found_obj : def;
	}

	private void loadPreferences(Activity ctx) {
		// The default alarm sound is a resource URI for the bundled bell sound in this package.
		String default_sound = "android.resource://" + "com.brarenor.quickmuni" + "/" + R.raw.bikebell;
		this.mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());

		String line = safeGet(mPrefs, String.class, "line", "");
		String agency =  safeGet(mPrefs, String.class, "agency", "");
		Long expiration = safeGet(mPrefs, Long.class, "expiration", -1L);
		Integer saved_page = safeGet(mPrefs, Integer.class, "saved_page", 1);
		Integer saved_tab = safeGet(mPrefs, Integer.class, "saved_tab", 0);
		Integer default_alarm = safeGet(mPrefs, Integer.class, "default_alarm", 1);
		Boolean smart_user = safeGet(mPrefs, Boolean.class, "smart_user", false);

		Integer show_whats_new = safeGet(mPrefs, Integer.class, "show_whats_new", 15);
		Integer reto_is_dumb = safeGet(mPrefs, Integer.class, "reto_meier", 0);

		Boolean vibrate = safeGet(mPrefs, Boolean.class, "alarm_vibrate", true);
		String sound = safeGet(mPrefs, String.class, "alarm_sound", default_sound);

		Integer aster_times = safeGet(mPrefs, Integer.class, "asterisk3", 0);

		synchronized (this) {
			// Only an empty selection is replaced by the stored one.
			if ("".equals(mSavedLineSelected)) mSavedLineSelected = line;
			if ("".equals(mSavedAgencySelected)) mSavedAgencySelected = agency;
			mCacheExpiration = expiration;
			mSavedPage = saved_page;
			mSavedTab = saved_tab;
			mShowWhatsNew = show_whats_new;
			mSmartUserUnderstandsTheDrawer = smart_user;
			// Adds one per load; for example, a stored 4 becomes 5 and is saved as 5 by the next
			// apply.
			mUserIsSmarterThanRetoMeier = reto_is_dumb + 1;
			mAlarmSound = sound;
			mAlarmVibrate = vibrate;
			// Stored in MainActivity's static, where getDefaultAlarm and apply read it back.
			MainActivity.default_alarm = default_alarm;

			mShowAsterisk = aster_times;
		}
	}
}
