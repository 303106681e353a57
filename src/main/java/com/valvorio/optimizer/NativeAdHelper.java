/*
 * Fetches a remote pipe-separated configuration, applies it to fields and preferences, and then
 * picks one promoted app to offer through a gift button on the host activity. fetchParams starts
 * ParamsFetchTask, which downloads the text in the background and parses it on the UI thread. Only
 * when that succeeds and the show flag stays on does it launch ImageLoadTask. ImageLoadTask reads
 * the outer fields the config step wrote (mode, single-ad text, package filter, rating threshold),
 * loads a 100x100 icon off the main thread, and then wires the button to a promo dialog.
 */
package com.valvorio.optimizer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.valvorio.optimizer.animations.FadeAnimBuilder;
import com.valvorio.optimizer.animations.PulseAnimBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class NativeAdHelper {

	/**
	 * Holder for one candidate app; every field is a string, so rating is parsed only when items
	 * are compared or checked against minRatio.
	 */
	protected class AdItem {
		protected String title, subtitle, iconUrl, clickUrl, extra, rating, packageName;
	}

	private static Comparator<AdItem> adComparator = new Comparator<AdItem>() {

		@Override
		public int compare(AdItem ai1, AdItem ai2) {
			return compareByRating(ai1, ai2);
		}

		// Orders by rating, highest first, with 0.0 passed as the parse fallback: ratings "4.5"
		// and "3.0" give Float.compare(3.0, 4.5) = -1, so the 4.5 item sorts first.
		public int compareByRating(AdItem ai1, AdItem ai2) {
			try {
				float rating2 = OptimizerUtils.parseFloatOrDefault(ai2.rating, 0.0f);
				float rating1 = OptimizerUtils.parseFloatOrDefault(ai1.rating, 0.0f);
				int result = Float.compare(rating2, rating1);
				if (result == 0) {
					return 0;
				} else {
					return result;
				}
			} catch (Exception ex) {
				return -1;
			}
		}
	};
	private Activity activity;
	/**
	 * Candidate list that ImageLoadTask sorts in place and scans in mode 1; if it is null, both
	 * selection passes throw into their catch blocks and nothing is chosen.
	 */
	private ArrayList<AdItem> adItems;

	private int maxItems = 5;
	private int displayCount = 3;
	private boolean showWall = true;
	private boolean showEnabled = true;
	/**
	 * 0 shows the single ad held in imageUrl, title, subtitle and clickUrl; 1 picks from adItems.
	 * Set from params[1], with 1 as the fallback.
	 */
	private int adMode = 1;
	private String imageUrl, title, subtitle, clickUrl, packageFilter;
	private ArrayList<String> skipPackages;
	/**
	 * Lowest rating for which the mode-1 button gets a click listener; params[13] can overwrite
	 * it.
	 */
	private float minRatio = 0.64f;
	private ObjectAnimator pulseAnimator;

	NativeAdHelper(Activity act) {
		this.activity = act;
	}

	/**
	 * Must run before anything relies on the config fields, since ImageLoadTask is only started at
	 * the end of this task's onPostExecute.
	 */
	protected void fetchParams() {
		new ParamsFetchTask().execute();
	}

	// Returns true when the package is not installed
	protected static boolean isPackageNotInstalled(String packagename, Activity act) {
		PackageManager pm = act.getPackageManager();
		try {
			@SuppressWarnings("unused")
			PackageInfo info = pm.getPackageInfo(packagename,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
		return false;
	}

	/**
	 * These fields shadow the outer title, subtitle and clickUrl, so the outer values must be read
	 * through NativeAdHelper.this, and the click listeners below see this task's copies.
	 */
	class ImageLoadTask extends AsyncTask<Void, String, Void> {
		Drawable icon;
		String title = null, subtitle = null, clickUrl = null,
				packageName = null, rating = null, extra = null;

		@Override
		protected Void doInBackground(Void... params) {
			// The finally copies the text fields even when the icon download or decode fails, so
			// the ad can still show with a null icon.
			if (adMode == 0) {
				try {
					URL imgURL = new URL(imageUrl);
					InputStream instr = imgURL.openConnection()
							.getInputStream();
					Bitmap bmp = Bitmap.createScaledBitmap(
							BitmapFactory.decodeStream(instr), 100, 100, false);
					icon = new BitmapDrawable(activity.getResources(), bmp);
				} catch (Exception e) {
					icon = null;
				} finally {
					this.title = NativeAdHelper.this.title;
					this.subtitle = NativeAdHelper.this.subtitle;
					this.clickUrl = NativeAdHelper.this.clickUrl;
				}
			}

			if (adMode == 1) {
				try {
					// Builds the comma-separated whitelist once; it stays null when no filter was
					// configured, and the packageFilter check below keeps contains from running on
					// null.
					ArrayList<String> filterlist = packageFilter == null ? null
							: new ArrayList<String>(
									Arrays.asList(packageFilter.split(",")));
					Collections.sort(adItems, adComparator);
					for (AdItem adItem : adItems) {
						// First pass: the highest-rated item that is both not installed and on the
						// whitelist.
						if (packageFilter != null
								&& isPackageNotInstalled(adItem.packageName, activity)
								&& filterlist.contains(adItem.packageName)) {
							try {
								URL imgURL = new URL(adItem.iconUrl);
								InputStream instr = imgURL
										.openConnection().getInputStream();
								Bitmap bmp = Bitmap.createScaledBitmap(
										BitmapFactory.decodeStream(instr), 100,
										100, false);
								icon = new BitmapDrawable(activity
										.getResources(), bmp);
							} catch (Exception e) {
								icon = null;
							} finally {
								this.title = adItem.title;
								this.subtitle = adItem.subtitle;
								this.clickUrl = adItem.clickUrl;
								try {
									this.packageName = adItem.packageName;
									this.rating = adItem.rating;
									this.extra = adItem.extra;
								} catch (Exception ex) {
								}
							}
							// Stops at the first match even if its icon failed, because the
							// finally has already copied its text.
							break;
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						// All three fields are still null only if the first pass chose nothing (or
						// threw), so the second pass drops the whitelist and takes the
						// highest-rated item that is not installed.
						if (this.title == null && this.subtitle == null
								&& this.clickUrl == null) {
							Collections.sort(adItems, adComparator);
							for (AdItem adItem : adItems) {
								if (isPackageNotInstalled(adItem.packageName, activity)) {
									try {
										URL imgURL = new URL(adItem.iconUrl);
										InputStream instr = imgURL
												.openConnection().getInputStream();
										Bitmap bmp = Bitmap.createScaledBitmap(
												BitmapFactory.decodeStream(instr),
												100, 100, false);
										icon = new BitmapDrawable(activity
												.getResources(), bmp);
									} catch (Exception e) {
										icon = null;
									} finally {
										this.title = adItem.title;
										this.subtitle = adItem.subtitle;
										this.clickUrl = adItem.clickUrl;
										try {
											this.packageName = adItem.packageName;
											this.rating = adItem.rating;
											this.extra = adItem.extra;
										} catch (Exception ex) {
										}
									}
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A missing title, subtitle or click URL means no ad was chosen, and the button
				// stays untouched.
				if (this.title != null && this.subtitle != null
						&& this.clickUrl != null) {
					if (adMode == 1) {
						final ImageButton giftbutton = (ImageButton) activity
								.findViewById(R.id.gift_box);
						giftbutton.setVisibility(View.VISIBLE);
						// The button is made visible regardless, but only gets a listener at or
						// above minRatio, with 0.1 as the parse fallback: rating "0.5" against
						// 0.64 leaves it with no listener set here.
						if (Float.compare(OptimizerUtils.parseFloatOrDefault(
								this.rating, 0.1f), minRatio) >= 0) {
							giftbutton
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											OptimizerUtils.showPromoDialog(
													activity,
													icon,
													title,
													subtitle,
													clickUrl,
													NativeAdHelper.this,
													packageName,
													rating,
													extra);
										}
									});
						}
					}

					// Mode 0 shows the button only when the package taken from the click URL is
					// not yet installed.
					if (adMode == 0
							&& !OptimizerUtils.isPackageInstalled(
									OptimizerUtils.extractPackageFromUrl(clickUrl), activity)) {
						final ImageButton giftbutton = (ImageButton) activity
								.findViewById(R.id.gift_box);
						giftbutton.setVisibility(View.VISIBLE);
						giftbutton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OptimizerUtils.showDownloadPromoDialog(activity, icon, title,
										subtitle, clickUrl,
										NativeAdHelper.this, packageName,
										rating, extra);
								// Clicking stops any pulse still running so the button stops
								// scaling.
								try {
									if (pulseAnimator != null) {
										pulseAnimator.cancel();
									}
								} catch (Exception ex) {
								}
							}
						});
						// And add animation
						try {
							// Two repeats of a 500 ms scale to 1.25, then the fade below starts
							// 2000 ms after setup.
							pulseAnimator = PulseAnimBuilder.create().setScale(1.25f)
									.setDuration(500).setRepeatCount(2).setRepeatDelay(15)
									.setView(giftbutton).start();
						} catch (Exception ex) {
						}
						// Start the fade animation after 2s
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									FadeAnimBuilder.create().setDuration(2000).setStartDelay(0)
											.setView(giftbutton).start();
								} catch (Exception ex) {
								}
							}
						}, 2000);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Background step downloads the config; UI step copies fields by position, each group in its
	 * own try so a short or malformed response only skips the groups that fail.
	 */
	class ParamsFetchTask extends AsyncTask<Void, String, Void> {
		String[] params;
		boolean hasNetwork;
		// set to -1 when fetching the params fails
		int status = 3;
		/**
		 * Lines are concatenated with no separator before splitting, so the config has to be
		 * pipe-separated rather than line-based.
		 */
		String rawResponse = "";

		@Override
		protected Void doInBackground(Void... params) {
			hasNetwork = OptimizerUtils.hasNetworkConnection(activity);
			if (!hasNetwork)
				return null;
			try {
				URL url = new URL(OptimizerUtils.getStringPreference(activity, "promo_config_url",
						"https://config.example/optimizer/appnext/params2.txt"));
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// Only the connect is time-limited; reading the body has no timeout set here.
				connection.setConnectTimeout(3000);
				connection.setRequestMethod("GET");
				connection.connect();
				InputStream is = connection.getInputStream();
				StringBuilder sb = new StringBuilder();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				try {
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} catch (Exception e) {
					status = -1;
				}

				try {
					rawResponse = sb.toString();
					// For example "true|1|E" splits into ["true", "1", "E"], leaving params[3]
					// onward out of range, so those reads throw and their groups are skipped.
					this.params = rawResponse.split("\\|");
				} catch (Exception e) {
					status = -1;
				}
			} catch (Exception ex) {
				status = -1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			// On no network or a failed fetch this returns before the finally below, so
			// ImageLoadTask never starts.
			if (!hasNetwork || status == -1)
				return;
			try {
				try {
					// Any value other than exactly "false" keeps showing on.
					if (params[0].contentEquals("false")) {
						showEnabled = false;
					} else {
						showEnabled = true;
					}

				} catch (Exception ex) {
				}
				try {

					adMode = OptimizerUtils.parseIntOrDefault(
							params[1], 1);
					// "E" in params[2] keeps the earlier single-ad fields; otherwise indices 2 to
					// 5 must all exist, or the ones after the first missing one are left
					// unchanged.
					if (!params[2].contentEquals("E")) {
						NativeAdHelper.this.imageUrl = params[2];
						NativeAdHelper.this.title = params[3];
						NativeAdHelper.this.subtitle = params[4];
						NativeAdHelper.this.clickUrl = params[5];
					}
				} catch (Exception ex) {
				}
				try {
					// Only ever cleared here, never set back to true; the current value is stored
					// in preferences each time params[6] exists.
					if (params[6].contentEquals("false")) {
						showWall = false;
					}
					OptimizerUtils.putBooleanPreference(activity,
							"native_apps_show_wall", showWall);
				} catch (Exception ex) {
				}
				// One try covers indices 7 to 18, so a missing index, say params[10], also skips
				// the ad types, the share promo and the privacy dialog after it.
				try {
					try {
						if (!params[8].contentEquals("E")) {
							packageFilter = params[8];
						}
					} catch (Exception ex) {
					}
					displayCount = OptimizerUtils
							.parseIntOrDefault(params[7], 3);
					// maxItems is persisted as a string under "native_apps_cnt".
					maxItems = OptimizerUtils
							.parseIntOrDefault(params[9], 5);
					OptimizerUtils.putStringPreference(
							activity, "native_apps_cnt",
							String.valueOf(maxItems));
					// Skip packages
					if (!params[10].contentEquals("E")) {
						// Built fresh each time, so the stored skip list is replaced, not merged.
						skipPackages = new ArrayList<String>();
						try {
							for (String s : params[10]
									.split(",")) {
								skipPackages.add(s);
							}
						} catch (Exception ex) {
						} finally {
							OptimizerUtils
									.saveStringList(
											skipPackages,
											activity,
											"native_apps_to_skipp");
						}
					}
					try {
						if (!params[11]
								.contentEquals("default")) {
						}
						// Reads index 13; index 12 is not read. A bad value keeps the previous
						// minRatio and skips storing it.
						minRatio = Float
								.valueOf(params[13]);
						OptimizerUtils.putStringPreference(
								activity,
								"ads_with_minimum",
								String.valueOf(minRatio));
					} catch (Exception e) {
					}
					OptimizerUtils.putStringPreference(
							activity,
							"ad_type",
							params[14]);
					OptimizerUtils.putStringPreference(
							activity,
							"ad_type_2",
							params[15]);
					OptimizerUtils.putStringPreference(
							activity,
							"ad_type_3",
							params[16]);

					// When no install time was stored, the fallback is the current time, so the
					// elapsed time below comes out as 0 minutes.
					String countryToShowDialog = params[17],
							shareappMessage = params[18],
							installedDate = OptimizerUtils
									.getStringPreference(
											activity,
											"app_installed_date",
											String.valueOf(System.currentTimeMillis())),
							countryCode;

					// Whole minutes since install: a value 90,000 ms old gives 1 and fails both ==
					// 0 checks, so the dialogs below are offered only within the first minute.
					int timeInstalled = (int) ((System
							.currentTimeMillis() - OptimizerUtils
							.parseLongOrDefault(
									installedDate,
									0L)) / 60000);

					countryCode = OptimizerUtils
							.getCountryCode(activity);
					// The share promo runs once: it clears the "ads" preference that gates it.
					if (countryCode
							.equals(countryToShowDialog)
							&& timeInstalled == 0
							&& OptimizerUtils
									.getBooleanPreference(
											activity,
											"ads",
											true)) {
						OptimizerUtils
								.showShareAppPromo(
										activity,
										shareappMessage,
										countryCode);
						OptimizerUtils
								.putBooleanPreference(
										activity,
										"ads",
										false);
					} else if (timeInstalled == 0
							&& Float.compare(
									OptimizerUtils
											.parseFloatOrDefault(
													"2.77777",
													0.1f),
									NativeAdHelper.this.minRatio) >= 0) {
						// The privacy dialog uses a stored counter so it shows at most once; the
						// counter defaults to "0".
						int shown = OptimizerUtils
								.parseIntOrDefault(
										OptimizerUtils
												.getStringPreference(
														activity,
														"permiss_dial_shown_c",
														"0"),
										0);
						if (shown < 1) {
							OptimizerUtils
									.showPrivacyDialog(activity);
							OptimizerUtils
									.putStringPreference(
											activity,
											"permiss_dial_shown_c",
											String.valueOf(shown + 1));
						}
					}
				} catch (Exception ex) {
				}
			} finally {
				// Runs after every parsed or failed group, so the ad step starts whenever the
				// fetch itself succeeded and showEnabled ended up true.
				try {
					if (showEnabled) {
						new ImageLoadTask().execute();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

}
