/*
 * Runs a memory boost screen that counts the shown megabyte figure down from
 * AppMemListActivity.totalMemory to zero while a CleanMemoryTask kills the processes in
 * AppMemListActivity.selectedPids. The countdown thread and the task run independently, so the
 * result screen may open before or after the kills finish. When the count ends it saves a
 * timestamp preference, finishes and opens OKBoostedActivity with the extra ops set to 1. The
 * progress field is written only on the UI thread by posted runnables and read by the countdown
 * loop.
 */
package com.valvorio.optimizer.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorio.optimizer.AppMemListActivity;
import com.valvorio.optimizer.R;
import com.valvorio.optimizer.animations.GifImageView;
import com.valvorio.optimizer.animations.RippleBackground;
import com.valvorio.optimizer.OptimizerUtils;

@SuppressLint("NewApi")
public class BoostMemoryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boost_memory);
		rootLayout = (RelativeLayout) findViewById(R.id.layout01);
		// A usage of 70 percent or more swaps in another animated background before it is started
		// below.
		if (OptimizerUtils.getRamUsedPercent(this) >= 70) {
			rootLayout.setBackgroundResource(R.drawable.color_anim_4);
		}
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
		try {
			// The 500 ms delay matches the countdown thread's first sleep, so the rocket and
			// ripples appear as the count starts.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Show center animation
					rocketView = (GifImageView) findViewById(R.id.gifImageView);
					rocketView.setGifImageResource(R.drawable.rocket);
					rocketView.setAnimation(fadeInAnim);
					rippleView = (RippleBackground) findViewById(R.id.ripple);
					rippleView.setVisibility(View.VISIBLE);
					rippleView.setAnimation(fadeInAnim);
					rippleView.startRipples();
				}
			}, 500);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout01);
			// If the background is not an AnimationDrawable the cast throws, and the outer catch
			// skips everything after it, including the countdown thread and the kill task.
			AnimationDrawable animDrawable = (AnimationDrawable) layout
					.getBackground();
			animDrawable.setEnterFadeDuration(1500);
			animDrawable.setExitFadeDuration(2000);
			animDrawable.setOneShot(true);
			animDrawable.start();
			valueText = (TextView) findViewById(R.id.textView1);
			unitText = (TextView) findViewById(R.id.textView2);
			valueText.setText("" + (int) Math.round(AppMemListActivity.totalMemory));
			unitText.setText("MB");
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Exception ee) {
					}
					// The loop can read progress before the posted increments have run, so more
					// than 100 updates may be posted and progress can pass 100. With totalMemory
					// 800, progress 25 gives round(800 - 200) = 600, while progress 101 gives -8,
					// which the check below skips.
					while (progress < 100) {
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						} finally {
							// Posting from finally means an interrupted sleep still advances the
							// count.
							BoostMemoryActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									try {
										progress++;
										int remaining = (int) Math
												.round(AppMemListActivity.totalMemory
														- AppMemListActivity.totalMemory * progress
														/ 100.0);
										if (remaining > -1) {
											valueText.setText("" + remaining);
										}
									} catch (Exception e) {
									}
								}
							});
						}
					}

					// The boost time is saved before the finishing check, so it is recorded even
					// when the user already left.
					OptimizerUtils.putStringPreference(BoostMemoryActivity.this,
							"boosted_memory",
							String.valueOf(System.currentTimeMillis()));
					// A user who left during the countdown is not taken to the result.
					if (BoostMemoryActivity.this.isFinishing()) {
						return;
					}
					// Finishing first lets overridePendingTransition apply its fades to this exit.
					BoostMemoryActivity.this.finish();
					BoostMemoryActivity.this.overridePendingTransition(R.anim.fade_in_2,
							R.anim.fade_out_3);
					Intent intent = new Intent(BoostMemoryActivity.this,
							OKBoostedActivity.class);
					intent.putExtra("ops", 1);
					BoostMemoryActivity.this.startActivity(intent);
				}
			}).start();
			new CleanMemoryTask().execute();
		} catch (Exception e) {
		}
	}

	@SuppressLint("UseSparseArrays")
	class CleanMemoryTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return killBackgroundApps(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			clearAppList(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onProgressStep(values);
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * For each pid key it sends SIGKILL, then asks ActivityManager to kill the background
		 * processes of the package mapped to that pid. A failure on one entry is caught so the
		 * rest still run.
		 */
		protected Void killBackgroundApps(Void... arg0) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				ActivityManager activityManager = (ActivityManager) BoostMemoryActivity.this
						.getSystemService(Activity.ACTIVITY_SERVICE);
				if (AppMemListActivity.selectedPids != null) {
					// Kill each selected process, then ask the system to stop its package
					for (int pid : AppMemListActivity.selectedPids.keySet()) {
						try {
							android.os.Process.sendSignal(pid,
									android.os.Process.SIGNAL_KILL);
							activityManager
									.killBackgroundProcesses(AppMemListActivity.selectedPids
											.get(pid));
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		protected void onProgressStep(Integer... values) {
		}

		/**
		 * onPostExecute already runs on the UI thread; emptying selectedPids means a later boost
		 * starts with no selection.
		 */
		protected void clearAppList(Void result) {
			BoostMemoryActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (AppMemListActivity.selectedPids != null) {
							AppMemListActivity.selectedPids.clear();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	public void goBack(View view) {
		this.finish();
	}

	public void shareApp(View view) {
		OptimizerUtils
				.shareApp(
						this,
						"https://play.google.com/store/apps/details?id=com.valvorio.optimizer",
						BoostMemoryActivity.this.getString(R.string.app_name));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}

	private TextView valueText;
	private TextView unitText;
	private GifImageView rocketView;
	private RippleBackground rippleView;
	private int progress = 0;
	private RelativeLayout rootLayout;
	private Animation fadeOutAnim;
	private Animation fadeInAnim;
	private Animation slideInAnim;
}
