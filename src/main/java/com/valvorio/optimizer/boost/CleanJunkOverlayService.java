/*
 * Shows a full-screen overlay above other apps whose junk size, taken from
 * OptimizeActivity.selectedSize, counts down to zero in MB or GB through progressTicker posted on
 * handler. On Android M and later, when a "clean_internal_cache" list is saved, it also records a
 * timestamp and opens the system internal storage settings while the count runs slower. At 100
 * ticks it broadcasts a finished action, shows a check mark, and 3.5 seconds later broadcasts a
 * stop action and stops itself. The back icons end it early, and onDestroy removes the view, the
 * receiver and any pending tick.
 */
package com.valvorio.optimizer.boost;

import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorio.optimizer.OptimizeActivity;
import com.valvorio.optimizer.R;
import com.valvorio.optimizer.animations.RippleBackground;
import com.valvorio.optimizer.animations.FadeAnimBuilder;
import com.valvorio.optimizer.animations.PulseAnimBuilder;
import com.valvorio.optimizer.OptimizerUtils;

import java.io.File;
import java.util.ArrayList;

public class CleanJunkOverlayService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("valvorio.CLENJUNKOVERLAY");
		overlayReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		this.registerReceiver(overlayReceiver, filter);
		try {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			// Inflated without a parent because the window manager attaches it at addView.
			overlayView = ((LayoutInflater) getBaseContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.clean_junk_overlay, null);

			((ImageView) overlayView.findViewById(R.id.icon_back))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CleanJunkOverlayService.this.dismiss();
						}
					});

			((RelativeLayout) overlayView.findViewById(R.id.menubaricon))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CleanJunkOverlayService.this.dismiss();
						}
					});

			// Full-screen overlay above other windows that does not take focus
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.FILL_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			wm.addView(overlayView, params);

			progressBar = (ProgressBar) overlayView
					.findViewById(R.id.progressBar1);
			iconView = (ImageView) overlayView.findViewById(R.id.imageView1);
			rippleView = (RippleBackground) overlayView
					.findViewById(R.id.ripple);
			valueText = (TextView) overlayView.findViewById(R.id.textView1);
			unitText = (TextView) overlayView.findViewById(R.id.textView2);
			iconView.setVisibility(View.VISIBLE);
			iconView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in));
			// progress is still 0 here, so remaining is the whole size in MB; above 1023 MB it is
			// shown in GB with two decimals, so 1536 MB gives round(1.5 * 100) / 100 = 1.5 GB.
			int remaining = Math.round(OptimizeActivity.selectedSize / 1024
					- OptimizeActivity.selectedSize / 1024 * progress / 100);
			if (remaining > -1) {
				valueText.setText("" + remaining);
			}
			if (OptimizeActivity.selectedSize / 1024 > 1023) {
				valueText.setText(""
						+ (((double) Math.round(remaining / 1024f * 100) / 100)));
				unitText.setText("GB");
			} else {
				unitText.setText("MB");
			}
			handler = new Handler();
			// The timestamp list goes under "asked_for_accessibility", and the settings screen
			// needs FLAG_ACTIVITY_NEW_TASK because a service has no task of its own. The 70 ms
			// interval is static, so it also holds for later instances in the same process.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (OptimizerUtils.loadStringList(this, "clean_internal_cache") != null) {
					try {
						ArrayList<String> askedTime = new ArrayList<String>();
						askedTime.add(String.valueOf(System.currentTimeMillis()));
						OptimizerUtils.saveStringList(askedTime, this,
								"asked_for_accessibility");
						Intent intent = new Intent(
								Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						pollIntervalMs = 70;
					} catch (Exception e) {
					}
				}
			}

			// The first tick comes 2 seconds after creation; 100 ticks at 40 ms end the count
			// about 6 seconds in, or about 9 seconds at 70 ms.
			handler.postDelayed(progressTicker, 2000);

			rippleView = (RippleBackground) overlayView
					.findViewById(R.id.ripple);
			rippleView.setVisibility(View.VISIBLE);
			rippleView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in));
			rippleView.startRipples();

			// The icon pulses to 1.07 times its size over 800 ms, reversing without end until the
			// ticker cancels it at 100.
			pulseAnimator = PulseAnimBuilder.create()
					.setScale(1.07F)
					.setDuration(800)
					.setRepeatMode(ObjectAnimator.REVERSE)
					.setRepeatCount(ObjectAnimator.INFINITE)
					.setView(iconView)
					.start();
		} catch (Exception e) {
			// Without the overlay or its ticker nothing would ever finish the service.
			stopSelf();
		}
	}

	/**
	 * Each run advances progress by one and shows the remaining share of the size, so 2048 MB at
	 * progress 50 leaves 1024, which is above 1023 and shows as 1.0 GB. An exception ends the run
	 * without reposting, which stops the countdown.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			try {
				progress++;
				int remaining = Math.round(OptimizeActivity.selectedSize / 1024
						- (OptimizeActivity.selectedSize / 1024 * progress / 100));
				if (remaining > 1023) {
					valueText.setText(""
							+ (((double) Math.round(remaining / 1024f * 100) / 100)));
					unitText.setText("GB");
				} else {
					valueText.setText("" + remaining);
					unitText.setText("MB");
				}
				// Reposting only below 100 makes the finish block run once, at progress 100.
				if (progress < 100) {
					handler.postDelayed(this, pollIntervalMs);
				} else if (progress == 100) {
					if (pulseAnimator != null) {
						pulseAnimator.cancel();
					}
					broadcastFinished();
					valueText.setVisibility(View.INVISIBLE);
					valueText.setAnimation(AnimationUtils.loadAnimation(
							CleanJunkOverlayService.this, R.anim.fade_out_2));
					unitText.setVisibility(View.INVISIBLE);
					unitText.setAnimation(AnimationUtils.loadAnimation(
							CleanJunkOverlayService.this, R.anim.fade_out_2));
					iconView.setBackgroundResource(R.drawable.checked_2);
					FadeAnimBuilder.create().setView(iconView).setDuration(500).setStartDelay(0).start();
					// The 3.5 second delay keeps the check mark's fade visible before the overlay
					// goes; removing callbacks drops any tick still pending.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.removeCallbacks(progressTicker);
							stopOverlay();
						}
					}, 3500);
					try {
						new File(CleanJunkOverlayService.this.getDir("store",
								0), "clean_junk_overlay").delete();
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Waits one second, hides the view and requests a stop, then deletes three marker files in the
	 * private "store" directory; stopSelf only requests the stop, so the deletions still run
	 * before onDestroy removes the view.
	 */
	private void dismiss() {
		try {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (overlayView != null) {
						overlayView.setVisibility(View.GONE);
					}
					stopSelf();
					try {
						new File(getDir("store", 0),
								"asked_for_accessibility").delete();
					} catch (Exception ecc) {
					}
					try {
						new File(getDir("store", 0),
								"clean_internal_cache").delete();
					} catch (Exception ecc) {
					}
					try {
						new File(getDir("store", 0),
								"internal_storage_click").delete();
					} catch (Exception ecc) {
					}
				}
			}, 1000);

		} catch (Exception e) {
		}
	}

	/**
	 * Sends the stop action only to this app's package, hides the overlay and requests a stop. If
	 * any step up to stopSelf throws, the method returns before the marker files are deleted.
	 */
	private void stopOverlay() {
		try {
			Intent stopIntent = new Intent("valvorio.OPTIMIZE_STOP");
			stopIntent.setPackage("com.valvorio.optimizer");
			sendBroadcast(stopIntent);
			if (overlayView != null) {
				overlayView.setVisibility(View.GONE);
			}
			overlayView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_out_2));
			stopSelf();
		} catch (Exception e) {
			return;
		}
		try {
			new File(getDir("store", 0), "asked_for_accessibility").delete();
		} catch (Exception ecc) {
		}
		try {
			new File(getDir("store", 0), "clean_internal_cache").delete();
		} catch (Exception ecc) {
		}
		try {
			new File(getDir("store", 0), "internal_storage_click").delete();
		} catch (Exception ecc) {
		}
	}

	/**
	 * The finished action is also limited to this app's package; a send failure is ignored.
	 */
	private void broadcastFinished() {
		try {
			Intent finishedIntent = new Intent("valvorio.CLEAN_JUNK_FINISHED");
			finishedIntent.setPackage("com.valvorio.optimizer");
			sendBroadcast(finishedIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * The service is only started, never bound, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The view is hidden and taken off the window manager; if it was never added, removeView
		// throws and the catch skips it.
		if (overlayView != null) {
			overlayView.setVisibility(View.GONE);
			try {
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
			} catch (Exception e) {
			}
		}
		try {
			if (overlayReceiver != null) {
				unregisterReceiver(overlayReceiver);
			}
		} catch (Exception e) {
		}
		// Removing the ticker keeps a pending tick from touching the views of a destroyed service.
		try {
			if (handler != null) {
				handler.removeCallbacks(progressTicker);
			}
		} catch (Exception e) {
		}
		// Only these two marker files are deleted here; "asked_for_accessibility" and
		// "clean_internal_cache" are left to dismiss and stopOverlay.
		try {
			new File(CleanJunkOverlayService.this
					.getDir("store", 0), "clean_junk_overlay").delete();
		} catch (Exception ecc) {
		}
		try {
			new File(getDir("store", 0), "internal_storage_click").delete();
		} catch (Exception ecc) {
		}
		super.onDestroy();
	}

	private ObjectAnimator pulseAnimator;
	private RippleBackground rippleView;
	private ProgressBar progressBar;
	private View overlayView;
	private TextView valueText;
	private TextView unitText;
	private ImageView iconView;
	private BroadcastReceiver overlayReceiver;
	private int progress = 0;
	private Handler handler;
	/**
	 * Starts at 40 ms between ticks and is raised to 70 ms in onCreate when the settings screen is
	 * opened.
	 */
	private static int pollIntervalMs = 40;
}
