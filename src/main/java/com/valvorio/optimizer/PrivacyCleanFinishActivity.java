/*
 * Runs the privacy clean for the keys the user picked, which are held in the shared list
 * PrivacyCleanerActivity.selectedItems, and then shows a finish screen with optional ads. onCreate
 * sets up the views and starts CleanTask. The task clears the clipboard on the main thread first.
 * In the background it then deletes rows for each chosen browser, call log or message category.
 * Between steps it publishes a percentage plus the statusMessage field, which updateProgress
 * shows. When the task ends, showFinishedState hides the progress views, reports the failed flag,
 * clears the shared selection and, if needed, prompts for another default SMS app.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

@SuppressLint("NewApi")
public class PrivacyCleanFinishActivity extends Activity {

	private ProgressBar progressBar;
	private TextView statusText;
	/**
	 * Stays null when the "ads" preference is off, so every lifecycle method checks for null
	 * before calling into it.
	 */
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.clean_privacy_finish);

		// Ads are on unless the user has switched the "ads" preference off, because the default
		// passed is true.
		if(OptimizerUtils.getBooleanPreference(this, "ads", true)){
			// ADS:

			adView = new AdView(this);
			adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			RelativeLayout mainLayout=(RelativeLayout) findViewById(R.id.clean_finish_layout);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			View shadowView = findViewById(R.id.shadow);
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_bottom);

			// These three rules place the ad between the shadow view and the bottom button bar, so
			// both views must already be in the inflated layout.
			params.addRule(RelativeLayout.BELOW, shadowView.getId());
			params.addRule(RelativeLayout.ABOVE, buttonsLayout.getId());
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			mainLayout.addView(adView, params);

			AdRequest adRequest = OptimizerUtils.buildAdRequest();

			adView.loadAd(adRequest);
		}

		// ADS END
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		statusText = (TextView) findViewById(R.id.textView1);
		statusText.setVisibility(View.VISIBLE);

		TextView titleText = (TextView) findViewById(R.id.titletext);

		OptimizerUtils.applyTypeface(titleText, this);

		OptimizerUtils.applyTypeface(statusText, this);

		(new CleanTask()).execute();
	}

	public void goBack(View v) {
		finish();
	}

	public void shareApp(View v) {
		String appUrl = "https://play.google.com/store/apps/details?id=com.valvorio.optimizer";
		String appName = getString(R.string.app_name);
		OptimizerUtils.shareApp(this, appUrl, appName);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// A failure inside the ad view's resume is swallowed so that it cannot stop the
			// activity from resuming.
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

	class CleanTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Written on the background thread just before each publishProgress call, so
		 * updateProgress shows the label of the step that is starting.
		 */
		String statusMessage = "";
		/**
		 * Set by any step whose delete throws. Later steps still run, and the flag is only read
		 * once the task has finished.
		 */
		boolean failed;

		@Override
		protected Void doInBackground(Void... params) {
			return runCleaning(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showFinishedState(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		/**
		 * Swaps the progress views for the result text and buttons, then runs the side effects
		 * that belong after cleaning. Any exception leaves the screen partly updated and is
		 * swallowed.
		 */
		protected void showFinishedState(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						statusText.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.GONE);
						Animation fadeOutcontent = AnimationUtils.loadAnimation(PrivacyCleanFinishActivity.this, R.anim.fade_out);
						progressBar.startAnimation(fadeOutcontent);

						TextView resultText = (TextView) findViewById(R.id.textView2);
						resultText.setVisibility(View.VISIBLE);

						OptimizerUtils.applyTypeface(statusText, PrivacyCleanFinishActivity.this);
						OptimizerUtils.applyTypeface(resultText, PrivacyCleanFinishActivity.this);

						Button shareButton = (Button) findViewById(R.id.share_btn);
						Button doneButton = (Button) findViewById(R.id.done_btn);

						OptimizerUtils.applyButtonTypeface(shareButton, PrivacyCleanFinishActivity.this);
						OptimizerUtils.applyButtonTypeface(doneButton, PrivacyCleanFinishActivity.this);

						// The concatenation binds to the else branch only, so a failed run shows
						// just the failed string, while a successful one shows "cleaning finished"
						// joined with spaces.
						resultText.setText(failed ? getString(R.string.failed) : getString(R.string.cleaning)
								+ " "
								+ getString(R.string.finished));
						Animation fadeIncontent = AnimationUtils.loadAnimation(PrivacyCleanFinishActivity.this, R.anim.fade_in);
						statusText.startAnimation(fadeIncontent);
						resultText.startAnimation(fadeIncontent);

						LinearLayout layoutBottom = (LinearLayout) findViewById(R.id.buttons_bottom);
						layoutBottom.setVisibility(View.VISIBLE);
						layoutBottom.startAnimation(fadeIncontent);

						// Emptying the shared selection after the run means the list screen starts
						// with nothing ticked.
						if(PrivacyCleanerActivity.selectedItems != null ){
							PrivacyCleanerActivity.selectedItems.clear();
						}

						// Vibration is opt-in, because the preference defaults to false.
						if (OptimizerUtils.getBooleanPreference(PrivacyCleanFinishActivity.this, "enable_vibration", false)) {
							OptimizerUtils.vibrate(100, PrivacyCleanFinishActivity.this);
						}

						// Check for SMS default app:
						// Telephony.Sms.getDefaultSmsPackage only exists from KitKat on, which is
						// the first release above JELLY_BEAN_MR2.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// Check if optimizer app is still the default sms app
							String smsPackage = Telephony.Sms.getDefaultSmsPackage(PrivacyCleanFinishActivity.this);
							if (smsPackage != null && smsPackage.contentEquals("com.valvorio.optimizer")) {
								OptimizerUtils.openSmsDefaultChooser(PrivacyCleanFinishActivity.this);
							}
						}

					} catch (Exception e) {
					}
				}

			});
		}

		@Override
		protected void onPreExecute() {
			// The clipboard is cleared here on the main thread, before the background work starts.
			// The matching step in runCleaning only shows its label. If selectedItems is null, the
			// exception is caught and nothing is cleared.
			try {
				if (PrivacyCleanerActivity.selectedItems.contains("clipboard")) {
					OptimizerUtils.clearClipboard(PrivacyCleanFinishActivity.this);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Each selected key runs one step: set the label, publish progress, delete through the
		 * content resolver, notify observers, then pause 1.2 s so the user can read the label. The
		 * steps run in a fixed order, whatever order the keys were selected in. A null selection
		 * skips everything and returns at once.
		 */
		protected Void runCleaning(Void... params) {

			int itemIndex = 1;

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {

				// Only when a selection list exists
				if (PrivacyCleanerActivity.selectedItems != null) {

					int selectedSize = PrivacyCleanerActivity.selectedItems
							.size();
					// Treating an empty selection as size 1 keeps the integer division 100 /
					// selectedSize from dividing by zero.
					if (selectedSize == 0) {
						selectedSize = 1;
					}

					// itemIndex starts at 1, so this first publish always reports 0.
					publishProgress((itemIndex - 1) * (100 / selectedSize));

					if (PrivacyCleanerActivity.selectedItems
							.contains("default_browser_bookmarks")) {

						statusMessage = getString(R.string.cleaning)
								+ " " 
								+ getString(R.string.browser)
								+ " "
								+ getString(R.string.bookmarks);
						// With three keys selected, 100 / 3 is 33, so the steps report 33, 66 and
						// 99, and itemIndex moves to the next step.
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						// Bookmarks and history share one provider URI; "bookmark = 1" removes
						// bookmarks and "bookmark != 1" removes the rest, so the two selections
						// together empty the table. A step that fails is noted and the next steps
						// still run.
						try {
							getContentResolver().delete(
									OptimizerSettings.browserBookmarksUri,
									"bookmark = 1", null);
							getContentResolver().notifyChange(
									OptimizerSettings.browserBookmarksUri,
									null);
						} catch (Exception e) {
							failed = true;
						}
						try {
							Thread.sleep(1200);
						} catch (Exception e) {

						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("default_browser_history")) {

						statusMessage = getString(R.string.cleaning)
								+ " " 
								+ getString(R.string.browser)
								+ " "
								+ getString(R.string.history);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						try {
							getContentResolver().delete(
									OptimizerSettings.browserBookmarksUri,
									"bookmark != 1", null);
							getContentResolver().notifyChange(
									OptimizerSettings.browserBookmarksUri,
									null);
						} catch (Exception e) {
							failed = true;
						}
						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("chrome_browser_bookmarks")) {

						statusMessage = getString(R.string.cleaning)
								+ " Chrome"
								+ " " 
								+ getString(R.string.browser)
								+ " "
								+ getString(R.string.bookmarks);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						Uri CHROME_BOOKMARKS_URI = OptimizerSettings.chromeBookmarksUri;

						try {
							getContentResolver().delete(CHROME_BOOKMARKS_URI,
									"bookmark = 1", null);
							getContentResolver().notifyChange(
									CHROME_BOOKMARKS_URI, null);
						} catch (Exception e) {
							failed = true;
						}

						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("chrome_browser_history")) {

						statusMessage = getString(R.string.cleaning)
								+ " Chrome"
								+ " "
								 + getString(R.string.browser)
								+ " "
								+ getString(R.string.history);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						Uri CHROME_BOOKMARKS_URI = OptimizerSettings.chromeBookmarksUri;

						try {
							getContentResolver().delete(CHROME_BOOKMARKS_URI,
									"bookmark != 1", null);
							getContentResolver().notifyChange(
									CHROME_BOOKMARKS_URI, null);
						} catch (Exception e) {
							failed = true;
						}

						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("callog")) {

						statusMessage = getString(R.string.cleaning)
								+ " "
								+ getString(R.string.callog);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						Uri CALLOG_URI = CallLog.Calls.CONTENT_URI;
						try {
							// A null selection and null arguments delete every call log row the
							// provider lets this app remove.
							getContentResolver().delete(CALLOG_URI, null, null);
							getContentResolver().notifyChange(CALLOG_URI, null);
						} catch (Exception e) {
							failed = true;
						}

						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("sms_mms")) {

						statusMessage = getString(R.string.cleaning)
								+ " "
								+ getString(R.string.sms)
								+ "/"
								+ getString(R.string.mms);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						// SMS rows go before MMS rows, each followed by its own change
						// notification. A failure in either delete skips the rest of this step.
						try {
							getContentResolver().delete(OptimizerSettings.smsUri, null,
									null);
							getContentResolver().notifyChange(OptimizerSettings.smsUri,
									null);

							getContentResolver().delete(OptimizerSettings.mmsUri, null,
									null);
							getContentResolver().notifyChange(OptimizerSettings.mmsUri,
									null);
						} catch (Exception e) {
							failed = true;
						}

						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					if (PrivacyCleanerActivity.selectedItems
							.contains("clipboard")) {

						statusMessage = getString(R.string.cleaning)
								+ " "
								+ getString(R.string.clipboard);
						publishProgress(((itemIndex) * (100 / selectedSize)));
						itemIndex++;

						// No delete happens here, because onPreExecute already cleared the
						// clipboard. This step only shows its label and pauses like the others.
						try {
							Thread.sleep(1200);
						} catch (Exception e) {
						}
					}

					try {
						// The 3 s pause keeps the last label on screen before the finish state
						// replaces it.
						Thread.sleep(3000);
					} catch (Exception e) {
					}

					statusMessage = "";
					// An empty message blanks the status text. itemIndex is now one past the last
					// step, so with three keys this passes 4 * 33 = 132.
					publishProgress(((itemIndex) * (100 / selectedSize)));
				}

			} catch (Exception e) {

			}
			return null;
		}

		/**
		 * Runs on the main thread for each publishProgress value. The secondary bar leads the
		 * primary by one eighth, using integer division: 33 gives 33 + 4 = 37.
		 */
		protected void updateProgress(Integer... progress) {

			try {

				progressBar.setProgress(progress[0]);
				progressBar.setSecondaryProgress(progress[0]
						+ (progress[0] / 8));
				statusText.setText(statusMessage);
			} catch (Exception e) {

			}
		}

	}

}
