/*
 * Builds one route's row of arrival predictions, inflated from prediction_row. For each direction
 * in the map, it makes a label and a group of up to three prediction views. Each group is routed
 * to the inbound or outbound column by the agency's Column for that direction. Each column's
 * buckets are then sorted by earliest arrival before being added. The route icon and both column
 * layouts are kept for callers to reach after construction.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/* Represents one route's predictions, split into an inbound and an outbound column. */
class PredictedRowView extends RelativeLayout {
	private final Context mCtx;

	private final StopCard.CardType mCardType;
	final String mRoute;
	final HashMap<String, LinkedHashMap<String, Db.LongPrediction>> mDirectionMap;
	Agency mAgency;
	private TextView mRouteIcon = null;
	/**
	 * Set false once the preferences report enough arrivals seen, which drops the " in:" suffix
	 * from direction labels.
	 */
	boolean useSuffix = true;

	/**
	 * Shared by all rows and computed once, from the first row's context.
	 */
	static LinearLayout.LayoutParams sMargins = null;

	/* No good place to attach these, because they span views, so grab them here. */
	private LinearLayout mInbound, mOutbound;

	public PredictedRowView(Context ctx, StopCard.CardType cardType, Agency agency,
			HashMap<String, LinkedHashMap<String, Db.LongPrediction>> directionMap, String route) {
		super(ctx);
		mCtx = ctx;
		mCardType = cardType;
		mDirectionMap = directionMap;
		mRoute = route;
		mAgency = agency;

		if (sMargins == null) sMargins = calculateMargins();

		// Only a MainActivity context carries the preferences manager; any other context keeps the
		// suffix.
		if (mCtx instanceof MainActivity) {
			MainActivity activity = (MainActivity) mCtx;
			if (activity.mPrefsManager.isUserIsSmarterThanRetoMeier()) {
				useSuffix = false;
			}
		}

		setupView();
	}

	TextView getRouteIcon() {
		return mRouteIcon;
	}

	LinearLayout getInboundView() {
		return mInbound;
	}

	LinearLayout getOutboundView() {
		return mOutbound;
	}

	LinearLayout.LayoutParams calculateMargins() {
		LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				3, mCtx.getResources().getDisplayMetrics());
		// The top margin is minus 3sp and the bottom margin plus 3sp, in pixels, which shifts each
		// prediction up by that amount.
		margins.setMargins(0, -1 * pad, 0, pad);
		return margins;
	}

	void setupView() {
		// A null map leaves the row empty, with no icon and null inbound and outbound layouts.
		if (mDirectionMap != null) {
			inflate(mCtx, R.layout.prediction_row, this);

			mRouteIcon = (TextView) findViewById(R.id.routeRowIcon);
			MainActivity.buildRouteIcon(mAgency, mRouteIcon, mRoute, MainActivity.ICON_LARGE, true);

			ArrayList<PredictionBucket> inbound = new ArrayList<PredictionBucket>();
			ArrayList<PredictionBucket> outbound = new ArrayList<PredictionBucket>();
			ArrayList<PredictionBucket> currentList;
			LinearLayout predictionGroup;

			for (String direction : mDirectionMap.keySet()) {

				Column col = mAgency.getDirectionColumn(direction, mRoute);

				TextView v = (TextView) inflate(mCtx, R.layout.direction_text, null);
				predictionGroup = new LinearLayout(mCtx);

				// Tablets show the full direction, while phones use the agency's trimmed form.
				String dir_text = MainActivity.sIsTablet ? direction
						: mAgency.trimDirection(direction);

				if (useSuffix) {
					dir_text += " in:";
				}
				v.setText(dir_text);

				// Any column other than RIGHT, including null, goes to the inbound list.
				if (col == Column.RIGHT) {
					v.setGravity(Gravity.RIGHT);
					predictionGroup.setGravity(Gravity.RIGHT);
					currentList = outbound;
				} else {
					v.setGravity(Gravity.LEFT);
					predictionGroup.setGravity(Gravity.LEFT);
					currentList = inbound;
				}

				PredictionBucket bucket = new PredictionBucket();
				bucket.directionText = v;
				bucket.predictions = predictionGroup;

				ArrayList<Db.LongPrediction> sorted_predictions = new ArrayList<Db.LongPrediction>();
				sorted_predictions.addAll(mDirectionMap.get(direction).values());
				Collections.sort(sorted_predictions);

				// Show at most three predictions; the earliest one orders the buckets.
				int i = 0;
				for (Db.LongPrediction p : sorted_predictions) {
					OnePredictionView item = (OnePredictionView) inflate(mCtx, R.layout.brief_prediction, null);

					item.setTextMode(2);
					item.setExpectedArrival(p);
					predictionGroup.addView(item, sMargins);

					if (p.isDeparture) {
						// Each departure shown posts its own event for this card type, so one row
						// can post several.
						OttoBus.get().post(new AsteriskEvent(mCardType));
					}

					i++;
					if (i == 1) {
						bucket.arrival = p.time;
					}
					// i reaches 1, 2 and 3 over the first three items, and the break at 3 ends the
					// loop; with fewer predictions the loop ends on its own.
					if (i > 2) break;
				}

				// i now indexes the last view added, for example 2 for three predictions, and that
				// view is switched to text mode 1.
				i--;

				OnePredictionView item_last = (OnePredictionView) predictionGroup.getChildAt(i);
				item_last.setTextMode(1);

				currentList.add(bucket);
			}

			// Buckets are ordered by first arrival time, so the direction with the soonest vehicle
			// heads its column.
			Collections.sort(inbound);
			Collections.sort(outbound);

			LinearLayout g = (LinearLayout) findViewById(R.id.layoutInbound);
			mInbound = g;
			for (PredictionBucket b : inbound) {
				g.addView(b.directionText);
				g.addView(b.predictions);
			}
			g = (LinearLayout) findViewById(R.id.layoutOutbound);
			mOutbound = g;
			for (PredictionBucket b : outbound) {
				g.addView(b.directionText);
				g.addView(b.predictions);
			}
		}
	}
}
