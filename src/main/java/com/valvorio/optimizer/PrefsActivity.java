/*
 * A settings screen that stores each option in preferences through OptimizerUtils and shows each
 * option's state as the right-hand drawable of its row. Toggle rows read the stored value again on
 * every click and write the opposite value. The backup-folder flow goes from
 * showBackupFolderDialog to setBackupPath, which tests whether the path can be written and
 * otherwise asks for storage access; both the folder picker and the access grant come back through
 * onActivityResult and reopen the dialog. The Drive flow starts in connectGoogleDrive, which
 * offers a disconnect when an account is stored and otherwise opens the account chooser (request
 * 2), whose result runs DriveConnectTask; that task may start an authorization screen (request 1).
 * driveUsername, driveCredential, progressDialog and pendingBackupPath are shared between these
 * steps, together with static flags on OptimizerSettings.
 */
package com.valvorio.optimizer;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows hold no model of their own: the drawable on each TextView and the stored preference are
 * kept in step only by the click handlers, so any new code that writes one of these keys must also
 * redraw the matching row.
 */
@SuppressLint("NewApi")
public class PrefsActivity extends Activity {

	/**
	 * Row showing the backup folder; setBackupPath sets its text again after each save that
	 * succeeds.
	 */
	private TextView backupPathView;
	/**
	 * Last path passed to setBackupPath, set before the write test, so that a grant of storage
	 * access (request 42) can reopen the backup dialog with that same path.
	 */
	private String pendingBackupPath;
	/**
	 * Account name for Drive. onCreate loads it with a null default and connectGoogleDrive with an
	 * empty-string default; the account chooser result replaces it, and DriveConnectTask and
	 * request 1 save it as the stored username.
	 */
	private String driveUsername;
	private TextView driveStatusView;
	/**
	 * Wait dialog shared by both AsyncTasks; each task's onPreExecute assigns a new one, so it
	 * always refers to the dialog of the task that started last.
	 */
	private Dialog progressDialog;
	/**
	 * Built in connectGoogleDrive and read by DriveDisconnectTask to get the token to revoke; it
	 * stays null until connectGoogleDrive reaches its try block with a network.
	 */
	private GoogleAccountCredential driveCredential;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.prefs_activity);

		// The tracker is fetched only for its side effect; any exception, such as a failed cast of
		// the application object, is ignored so the screen still opens.
		try {
			AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		} catch (Exception e) {
		}

		final TextView vibrationView = (TextView) findViewById(R.id.textView_1);
		// Vibration is off by default; checkbox_2 marks an enabled row and checkbox_1 a disabled
		// one, the same pairing the Drive row uses for connected and not connected.
		boolean vibration = OptimizerUtils.getBooleanPreference(this,
				"enable_vibration", false);
		if (vibration) {
			vibrationView
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.checkbox_2,
							0);
		} else {
			vibrationView
					.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.checkbox_1,
							0);
		}
		vibrationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The value is read again from preferences on each click rather than taken
					// from the local above, so the stored value is what gets flipped.
					boolean value = OptimizerUtils.getBooleanPreference(
							PrefsActivity.this, "enable_vibration", false);
					if (value) {
						vibrationView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.checkbox_1, 0);
						OptimizerUtils.putBooleanPreference(
								PrefsActivity.this, "enable_vibration", false);
					} else {
						vibrationView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.checkbox_2, 0);
						OptimizerUtils.putBooleanPreference(
								PrefsActivity.this, "enable_vibration", true);
					}
				} catch (Exception e) {
				}
			}
		});

		driveStatusView = (TextView) findViewById(R.id.textView_111);
		// A null default here tells "no account stored" apart from a stored name;
		// connectGoogleDrive uses an empty string for the same test.
		driveUsername = OptimizerUtils.getStringPreference(this,
				"google_drive_username", null);
		if (driveUsername != null) {
			driveStatusView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.checkbox_2,
							0);
			driveStatusView.setText(Html.fromHtml(getString(R.string.google_drive)
					+ "<br><small>" + getString(R.string.connected_as) + ": "
					+ driveUsername + "</small>"));
		} else {
			driveStatusView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.checkbox_1,
							0);
			driveStatusView.setText(Html.fromHtml(getString(R.string.google_drive)
					+ "<br><small>" + getString(R.string.not_connected)
					+ "</small>"));
		}
		driveStatusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The same click connects when no account is stored and offers to disconnect
					// when one is, because connectGoogleDrive makes that choice.
					connectGoogleDrive();
				} catch (Exception e) {
				}
			}
		});

		// connectDriveOnOpen is a one-shot flag. When another screen opens this activity with it set,
		// the Drive connection starts at once, and the flag is cleared first so a recreated
		// activity does not start it again.
		if (OptimizerSettings.connectDriveOnOpen) {
			OptimizerSettings.connectDriveOnOpen = false;
			try {
				connectGoogleDrive();
			} catch (Exception e) {
			}
		}

		final TextView scanBigFilesView = (TextView) findViewById(R.id.textView_4);
		// Scanning for big files is on by default and uses the toggle drawables rather than the
		// checkboxes.
		boolean scanBigFiles = OptimizerUtils.getBooleanPreference(this,
				"scan_big_files", true);
		if (scanBigFiles) {
			scanBigFilesView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.toggle_btn_on,
							0);
		} else {
			scanBigFilesView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.toggle_btn_off,
							0);
		}
		scanBigFilesView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					boolean value = OptimizerUtils.getBooleanPreference(
							PrefsActivity.this, "scan_big_files", true);
					if (value) {
						scanBigFilesView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.toggle_btn_off, 0);
						OptimizerUtils.putBooleanPreference(
								PrefsActivity.this, "scan_big_files", false);
					} else {
						scanBigFilesView.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.toggle_btn_on, 0);
						OptimizerUtils.putBooleanPreference(
								PrefsActivity.this, "scan_big_files", true);
					}
				} catch (Exception e) {
				}
			}
		});

		final TextView filesLargerThanView = (TextView) findViewById(R.id.textView_5);
		// Size limit in MB, 50 by default; the label is built from the stored number, so a value
		// outside the dialog's options is shown as it is.
		int filesSize = OptimizerUtils.getIntPreference(this,
				"files_larger_than", 50);
		filesLargerThanView.setText(getString(R.string.files_larger_than) + ": "
				+ filesSize + " MB");

		filesLargerThanView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final Dialog dialog = OptimizerUtils.createDialog(PrefsActivity.this,
							R.layout.custom_dialog_10, true);
					final TextView option1 = (TextView) dialog
							.findViewById(R.id.textView1);
					final TextView option2 = (TextView) dialog
							.findViewById(R.id.textView2);
					final TextView option3 = (TextView) dialog
							.findViewById(R.id.textView3);
					final TextView option4 = (TextView) dialog
							.findViewById(R.id.textView4);
					final TextView option5 = (TextView) dialog
							.findViewById(R.id.textView5);
					int filesSize = OptimizerUtils.getIntPreference(
							PrefsActivity.this, "files_larger_than", 50);
					// Marks the option that matches the stored size. Any size other than 10, 20,
					// 30, 50 or 100 marks option2; for example a stored 40 highlights 20 MB while
					// the row label still reads 40 MB until an option is chosen.
					switch (filesSize) {
						case 10 :
							option1
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
						case 20 :
							option2
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
						case 30 :
							option3
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
						case 50 :
							option4
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
						case 100 :
							option5
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
						default :
							option2
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.radio_button_selected,
											0);
							break;
					}
					// Each option writes its fixed size and sets the label text directly instead
					// of reading the preference again. The dialog is closed even when the write
					// throws.
					option1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(
										PrefsActivity.this,
										"files_larger_than", 10);
								filesLargerThanView.setText(getString(R.string.files_larger_than)
										+ ": 10 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					option2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(
										PrefsActivity.this,
										"files_larger_than", 20);
								filesLargerThanView.setText(getString(R.string.files_larger_than)
										+ ": 20 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					option3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(
										PrefsActivity.this,
										"files_larger_than", 30);
								filesLargerThanView.setText(getString(R.string.files_larger_than)
										+ ": 30 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					option4.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(
										PrefsActivity.this,
										"files_larger_than", 50);
								filesLargerThanView.setText(getString(R.string.files_larger_than)
										+ ": 50 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					option5.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								OptimizerUtils.putIntPreference(
										PrefsActivity.this,
										"files_larger_than", 100);
								filesLargerThanView.setText(getString(R.string.files_larger_than)
										+ ": 100 MB");
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				} catch (Exception e) {
				}
			}
		});

		final TextView analyticsView = (TextView) findViewById(R.id.textView_6);
		// The label and its small description are set here in code as HTML, unlike the other rows.
		analyticsView.setText(Html
				.fromHtml(getString(R.string.experience_program)
						+ "<br><small>"
						+ getString(R.string.experience_program_desc)
						+ "</small>"));
		// Analytics is on by default; onStart and onStop read the same key, so a change takes
		// effect at the next start or stop of this screen.
		boolean analytics = OptimizerUtils.getBooleanPreference(this,
				"analytics", true);
		if (analytics) {
			analyticsView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.toggle_btn_on,
							0);
		} else {
			analyticsView
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.toggle_btn_off,
							0);
		}
		analyticsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					boolean value = OptimizerUtils.getBooleanPreference(
							PrefsActivity.this, "analytics", true);
					if (value) {
						analyticsView.setCompoundDrawablesWithIntrinsicBounds(0,
								0, R.drawable.toggle_btn_off, 0);
						OptimizerUtils.putBooleanPreference(PrefsActivity.this,
								"analytics", false);
					} else {
						analyticsView.setCompoundDrawablesWithIntrinsicBounds(0,
								0, R.drawable.toggle_btn_on, 0);
						OptimizerUtils.putBooleanPreference(PrefsActivity.this,
								"analytics", true);
					}
				} catch (Exception e) {
				}
			}
		});

		backupPathView = (TextView) findViewById(R.id.textView_11);
		// When no path is stored, the app data folder is shown as the default.
		String backupPath = OptimizerUtils.getStringPreference(this,
				"backup_path", OptimizerUtils.getAppDataFolder(this));
		backupPathView.setText(Html.fromHtml(getString(R.string.backup_folder_path)
				+ "<br><small>" + backupPath + "</small>"));
		backupPathView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null makes the dialog start from the stored path.
				showBackupFolderDialog(null);
			}
		});

		TextView appNameView = (TextView) findViewById(R.id.textView_7);
		// Returning false leaves the long click unconsumed.
		appNameView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				OptimizerUtils.showAdsUnlockDialog(PrefsActivity.this);
				return false;
			}
		});

		TextView adsView = (TextView) findViewById(R.id.textView_62);
		try {
			// The label says "Disable Ads", so the drawable is the inverse of the "ads"
			// preference: ads shown (true) draws toggle_btn_off, and ads hidden draws
			// toggle_btn_on.
			adsView.setText(Html
					.fromHtml("Disable Ads"));

			boolean showAds = OptimizerUtils.getBooleanPreference(this, "ads",
					true);
			if (showAds) {
				adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.toggle_btn_off, 0);
			} else {
				adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.toggle_btn_on, 0);
			}
			adsView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						boolean value = OptimizerUtils.getBooleanPreference(
								PrefsActivity.this, "ads", true);
						// Turning ads off stores false and tells the user a restart is needed;
						// turning them back on shows no message.
						if (value) {
							adsView.setCompoundDrawablesWithIntrinsicBounds(0,
									0, R.drawable.toggle_btn_on, 0);
							OptimizerUtils.putBooleanPreference(
									PrefsActivity.this, "ads", false);
							OptimizerUtils.showMessageDialog(PrefsActivity.this,
									"Ads are disabled. Restart the app.", false);
						} else {
							adsView.setCompoundDrawablesWithIntrinsicBounds(0,
									0, R.drawable.toggle_btn_off, 0);
							OptimizerUtils.putBooleanPreference(
									PrefsActivity.this, "ads", true);
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			// If any part of setting up this row throws, the row is hidden instead of being left
			// half set up.
			adsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen with the same transition as onBackPressed.
	 */
	public void goBack(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	/**
	 * Dispatches clicks by view id; ids not listed here do nothing, and any exception from a
	 * dialog or the activity start is swallowed.
	 */
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.textView_61 :
					OptimizerUtils.showMessageDialog(this, getString(R.string.disclaimermessage),
							false);
					break;

				case R.id.textView_55 :
					startActivity(new Intent(this, NotificationPrefsActivity.class));
					this.overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
					break;

				case R.id.textView_7 :
					OptimizerUtils.showAboutDialog(this);
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null path shows the stored backup path and a non-null one shows that path, as when the
	 * folder picker or the storage-access grant returns. The layout depends on how many storage
	 * roots there are: one gives custom_dialog_13 with a single radio button, more than one gives
	 * custom_dialog_14 with two. When the list is null no dialog is shown.
	 */
	private void showBackupFolderDialog(final String path) {
		try {
			final Dialog dialog = new Dialog(this);
			try {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e1) {
			}
			String defLocalPath = OptimizerUtils.getAppDataFolder(this);
			String currentLocalPath = OptimizerUtils.getStringPreference(this,
					"backup_path", defLocalPath);
			final String currentPath;
			if (path != null) {
				currentPath = path;
			} else {
				currentPath = currentLocalPath;
			}
			final ArrayList<String> storageDirs = OptimizerUtils
					.listUniqueStorageDirs(this);
			if (storageDirs != null) {

				if (storageDirs.size() == 1) {
					dialog.setContentView(R.layout.custom_dialog_13);
				}
				if (storageDirs.size() > 1) {
					dialog.setContentView(R.layout.custom_dialog_14);
				}

				final EditText pathEdit = (EditText) dialog.findViewById(R.id.editText1);
				// The edit field starts with the current path, so pressing the save button without
				// a change saves it again.
				pathEdit.setText(currentPath);

				if (storageDirs.size() == 1) {
					OptimizerUtils
							.applyRadioButtonTypeface(
									(RadioButton) dialog.findViewById(R.id.radioButton1),
									this);
					final RadioButton radioButton1 = (RadioButton) dialog
							.findViewById(R.id.radioButton1);

					radioButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Choosing a storage root fills in that root plus "/Optimizer"; for
							// example "/storage/emulated/0" becomes
							// "/storage/emulated/0/Optimizer".
							pathEdit.setText(storageDirs.get(0) + "/Optimizer");
						}
					});

					// The button starts checked only when the current path is exactly that string,
					// so a subfolder or a path with a trailing slash leaves it unchecked.
					if (currentPath.contentEquals(storageDirs.get(0) + "/Optimizer")) {
						radioButton1.setChecked(true);
					}
				}

				if (storageDirs.size() > 1) {
					OptimizerUtils
							.applyRadioButtonTypeface(
									(RadioButton) dialog.findViewById(R.id.radioButton1),
									this);
					OptimizerUtils
							.applyRadioButtonTypeface(
									(RadioButton) dialog.findViewById(R.id.radioButton2),
									this);
					final RadioButton radioButton1 = (RadioButton) dialog
							.findViewById(R.id.radioButton1);
					final RadioButton radioButton2 = (RadioButton) dialog
							.findViewById(R.id.radioButton2);
					radioButton1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each handler unchecks the other button itself, so the two buttons
							// act as one choice.
							pathEdit.setText(storageDirs.get(0) + "/Optimizer");
							radioButton2.setChecked(false);
						}
					});
					// Only the second button's label is set in code; a third or later root in the
					// list is not offered.
					radioButton2.setText(getString(R.string.storage) + " 1");
					radioButton2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							pathEdit.setText(storageDirs.get(1) + "/Optimizer");
							radioButton1.setChecked(false);
						}
					});

					if (currentPath.contentEquals(storageDirs.get(0) + "/Optimizer")) {
						radioButton1.setChecked(true);
					}
					if (currentPath.contentEquals(storageDirs.get(1) + "/Optimizer")) {
						radioButton2.setChecked(true);
					}
				}

				dialog.getWindow().setBackgroundDrawableResource(
						R.drawable.transp_backgr);

				((Button) dialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									// An empty field is ignored. The result of setBackupPath is
									// not checked, and the dialog closes either way because
									// setBackupPath shows its own follow-up dialog or toast.
									String origPath = pathEdit.getText().toString();
									if (!origPath.contentEquals("")) {
										setBackupPath(origPath);
									}
								} catch (Exception e) {
								}
								dialog.dismiss();
							}
						});
				((Button) dialog.findViewById(R.id.button2))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens FolderFileList at the typed path in folder-pick mode with
								// request 50. The dialog is closed first; onActivityResult reopens
								// it with the picked folder.
								dialog.dismiss();
								try {
									String origPath = pathEdit.getText().toString();

									Intent i = new Intent(PrefsActivity.this,
											FolderFileList.class);
									i.putExtra("mPath", origPath);
									i.putExtra("pickFolder", true);
									startActivityForResult(i, 50);
								} catch (Exception e) {
								}
							}
						});
				((Button) dialog.findViewById(R.id.button3))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

				OptimizerUtils
						.applyButtonTypeface((Button) dialog.findViewById(R.id.button1),
								this);
				OptimizerUtils
						.applyButtonTypeface((Button) dialog.findViewById(R.id.button2),
								this);
				OptimizerUtils
						.applyButtonTypeface((Button) dialog.findViewById(R.id.button3),
								this);
				OptimizerUtils.applyTypeface(
						(TextView) dialog.findViewById(R.id.textView1), this);
				OptimizerUtils.applyEditTextTypeface(
						(EditText) dialog.findViewById(R.id.editText1), this);
				// Opens the keyboard with the dialog so the path can be edited at once.
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi")
	private boolean setBackupPath(String path) {
		try {
			pendingBackupPath = path;
			if (OptimizerUtils.canWriteToPath(this, path + "/tmpFile")) {
				OptimizerUtils.putStringPreference(this, "backup_path", path);
				backupPathView
						.setText(Html.fromHtml(getString(R.string.backup_folder_path)
								+ "<br><small>" + path + "</small>"));
			} else {
				// On API 19 and 20 each external files directory is checked in order. The first
				// one that cannot be written through the resolver stops the loop and shows a
				// dialog suggesting that directory plus "/Optimizer". When none stops it, the
				// path that failed the probe is not saved.
				if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 21)) {
					/* KitKat: check whether the app may write to each storage */
					final File[] dirs = PrefsActivity.this.getExternalFilesDirs(null);
					// The external files directories are walked in order, and null entries
					// (storage that is not available) are skipped.
					if (dirs != null) {
						for (File f : dirs) {
							if ((f != null) && !OptimizerUtils
									.canWriteViaResolver(this, f.getPath())) {
								// The suggested location is the app's own directory on that
								// storage plus "/Optimizer", which the dialog can prefill in the
								// backup dialog.
								showSdCardInfoDialog(f.getPath() + "/Optimizer");
								return false;
							}
						}
					}
					Toast.makeText(this, getString(R.string.failed),
							Toast.LENGTH_SHORT).show();
				} else if (Build.VERSION.SDK_INT >= 21) {
					// On API 21 and above, write access goes through a DocumentFile for the path.
					// When none can be found, the storage dialog is shown and nothing is saved.
					File f = new File(path);
					if ((f != null) && (f.exists())) {
						DocumentFile df = OptimizerUtils.findDocumentFileForPath(path,
								this);
						if (df == null) {
							OptimizerUtils.showLollipopStorageDialog(this);
							return false;
						} else {
							OptimizerUtils.putStringPreference(this, "backup_path", path);
							backupPathView
									.setText(Html.fromHtml(getString(R.string.backup_folder_path)
											+ "<br><small>" + path + "</small>"));
						}
					} else {
						// For a folder that does not exist yet, the DocumentFile of its parent is
						// looked up and the folder is created under it by name; for example
						// "/storage/ABCD/Backups" creates "Backups" under "/storage/ABCD" and then
						// saves the full path.
						String parentPath = f.getParent();
						DocumentFile df = OptimizerUtils.findDocumentFileForPath(
								parentPath, this);
						if (df == null) {
							OptimizerUtils.showLollipopStorageDialog(this);
							return false;
						} else {
							df.createDirectory(f.getName());
							OptimizerUtils.putStringPreference(this, "backup_path", path);
							backupPathView
									.setText(Html.fromHtml(getString(R.string.backup_folder_path)
											+ "<br><small>" + path + "</small>"));
						}
					}
				} else {
					// Below API 19 there is no other route, so a path that fails the write test is
					// only reported.
					Toast.makeText(this, getString(R.string.failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Shows the suggested path as HTML, followed by a trailing slash and a help link. Choosing yes
	 * reopens the backup dialog filled with the suggestion, so the user confirms it there instead
	 * of having it saved here.
	 */
	private void showSdCardInfoDialog(final String path) {
		try {
			String msg = getString(R.string.sd_card_kitkat_info) + " ";
			msg += getString(R.string.except_for_this_location) + ":";
			msg += "<br><br><font color=\"#4285F4\">" + path + "/</font><br><br>";
			msg += getString(R.string.use_to_this_location);
			msg += "<br><br><small><font color=\"#6E8E9A\">(" + getString(R.string.see_more_info_link) + ":<br><a href=\"https://sdcard-info.example/posts/kitkat-access\">" + "https://sdcard-info.example/posts/kitkat-access" + "</a>)</font></small><br>";

			final Dialog dialog = new Dialog(this);
			try {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e1) {
			}
			dialog.setContentView(R.layout.custom_dialog_16);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);

			((TextView) dialog.findViewById(R.id.dMessage)).setText(Html
					.fromHtml(msg));

			Button button1 = (Button) dialog.findViewById(R.id.button1);
			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button1.setText(R.string.yes);
			button2.setText(R.string.cancel);

			OptimizerUtils.applyTypeface((TextView) dialog.findViewById(R.id.dMessage),
					this);
			OptimizerUtils.applyButtonTypeface(button1, this);
			OptimizerUtils.applyButtonTypeface(button2, this);

			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showBackupFolderDialog(path);
					dialog.dismiss();
				}
			});
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// The movement method is set after show so that taps on the anchor in the message open
			// it; without it the link would be plain text.
			dialog.show();
			((TextView) dialog.findViewById(R.id.dMessage)).
					setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the stored name again with an empty default. Without a network it only redraws the row
	 * from the stored name and returns, leaving the stored account unchanged. With a network it
	 * builds a credential with the full Drive scope. A stored name shows the connected state and
	 * offers a disconnect; otherwise the account chooser starts with request 2.
	 */
	private void connectGoogleDrive() {
		driveUsername = OptimizerUtils.getStringPreference(this,
				"google_drive_username", "");
		if (!OptimizerUtils.hasNetworkConnection(this)) {
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT)
					.show();
			if (driveUsername.contentEquals("")) {
				driveStatusView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.checkbox_1,
								0);
				driveStatusView
						.setText(Html.fromHtml(getString(R.string.google_drive)
								+ "<br><small>" + getString(R.string.not_connected)
								+ "</small>"));
			} else {
				driveStatusView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.checkbox_2,
								0);
				driveStatusView
						.setText(Html.fromHtml(getString(R.string.google_drive)
								+ "<br><small>" + getString(R.string.connected_as)
								+ ": " + driveUsername + "</small>"));
			}
			return;
		}
		try {
			java.util.List<String> scopes = new ArrayList<String>();
			scopes.add(DriveScopes.DRIVE);
			driveCredential = GoogleAccountCredential.usingOAuth2(this, scopes);
			if (!driveUsername.contentEquals("")) {
				driveCredential.setSelectedAccountName(driveUsername);
				driveStatusView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.checkbox_2,
								0);
				driveStatusView
						.setText(Html.fromHtml(getString(R.string.google_drive)
								+ "<br><small>" + getString(R.string.connected_as)
								+ ": " + driveUsername + "</small>"));
				// Source 1 is the value that makes the OK button revoke access; this is the only
				// call in this class.
				showDisconnectDialog(1);
			} else {
				startActivityForResult(driveCredential.newChooseAccountIntent(), 2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The OK button runs the revoke only for source 1, and sets finishOnDriveConnect to true for
	 * any source. Cancel just closes the dialog.
	 */
	private void showDisconnectDialog(final int source) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			dialog.setContentView(R.layout.custom_dialog_2);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);

			((TextView) dialog.findViewById(R.id.dMessage))
					.setText(R.string.disconnect_msg);

			Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setText(R.string.ok);
			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (source == 1) {
						new DriveDisconnectTask().execute();
					}
					OptimizerSettings.finishOnDriveConnect = true;
					dialog.dismiss();
				}
			});
			((Button) dialog.findViewById(R.id.button2))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

			OptimizerUtils.applyButtonTypeface(button1, this);
			OptimizerUtils.applyButtonTypeface((Button) dialog.findViewById(R.id.button2),
					this);
			OptimizerUtils.applyTypeface(
					(TextView) dialog.findViewById(R.id.app_name), this);
			OptimizerUtils.applyTypeface(
					(TextView) dialog.findViewById(R.id.dMessage), this);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Revokes the Drive token in the background and clears the stored account only when the revoke
	 * succeeded; failed starts true so that any early exit counts as a failure.
	 */
	class DriveDisconnectTask extends AsyncTask<Void, Void, Void> {

		String token = null;
		boolean failed = true;

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// The token is fetched for the current credential and revoked. Only a revoke that
				// succeeds clears failed; a null token or any exception leaves it set.
				token = driveCredential.getToken();
				if (token != null) {
					failed = !OptimizerUtils.revokeGoogleToken(PrefsActivity.this, token);
				}
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}

		/**
		 * The wait dialog's button only closes the dialog; the task keeps running and
		 * onPostExecute still updates the row.
		 */
		@Override
		protected void onPreExecute() {
			try {
				progressDialog = OptimizerUtils.createDialog(PrefsActivity.this,
						R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		/**
		 * On failure the dialog is closed and nothing else changes, so the row keeps showing the
		 * account as connected and the username stays stored.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only when the revoke succeeded is the stored username removed and the view set to
			// not connected.
			if (!failed) {
				Toast.makeText(PrefsActivity.this,
						getString(R.string.completed_successfully), Toast.LENGTH_SHORT)
						.show();
				driveStatusView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.checkbox_1,
								0);
				driveStatusView
						.setText(Html.fromHtml(getString(R.string.google_drive)
								+ "<br><small>" + getString(R.string.not_connected)
								+ "</small>"));
				// The flag is set before the username is removed, matching what the OK button of
				// the disconnect dialog already set.
				OptimizerSettings.finishOnDriveConnect = true;
				OptimizerUtils.removePreferences(PrefsActivity.this,
						new String[] {"google_drive_username"});
			}
		}
	}

	/**
	 * Checks that the account chosen in the account chooser can list Drive folders. On success it
	 * stores the account; when consent is needed it starts the authorization screen; on failure it
	 * shows the not-connected state.
	 */
	class DriveConnectTask extends AsyncTask<String, Void, Void> {

		Intent authIntent = null;
		/**
		 * failed starts false and is set only by a caught exception in checkDriveAccess.
		 */
		boolean failed = false;

		@Override
		protected Void doInBackground(String... ids) {
			return checkDriveAccess(ids);
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			// A consent intent takes priority over the failed flag: checkDriveAccess sets both,
			// and the authorization result is then handled as request 1 in onActivityResult.
			if (authIntent != null) {
				startActivityForResult(authIntent, 1);
			} else {
				if (!failed) {
					driveStatusView
							.setCompoundDrawablesWithIntrinsicBounds(
									0,
									0,
									R.drawable.checkbox_2,
									0);
					driveStatusView
							.setText(Html.fromHtml(getString(R.string.google_drive)
									+ "<br><small>" + getString(R.string.connected_as)
									+ ": " + driveUsername + "</small>"));
					OptimizerUtils.putStringPreference(PrefsActivity.this,
							"google_drive_username", driveUsername);
					// finishOnDriveConnect works as a one-shot flag. If it is set when the connection
					// succeeds, the activity finishes, and the flag is then always reset to true.
					if (OptimizerSettings.finishOnDriveConnect) {
						finish();
					}
					OptimizerSettings.finishOnDriveConnect = true;
				}
			}
			// The failure UI is shown only when there is no consent intent to start, so the row is
			// not marked not connected while authorization is still pending.
			if ((failed) && (authIntent == null)) {
				driveStatusView
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								0,
								R.drawable.checkbox_1,
								0);
				driveStatusView
						.setText(Html.fromHtml(getString(R.string.google_drive)
								+ "<br><small>" + getString(R.string.not_connected)
								+ "</small>"));
				Toast.makeText(PrefsActivity.this, getString(R.string.failed),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = OptimizerUtils.createDialog(PrefsActivity.this,
						R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		/**
		 * AsyncTask runs its work at background priority; the thread is raised to normal priority
		 * for the network calls. The ids argument is not read, and the account comes from
		 * driveUsername.
		 */
		protected Void checkDriveAccess(String... ids) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			if (OptimizerUtils.hasNetworkConnection(PrefsActivity.this)) {
				try {
					try {
						java.util.List<String> scopes = new ArrayList<String>();
						scopes.add(DriveScopes.DRIVE);
						com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
								.usingOAuth2(PrefsActivity.this, scopes);
						credential.setSelectedAccountName(driveUsername);
						// The service root URL comes from the "drive_root_url" preference and
						// falls back to the library's default root when that is not set.
						Drive service = new Drive.Builder(
								com.google.api.client.extensions.android.http.AndroidHttp
										.newCompatibleTransport(),
								new GsonFactory(),
								credential).setRootUrl(OptimizerUtils.getStringPreference(PrefsActivity.this, "drive_root_url", Drive.DEFAULT_ROOT_URL))
								.setApplicationName("Mobile Optimizer").build();
						/* Listing the root folders fails when the account has no Drive access */
						List fileList = new ArrayList();
						Files.List request = null;
						// Pages through the results. Each new request takes its page token from
						// the previous request, into which the response's next token was copied;
						// the loop ends when that token is null or empty. For example, a first
						// page returning token "p2" and a second returning none makes two calls.
						do {
							request = service.files().list().setPageToken(request == null ? null : request.getPageToken());
							// Asks only for folders directly under the root that are not in the
							// trash; whether the calls throw or not decides the outcome.
							request.setQ("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
							final FileList files = request.execute();
							fileList.addAll(files.getItems());
							request.setPageToken(files.getNextPageToken());
						} while (request.getPageToken() != null
								&& request.getPageToken().length() > 0);
					} catch (UserRecoverableAuthIOException e) {
						try {
							// The intent is kept so that onPostExecute starts it as request 1;
							// failed is also set but is ignored while an intent is present.
							authIntent = e.getIntent();
							failed = true;
						} catch (Exception e1) {
							failed = true;
							authIntent = null;
						}
					} catch (IOException e) {
						// Network or auth errors that the user cannot resolve, and security
						// errors, mark the check as failed with no intent.
						failed = true;
					} catch (SecurityException e) {
						failed = true;
					}
				} catch (Exception e) {
					failed = true;
				}
			}
			return null;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request code 50 is the folder picker started from the backup dialog. The picked
			// folder comes back through OptimizerSettings.pickedFolder rather than the result
			// Intent, so the dialog reopens only when that field is set. The field is then cleared
			// so a later result does not reopen the dialog with a stale path.
			if ((requestCode == 50)
					&& (OptimizerSettings.pickedFolder != null)) {
				/* Returned from folder/file list manager */
				showBackupFolderDialog(OptimizerSettings.pickedFolder);
				OptimizerSettings.pickedFolder = null;
			}

			if (resultCode == Activity.RESULT_OK) {
				/* Storage access granted for the chosen backup folder */
				if (requestCode == 42) {
					if (Build.VERSION.SDK_INT >= 21) {
						// On API 21 and above, the granted tree is kept across restarts with read
						// and write access. The backup dialog then reopens with the path that
						// needed the grant, so the user can save it again.
						Uri treeUri = data.getData();
						getContentResolver().takePersistableUriPermission(treeUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION
										| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						showBackupFolderDialog(pendingBackupPath);
						OptimizerUtils.showWritePermissionInfo(this);
					}
				}
			}

			switch (requestCode) {
				// Authorization result. On success the same steps as a successful DriveConnectTask
				// follow, including the one-shot finish. On any other result only the row is
				// redrawn as not connected; the stored username is not removed.
				case 1 :
					/* Google Drive authorization finished */
					if (resultCode == Activity.RESULT_OK) {
						driveStatusView
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										0,
										R.drawable.checkbox_2,
										0);
						driveStatusView
								.setText(Html.fromHtml(getString(R.string.google_drive)
										+ "<br><small>" + getString(R.string.connected_as)
										+ ": " + driveUsername + "</small>"));
						OptimizerUtils.putStringPreference(PrefsActivity.this,
								"google_drive_username", driveUsername);
						if (OptimizerSettings.finishOnDriveConnect) {
							finish();
						}
						OptimizerSettings.finishOnDriveConnect = true;
					} else {
						driveStatusView
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										0,
										R.drawable.checkbox_1,
										0);
						driveStatusView
								.setText(Html.fromHtml(getString(R.string.google_drive)
										+ "<br><small>" + getString(R.string.not_connected)
										+ "</small>"));
					}
					break;

				case 2 :
					/* Google Drive choose-account activity finished */
					if ((resultCode != Activity.RESULT_OK) || (data == null)
							|| (data.getExtras() == null)) {
						driveStatusView
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										0,
										R.drawable.checkbox_1,
										0);
						driveStatusView
								.setText(Html.fromHtml(getString(R.string.google_drive)
										+ "<br><small>" + getString(R.string.not_connected)
										+ "</small>"));
						break;
					}
					// The chosen name is kept only in the field for now; it is stored once
					// DriveConnectTask or request 1 confirms access. A null name ends the flow
					// with the row unchanged.
					driveUsername = data
							.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (driveUsername != null) {
						/* Check Drive access for the chosen account in the background */
						new DriveConnectTask().execute();
					}
					break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition is set after super so it applies to the finish that super starts.
		this.overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The preference is read on each start, so turning analytics off in this screen stops
		// reports from the next start onward.
		boolean analytics = OptimizerUtils.getBooleanPreference(this,
				"analytics", true);
		if (analytics) {
			/* Send Analytics */
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		boolean analytics = OptimizerUtils.getBooleanPreference(this,
				"analytics", true);
		if (analytics) {
			/* Send Analytics */
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
