/*
 * Lists the saved entries of one privacy category and lets the user open any entry's URL. The
 * category is named by PrivacyCleanerActivity.selectedCategory, and its entries come from that
 * class's static string lists. LoadItemsTask splits each stored "label|$|url" string on a
 * background thread and hands the parts to addItem, which appends them on the main thread. When
 * loading ends, showItems binds the list to ItemAdapter. A tap sets OptimizerSettings.refreshItems
 * and opens the URL. When the screen comes back, onStart sees the flag and reloads the list. Ads
 * and analytics are each controlled by a preference that defaults to on.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class ViewPrivacyActivity extends Activity {

	private ItemAdapter adapter;

	private ArrayList<PrivacyItem> items;

	// Reset to 0 by every LoadItemsTask before it loads.
	protected static double progress;

	// Replaced with an empty list on each onCreate.
	protected static ArrayList<String> selectedItems;
	private Button actionButton;

	private AdView adView;
	private ListView listView;

	private ArrayList<String> overlayMessages;
	// Read only in onStop, where the overlay service is started once, and only while
	// overlayMessages is still null.
	private boolean overlayRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_privacy_view_list);

		setupAds();
		// END ADS
		selectedItems = new ArrayList<String>();

		TextView titleText = (TextView) findViewById(R.id.titletext);

		OptimizerUtils.applyTypeface(titleText, this);

		// Load the privacy entries
		(new LoadItemsTask()).execute();

		try{
			// Obtain the shared Tracker instance.
			AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);

		}catch(Exception e){

		}
	}

	// The container holds a smart banner. If the ad fails to load, the container collapses to a
	// full-width strip one pixel high at the bottom of its parent. Any setup error leaves the
	// screen without an ad.
	private void setupAds() {
		if(OptimizerUtils.getBooleanPreference(this, "ads", true)){
			try{
				final RelativeLayout adPlace = (RelativeLayout) findViewById(R.id.placeforads);
				adView = new AdView(this);

				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
				adView.setAdSize(AdSize.SMART_BANNER);

				adView.setAdListener( new AdListener() {

					@Override
					public void onAdLoaded () {
						// Code to be executed when an ad finishes loading.
					}

					@Override
					public void onAdFailedToLoad (int errorCode) {
						// Code to be executed when an ad request fails.
						try {
							@SuppressWarnings("deprecation")
							RelativeLayout.LayoutParams stripParams = new RelativeLayout.LayoutParams(   RelativeLayout.LayoutParams.FILL_PARENT,
									1);

							stripParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

							adPlace.setLayoutParams(stripParams);

						}catch(Exception e){

						}
					}
				});

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(   RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.CENTER_HORIZONTAL);

				adPlace.addView(adView, params);

				AdRequest adRequest = OptimizerUtils.buildAdRequest();

				adView.loadAd(adRequest);
				// END ADS
			}catch(Exception e){

			}
		}
	}

	// Can be called from the background thread. The new item is appended on the main thread, so
	// the adapter's list only changes there.
	private void addItem(String key, String value) {

		try {
			final PrivacyItem item = new PrivacyItem();

			item.label = key;
			item.url = value;

			// These posts reach the main queue before the task's result does, so every item is in
			// the list by the time showItems runs.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						items.add(item);
					} catch (Exception e) {

					}
				}
			});
		} catch (Exception e) {
		}
	}

	class LoadItemsTask extends AsyncTask<Void, String, Void> {

		TextView statusText;
		ProgressBar progressBar;

		@Override
		protected Void doInBackground(Void... values) {
			return loadItems(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			showItems(result);
		}

		@Override
		protected void onPreExecute() {
			ViewPrivacyActivity.progress = 0;
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			statusText = (TextView) findViewById(R.id.textView1);

		}

		@Override
		protected void onProgressUpdate(String... values) {
			updateProgress(values);
		}

		protected void showItems(Void result) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						// If nothing was loaded, no adapter is set, and only the progress views
						// are hidden.
						if (items != null && !items.isEmpty()) {

							listView = (ListView) findViewById(R.id.app_check_list);

							adapter = new ItemAdapter(ViewPrivacyActivity.this,
									R.layout.app_privacy_view_row_list, items);

							listView.setCacheColorHint(Color.TRANSPARENT);
							listView.setAdapter(adapter);

							if (listView != null) {
								listView.scheduleLayoutAnimation();

								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {

										// The tag is the ViewHolder that ItemAdapter attached when
										// it inflated the row.
										ViewHolder holder = (ViewHolder) view
												.getTag();
										if (holder != null) {

											// refreshItems is raised before the intent starts, so
											// other code sees it even when no activity can handle
											// the URL and startActivity throws.
											OptimizerSettings.refreshItems = true;

											try {
												// The subtitle's tag carries the row's PrivacyItem.
												// If the URL is malformed, or no app can handle it,
												// the exception is swallowed.
												PrivacyItem pi = (PrivacyItem) holder.subtitleView
														.getTag();

												startActivity(new Intent(
														Intent.ACTION_VIEW, Uri
														.parse(pi.url)));

											} catch (Exception e) {
											}
										}
									}

								});
							}
						}

						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);

						}
						if (statusText != null) {
							statusText.setVisibility(View.GONE);
						}

					} catch (Exception e) {
					}
				}
			});

		}

		/**
		 * Each call starts a fresh list, so a reload replaces the old entries instead of adding to
		 * them. Each category check sits in its own try, so an error in one category does not stop
		 * the others from being checked.
		 */
		protected Void loadItems(Void... values) {
			items = new ArrayList<PrivacyItem>();

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try{
				// Only the category in selectedCategory is loaded. A null selectedCategory throws on each
				// check, so the list stays empty.
				if(PrivacyCleanerActivity.selectedCategory.contentEquals("default_browser_bookmarks")){

					for (String pair:PrivacyCleanerActivity.browserBookmarks){

						// Each stored entry is "label|$|url"; the limit -1 keeps an empty url as
						// the second part. An entry without the separator throws
						// ArrayIndexOutOfBounds, which ends the loop for that whole category and
						// drops every later entry in it.
						String[] parts = pair.split("\\|\\$\\|", -1);

						addItem(parts[0], parts[1]);
					}

				}
			}catch(Exception e){
			}

			try{
				if(PrivacyCleanerActivity.selectedCategory.contentEquals("default_browser_history")){

					for (String pair:PrivacyCleanerActivity.browserHistory){

						String[] parts = pair.split("\\|\\$\\|", -1);

						addItem(parts[0], parts[1]);
					}

				}
			}catch(Exception e){
			}

			try{
				if(PrivacyCleanerActivity.selectedCategory.contentEquals("chrome_browser_bookmarks")){

					for (String pair:PrivacyCleanerActivity.chromeBookmarks){

						String[] parts = pair.split("\\|\\$\\|", -1);

						addItem(parts[0], parts[1]);
					}

				}
			}catch(Exception e){
			}

			try{
				if(PrivacyCleanerActivity.selectedCategory.contentEquals("chrome_browser_history")){

					for (String pair:PrivacyCleanerActivity.chromeHistory){

						String[] parts = pair.split("\\|\\$\\|", -1);

						addItem(parts[0], parts[1]);
					}

				}
			}catch(Exception e){
			}

			return null;
		}

		protected void updateProgress(String... values) {

		}

	}

	// Uses the same slide transition as the back key, so both ways out look the same.
	public void goBack(View v) {
		finish();

		// Animation
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false leaves every menu item to default handling.
		return false;
	}

	// Holds one row: the label is shown as the title and the URL as the subtitle, and the URL is
	// the target opened on a tap.
	protected class PrivacyItem {
		String label;
		String url;
	}

	class ViewHolder {

		LinearLayout rowLayout;

		TextView titleView;
		TextView subtitleView;

		int position;

	}

	@Override
	protected void onStart() {
		super.onStart();

		if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
			GoogleAnalytics.getInstance(ViewPrivacyActivity.this).reportActivityStart(this);
		}
		try {
			// The flag is cleared before the reload starts, so one tap leads to exactly one reload
			// on the next start.
			if(OptimizerSettings.refreshItems){
				OptimizerSettings.refreshItems = false;

				if(actionButton != null){
					actionButton.setVisibility(View.GONE);
				}

				(new LoadItemsTask()).execute();

			}
		} catch (Exception e){}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		try {
			if(overlayRequested){
				// The list holds only "0" and is saved under "overlay_mess" before the service
				// starts, so the service can read it when it begins.
				if(overlayMessages==null){
					overlayRequested = false;
					overlayMessages = new ArrayList<String>();
					overlayMessages.add("0");

					OptimizerUtils.saveStringList(overlayMessages, this, "overlay_mess");
					startService(new Intent(this, OverlayWindowService.class));
				}
			}
		} catch (Exception e){}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (adView != null) {
				adView.resume();
			}
		} catch (Exception ge){}
	}

	@Override
	public void onPause() {
		try {
			if (adView != null) {
				adView.pause();
			}
		} catch (Exception ge){}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception ge){}
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	protected class ItemAdapter extends ArrayAdapter<PrivacyItem> {

		/**
		 * Holds the same list object the activity passed in, so positions match the list that was
		 * bound.
		 */
		private ArrayList<PrivacyItem> items;
		private ViewHolder holder;

		public ItemAdapter(Context context, int textViewResourceId,
				ArrayList<PrivacyItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			try {

				// A recycled row already carries its holder in its tag. A new row is inflated and
				// tagged with a new holder.
				if (convertView != null) {

					holder = (ViewHolder) convertView.getTag();

				}

				else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.app_privacy_view_row_list,parent, false);

					holder = new ViewHolder();

					holder.titleView = (TextView) v.findViewById(R.id.textView1);
					holder.subtitleView = (TextView) v.findViewById(R.id.textView2);

					holder.rowLayout = (LinearLayout) v.findViewById(R.id.app_row);
					v.setTag(holder);

				}

				PrivacyItem item = items.get(position);
				if (item != null) {

					holder.position = position;

					holder.titleView.setText(item.label);
					holder.subtitleView.setText(item.url);

					// Tagging the subtitle with the item lets the click listener get the URL back
					// from the row view alone.
					holder.subtitleView.setTag(item);

				}
			} catch (Exception e) {
			}
			return v;
		}

	}

}
