/*
 * Checks a remote JSON manifest for newer prebuilt agency databases and downloads them. At
 * construction, the installed version of each agency is read from default SharedPreferences into
 * mVersions. areThereAnyUpdates fetches the manifest, follows one json_location redirect, and puts
 * each agency in the active region whose listed version is newer into the static
 * sAgenciesNeedingUpdates. upgradeAgencies then passes each queued agency to upgradeDatabase,
 * which gunzips the download into a new-<agency>.db file and records the version only after a
 * query on the new database returns a cursor. The static list and OkHttpClient are shared by all
 * instances.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrebuiltDatabaseMgr {

	/**
	 * Fields parsed from one entry of the manifest's agencies array; bytes stays 0 when the entry
	 * gives no size, which turns off progress reporting.
	 */
	class AgencyItem {
		String agency;
		String url;
		String region;
		Integer version;
		Long bytes = 0L;
	}
	/**
	 * Filled by areThereAnyUpdates and read by upgradeAgencies; null means no check has run in
	 * this process, and each check replaces it with a fresh list before the network call, so a
	 * check that fails early leaves it empty.
	 */
	static ArrayList<AgencyItem> sAgenciesNeedingUpdates = null;

	static String JSON_URL = "http://transit-data.example/databases.json";
	/* The url gets replaced when the fetched file points to a different json_location. */

	private Map<String, Integer> mVersions = new HashMap<>();
	private final Context mCtx;
	SharedPreferences mPrefs;
	static OkHttpClient sOkHttpClient = new OkHttpClient();

	/**
	 * Only these seven agency keys are tracked, so manifest entries for any other agency are
	 * ignored; a key never written reads as version 0, so any listed version of 1 or more counts
	 * as newer.
	 */
	void getCurrentVersions() {
		mVersions.put("sf-muni", mPrefs.getInt("sf-muni", 0));
		mVersions.put("actransit", mPrefs.getInt("actransit", 0));
		mVersions.put("ppa", mPrefs.getInt("ppa", 0));
		mVersions.put("1", mPrefs.getInt("1", 0));
		mVersions.put("40", mPrefs.getInt("40", 0));
		mVersions.put("lametro", mPrefs.getInt("lametro", 0));
		mVersions.put("lametro-rail", mPrefs.getInt("lametro-rail", 0));
	}

	public PrebuiltDatabaseMgr(Context ctx) {
		mCtx = ctx.getApplicationContext();
		// The timeouts are set on the shared static client, so each construction sets them again
		// for every instance.
		sOkHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		sOkHttpClient.setReadTimeout(10000, TimeUnit.MILLISECONDS);
		mPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mCtx);
		getCurrentVersions();
	}

	/**
	 * Lets areThereAnyUpdates follow a json_location redirect once per instance; after that, a
	 * redirect returns false.
	 */
	boolean dontLoopForever = true;
	
	public boolean areThereAnyUpdates() {
		boolean ret = false;

		sAgenciesNeedingUpdates = new ArrayList<PrebuiltDatabaseMgr.AgencyItem>();
		
		// A URL saved from an earlier redirect takes precedence over the built-in JSON_URL.
		String json_url = mPrefs.getString("json_url", JSON_URL);
		
		LLog.w("QuickMuni", "DATABASE: Checking for updates from " + json_url);
		try {
			Request request = new Request.Builder()
			.url(json_url)
			.build();

			Response response = sOkHttpClient.newCall(request).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				// The body is closed before throwing, and the catch below turns this error into a
				// false result.
				throw new IOException("Unexpected error: " + response);
			}

			JSONObject json_obj = new JSONObject(response.body().string());
			
			// The file may point to a new location; remember it and check once more from there.
			String redirectUrl = json_obj.optString("json_location", null);
			if ((redirectUrl != null) && !json_url.equals(redirectUrl)) {
				Log.w("QuickMuni", "DATABASE: Got new url! " + redirectUrl);
				mPrefs.edit()
				.putString("json_url", redirectUrl)
				.commit();
				if (dontLoopForever) {
					dontLoopForever = false;
					// The recursive call reads the newly saved json_url; if that manifest names
					// yet another location, the location is stored but false is returned.
					return areThereAnyUpdates();
				}
				return false;
			}

			JSONArray agencies = json_obj.getJSONArray("agencies");
			for (int i = 0; i < agencies.length(); i++) {
				JSONObject item = agencies.getJSONObject(i);
				AgencyItem d = new AgencyItem();
				d.agency = item.getString("agency");
				d.url = item.getString("url");
				d.region = item.getString("region");
				d.version = item.getInt("version");
				if (item.has("bytes")) {
					d.bytes = item.getLong("bytes");
				}

				// The entry is skipped before any version check when its agency is untracked or no
				// region is active, so nothing is queued in those cases.
				if (! mVersions.containsKey(d.agency)
				|| MainActivity.sActiveRegion == null) continue;
				if (! MainActivity.sActiveRegion.toString().equals(d.region)) {
					LLog.w("QuickMuni", "Skipping upgrade of " + d.region + "/" + d.agency);
					continue;
				}

				// Example: a stored version of 3 and a listed version of 4 queues the agency,
				// while a listed 3 or lower only logs.
				if (mVersions.get(d.agency) < d.version) {
					ret = true;
					LLog.w("QuickMuni", "DATABASE: " + d.agency + " needs update to version " + d.version + " from: " + d.url);
					sAgenciesNeedingUpdates.add(d);
				} else {
					LLog.i("QuickMuni", "DATABASE: " + d.agency + " is up-to-date with version " + d.version);
				}
			}
			
			// Nothing in the active region needs an update, so don't check again for a day.
			if (ret == false) {
				// 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, which fits in int before it
				// widens to long.
				long ONE_DAY = 24 * 60 * 60 * 1000;
				long next_time = ONE_DAY + System.currentTimeMillis();
				mPrefs.edit()
				.putBoolean("check_for_updates", false)
				.putLong("next_db_update", next_time)
				.commit();
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true if at least one upgrade succeeded; the |= keeps going after a failure, so each
	 * queued agency is attempted.
	 */
	public boolean upgradeAgencies(SwitchTask switch_task) {
		boolean did_something = false;
		// A check runs only if none has happened yet; an existing list is reused as is.
		if (sAgenciesNeedingUpdates == null) {
			areThereAnyUpdates();
		}
		if (!sAgenciesNeedingUpdates.isEmpty()) {
			for (AgencyItem d : sAgenciesNeedingUpdates) {
				LLog.w("QuickMuni", "DATABASE: " + d.agency + " updating NOW to version " + d.version + " from: " + d.url);
				did_something |= upgradeDatabase(d, switch_task);
			}
		}
		return did_something;
	}

	InputStream fetchUrl(String url) throws IOException {
		Request request = new Request.Builder()
		.url(url)
		.build();

		Response response = sOkHttpClient.newCall(request).execute();
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("OKHTTP: Unexpected code " + response);
		}

		// The caller owns the returned stream and must close it; writeStreamToFile closes it in
		// its outer finally.
		return response.body().byteStream();
	}

	// Unzips the downloaded database next to the agency's database as "new-<agency>.db".
	File writeStreamToFile(AgencyItem agency, InputStream in_f, SwitchTask switch_task) throws IOException {
		FileOutputStream new_f;

		int total_bytes = 0;
		String upgrade_name;
		try {
			InputStream in_g = new BufferedInputStream(in_f);

			GZIPInputStream in = new GZIPInputStream(in_g);

			upgrade_name = "new-" + agency.agency + ".db";

			try {
				File p = mCtx.getDatabasePath(agency.agency);
				// The new file goes in the directory of the agency's database path from
				// getDatabasePath, beside the live database rather than over it.
				new_f = new FileOutputStream(new File(p.getParent(), upgrade_name));
			} catch (FileNotFoundException e) {
				// The databases directory may not exist yet; creating a database makes it.
				mCtx.openOrCreateDatabase(upgrade_name, Context.MODE_PRIVATE, null).close();
				File p = mCtx.getDatabasePath(agency.agency);
				new_f = new FileOutputStream(new File(p.getParent(), upgrade_name));
			}

			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					new_f.write(buffer, 0, len);
					total_bytes += len;

					// Progress is a percentage of the manifest's bytes figure, counted on
					// decompressed output; for example, 4,000,000 of 8,000,000 bytes gives 50. It
					// is skipped when the size is 0 or no task is given.
					if (switch_task != null && agency.bytes > 0) {
						// 100L makes the multiplication long, so large byte counts do not overflow
						// int.
						switch_task.update(total_bytes * 100L / agency.bytes);
					}
				}
				new_f.flush();
				LLog.w("QuickMuni", "** hi downloaded " + total_bytes);
			} finally {
				new_f.close();
			}

		} finally {
			in_f.close();
		}

		// The path is rebuilt here because the stream written to is local to the try blocks.
		File p = mCtx.getDatabasePath(agency.agency);
		return new File(p.getParent(), upgrade_name);
	}

	boolean upgradeDatabase(AgencyItem agency, SwitchTask switch_task) {
		LLog.w("QuickMuni", "~~ upgradeDatabase Called: " + agency.agency);

		try {
			InputStream in_f = fetchUrl(agency.url);
			// A download, gunzip or write error returns false before the stored version changes.
			writeStreamToFile(agency, in_f, switch_task);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// An agency key missing from MainActivity's map returns false, even though the file was
		// already written.
		Agency agency_name_obj = MainActivity.sAllAgenciesByName.get(agency.agency);
		if (agency_name_obj == null) {
			Log.e("QuickMuni", "Bad agency: " + agency.agency);
			return false;
		}

		/* The new version is only recorded once the agency's database can be queried. */
		Uri agency_url = agency_name_obj.getUri(Constants.NEW_DATABASE_URI);
		Cursor cursor = mCtx.getContentResolver().query(agency_url, null, null, null, null);

		// A null cursor leaves the stored version unchanged, so the same agency is queued again on
		// the next check.
		if (cursor != null) {
			mPrefs.edit().putInt(agency_name_obj.getName(), agency.version).commit();
			cursor.close();
			return true;
		}

		return false;
	}
}
