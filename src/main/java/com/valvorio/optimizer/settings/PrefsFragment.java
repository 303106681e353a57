/*
 * Builds and drives the app's settings screen, in which each row reads a stored preference through
 * OptimizerUtils, shows it as a right-hand icon or subtitle, and writes it back when tapped. Two
 * rows start longer flows that go through dialogs, activity results and background tasks. The
 * backup folder runs showBackupDialog, then setBackupPath, then either the SD-card dialog, which
 * reopens showBackupDialog, or a storage-tree grant whose result (code 42) reopens it with
 * pendingPath. The Drive row runs connectDrive, then the account chooser (code 2), then
 * ConnectDriveTask, then the consent screen (code 1) if needed; with an account already stored it
 * runs the disconnect dialog and DisconnectDriveTask instead. The static activity field,
 * driveUsername, driveCredential, progressDialog and the static OptimizerSettings flags are shared
 * across all of these steps.
 */
package com.valvorio.optimizer.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.valvorio.optimizer.FolderFileList;
import com.valvorio.optimizer.NotificationPrefsActivity;
import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.OptimizerUtils;
import com.valvorio.optimizer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrefsFragment extends Fragment {

    /**
     * Set by setupViews from getActivity() and read by every listener, dialog and task in this
     * class. Because it is static, it keeps pointing at the last activity that ran setupViews.
     */
    private static Activity activity;
    /**
     * Built in connectDrive before the disconnect dialog can be offered. DisconnectDriveTask takes
     * its token from this credential, so a disconnect always uses the credential from the most
     * recent connectDrive call.
     */
    private GoogleAccountCredential driveCredential;
    /**
     * Account name for Drive. setupViews leaves it null when none is stored, connectDrive leaves
     * it "" in that case, and a chooser result overwrites it before ConnectDriveTask reads it.
     */
    private String driveUsername;
    private TextView driveView;
    private TextView backupPathView;
    /**
     * Last path handed to setBackupPath. After a code 42 storage-grant result it is used to reopen
     * the backup dialog with the same text.
     */
    private String pendingPath;
    /**
     * One field shared by both Drive tasks. Each task's onPreExecute replaces it with a fresh wait
     * dialog, and its finish step dismisses whichever dialog is stored here at that moment.
     */
    private Dialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null root, the layout's root layout params are not resolved against container.
        // The fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.prefs_fragment, null);
    }

    /**
     * Views are wired each time the layout is made, once it is in the activity's view tree, so a
     * layout made again has its rows wired too.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    /**
     * Only forwards to the superclass. A visibility change does not rewire or refresh any row.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Wires every settings row. All views are looked up through the activity, not through this
     * fragment's own view. The whole body sits in one try, so an exception at any row stops the
     * wiring of every row after it, with no message shown.
     */
    public void setupViews() {
        try {
            // Every later lookup and preference call uses this value. getActivity() gives null
            // while the fragment is detached.
            activity = getActivity();
            final TextView vibrationView = (TextView) activity.findViewById(R.id.textView_1);
            // checkbox_2 marks the setting as on and checkbox_1 as off, as the click handler below
            // pairs them. The default when nothing is stored is off.
            if (OptimizerUtils.getBooleanPreference(activity, "enable_vibration", false)) {
                vibrationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
            } else {
                vibrationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
            }
            vibrationView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Re-reads the stored value on each tap instead of trusting the icon, so
                        // the row flips relative to what is saved. The icon is changed before the
                        // preference is written.
                        if (OptimizerUtils.getBooleanPreference(activity, "enable_vibration", false)) {
                            vibrationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                            OptimizerUtils.putBooleanPreference(activity, "enable_vibration", false);
                        } else {
                            vibrationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                            OptimizerUtils.putBooleanPreference(activity, "enable_vibration", true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            //DRIVE
            driveView = (TextView) activity.findViewById(R.id.textView_111);
            // A null default stands for no account here, while connectDrive uses "" for the same
            // case. Each method tests only its own sentinel.
            driveUsername = OptimizerUtils.getStringPreference(activity, "google_drive_username", null);
            if (driveUsername != null) {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                // Two-line HTML label: the title, then a small subtitle with the connected account
                // name.
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) + "<br><small>" +
                        getString(R.string.connected_as) + ": " + driveUsername + "</small>"));
            } else {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) + "<br><small>" +
                        getString(R.string.not_connected) + "</small>"));
            }

            driveView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Any exception from the connect flow is dropped, and the row keeps its
                        // current look.
                        connectDrive();
                    } catch (Exception ignored) {
                    }
                }
            });
            // One-shot request to start connecting as soon as the screen is built. The flag is
            // cleared before the call, so a later rebuild of the views does not start it again,
            // even if connectDrive throws.
            if (OptimizerSettings.connectDriveOnOpen) {
                OptimizerSettings.connectDriveOnOpen = false;
                try {
                    connectDrive();
                } catch (Exception ignored) {
                }
            }

            //SCAN BIG FILES
            final TextView bigFilesView = (TextView) activity.findViewById(R.id.textView_4);
            // Big-file scanning defaults to on when nothing is stored. It uses toggle icons rather
            // than checkboxes.
            if (OptimizerUtils.getBooleanPreference(activity, "scan_big_files", true)) {
                bigFilesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
            } else {
                bigFilesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
            }
            bigFilesView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (OptimizerUtils.getBooleanPreference(activity, "scan_big_files", true)) {
                            bigFilesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                            OptimizerUtils.putBooleanPreference(activity, "scan_big_files", false);
                        } else {
                            bigFilesView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                            OptimizerUtils.putBooleanPreference(activity, "scan_big_files", true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            final TextView sizeView = (TextView) activity.findViewById(R.id.textView_5);
            // The threshold is stored as whole megabytes, with 50 when nothing is stored.
            sizeView.setText(getString(R.string.files_larger_than) + ": " +
                    OptimizerUtils.getIntPreference(activity, "files_larger_than", 50) + " MB");
            sizeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A new picker dialog is built on every tap. Its five rows capture
                        // sizeView so they can update the label directly.
                        final Dialog dialog = OptimizerUtils.createDialog(activity, R.layout.custom_dialog_10, true);
                        final TextView tenMbView = (TextView) dialog.findViewById(R.id.textView1);
                        final TextView twentyMbView = (TextView) dialog.findViewById(R.id.textView2);
                        final TextView thirtyMbView = (TextView) dialog.findViewById(R.id.textView3);
                        final TextView fiftyMbView = (TextView) dialog.findViewById(R.id.textView4);
                        final TextView hundredMbView = (TextView) dialog.findViewById(R.id.textView5);
                        // Marks the row that matches the stored value. Any value other than 10,
                        // 30, 50 or 100 lands on the 20 MB row. For example, a stored 20 marks
                        // that row through default, and a stored 75 would also mark 20 MB while
                        // the label still reads 75 MB.
                        switch (OptimizerUtils.getIntPreference(activity, "files_larger_than", 50)) {
                            case 10:
                                tenMbView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
                                break;
                            case 30:
                                thirtyMbView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
                                break;
                            case 50:
                                fiftyMbView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
                                break;
                            case 100:
                                hundredMbView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
                                break;
                            default:
                                twentyMbView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_button_selected, 0);
                        }
                        tenMbView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Each choice writes the number and sets the label text
                                    // literally, without reading the preference back. The dismiss
                                    // call sits outside the try, so the dialog closes even if the
                                    // write fails.
                                    OptimizerUtils.putIntPreference(activity, "files_larger_than", 10);
                                    sizeView.setText(getString(R.string.files_larger_than) + ": " + "10 MB");
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        });
                        twentyMbView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    OptimizerUtils.putIntPreference(activity, "files_larger_than", 20);
                                    sizeView.setText(getString(R.string.files_larger_than) + ": " + "20 MB");
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        });
                        thirtyMbView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    OptimizerUtils.putIntPreference(activity, "files_larger_than", 30);
                                    sizeView.setText(getString(R.string.files_larger_than) + ": " + "30 MB");
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        });
                        fiftyMbView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    OptimizerUtils.putIntPreference(activity, "files_larger_than", 50);
                                    sizeView.setText(getString(R.string.files_larger_than) + ": " + "50 MB");
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        });
                        hundredMbView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    OptimizerUtils.putIntPreference(activity, "files_larger_than", 100);
                                    sizeView.setText(getString(R.string.files_larger_than) + ": " + "100 MB");
                                } catch (Exception ignored) {
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ignored) {
                    }

                }
            });

            //SEND ANALYTICS
            final TextView analyticsView = (TextView) activity.findViewById(R.id.textView_6);
            // Subtitle text for the experience program comes from resources. The on/off state is
            // shown only by the icon.
            analyticsView.setText(Html.fromHtml(
                    getString(R.string.experience_program) + "<br><small>" +
                            getString(R.string.experience_program_desc) + "</small>"));
            // Analytics defaults to on when nothing is stored.
            if (OptimizerUtils.getBooleanPreference(activity, "analytics", true)) {
                analyticsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
            } else {
                analyticsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
            }
            analyticsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (OptimizerUtils.getBooleanPreference(activity, "analytics", true)) {
                            analyticsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                            OptimizerUtils.putBooleanPreference(activity, "analytics", false);
                        } else {
                            analyticsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                            OptimizerUtils.putBooleanPreference(activity, "analytics", true);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            //BACKUP FOLDER PATH
            backupPathView = (TextView) activity.findViewById(R.id.textView_11);
            // When no path has been saved, the app data folder is shown as the backup location.
            String backupFolder = OptimizerUtils.getStringPreference(activity, "backup_path", OptimizerUtils.getAppDataFolder(activity));
            backupPathView.setText(Html.fromHtml(getString(R.string.backup_folder_path) + "<br><small>" +
                    backupFolder + "</small>"));
            backupPathView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null start path makes the dialog begin from the stored path.
                    showBackupDialog(null);
                }
            });

            //SHARE APP
            final TextView shareView = (TextView) activity.findViewById(R.id.textView_610);
            shareView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the store listing link and the app name to the shared share helper.
                    OptimizerUtils.shareApp(activity,
                            "https://play.google.com/store/apps/details?id=com.valvorio.optimizer",
                            activity.getString(R.string.app_name));
                }
            });

            ((TextView) activity.findViewById(R.id.textView_7)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptimizerUtils.showAboutDialog(activity);
                }
            });
            ((TextView) activity.findViewById(R.id.textView_63)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The catch also covers devices with no app able to handle the view
                        // intent.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/policy/privacy-policy-v5_2.html"));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                    }
                }
            });

            // The "ads" preference is true while ads are shown, and the row is labelled "Disable
            // Ads", so the icon is the inverse of the stored value. For example, ads=true shows
            // toggle_btn_off.
            final TextView adsView = (TextView) activity.findViewById(R.id.textView_62);
            try {
                adsView.setText(Html.fromHtml("Disable Ads"));
                if (OptimizerUtils.getBooleanPreference(activity, "ads", true)) {
                    adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                } else {
                    adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                }
                adsView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Turning ads off asks for a restart in a message dialog. Turning them
                            // back on only flips the icon and the value.
                            if (OptimizerUtils.getBooleanPreference(activity, "ads", true)) {
                                adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_on, 0);
                                OptimizerUtils.putBooleanPreference(activity, "ads", false);
                                OptimizerUtils.showMessageDialog(activity, "Ads are disabled. Restart the app.", false);
                            } else {
                                adsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.toggle_btn_off, 0);
                                OptimizerUtils.putBooleanPreference(activity, "ads", true);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception e) {
                // If any step of setting up this row throws, the row is hidden rather than shown
                // half-wired.
                adsView.setVisibility(View.GONE);
            }

            ((TextView) activity.findViewById(R.id.textView_61)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptimizerUtils.showMessageDialog(activity, getString(R.string.disclaimermessage), false);
                }
            });

            ((TextView) activity.findViewById(R.id.textView_55)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // overridePendingTransition must come right after startActivity to apply the
                    // slide animation to that launch.
                    startActivity(new Intent(activity, NotificationPrefsActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Opens the backup-folder chooser, starting from startPath, or from the stored path when
     * startPath is null.
     * The layout depends on the number of storage roots: one root gives custom_dialog_13 and more
     * than one gives custom_dialog_14. If listUniqueStorageDirs returns null, nothing is shown.
     */
    private void showBackupDialog(final String startPath) {
        try {
            Dialog dialog;
            // A new dialog is built on every call, so reopening after a result starts from fresh
            // state.
            dialog = new Dialog(activity);
            // Title removal must happen before setContentView. Its failure is ignored because the
            // dialog still works with a title.
            try {dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);} catch (Exception ignored) {}

            final String defaultBackupPath = OptimizerUtils.getStringPreference(activity, "backup_path", OptimizerUtils.getAppDataFolder(activity));
            // Chooses the starting text: startPath when given, else the stored path, else the app
            // data folder.
            String temp = startPath;
            if (temp == null) temp = defaultBackupPath;
            final String path = temp;

            // Only a list of size one or of size greater than one sets a layout. Everything after
            // the layout lookups assumes one of them was set.
            final ArrayList<String> storagePaths = OptimizerUtils.listUniqueStorageDirs(activity);
            if (storagePaths != null) {
                if (storagePaths.size() == 1) dialog.setContentView(R.layout.custom_dialog_13);
                if (storagePaths.size() > 1) dialog.setContentView(R.layout.custom_dialog_14);

                final EditText pathEdit = (EditText) dialog.findViewById(R.id.editText1);
                pathEdit.setText(path);

                if (storagePaths.size() == 1) {
                    // Single-volume layout: one preset radio for the only storage root.
                    OptimizerUtils.applyRadioButtonTypeface((RadioButton)dialog.findViewById(R.id.radioButton1),activity);
                    final RadioButton firstRadio = (RadioButton)dialog.findViewById(R.id.radioButton1);
                    firstRadio.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Fills in the root plus "/Optimizer"; for example, a root of /mnt/a
                            // gives /mnt/a/Optimizer. The user can still edit the text before
                            // pressing OK.
                            pathEdit.setText(storagePaths.get(0) + "/Optimizer");
                        }
                    });
                    // contentEquals needs an exact match, so a path with a trailing slash or
                    // different casing leaves the radio unchecked.
                    if (path.contentEquals(storagePaths.get(0)+"/Optimizer")) firstRadio.setChecked(true);
                }


                if (storagePaths.size() > 1) {
                    OptimizerUtils.applyRadioButtonTypeface((RadioButton)dialog.findViewById(R.id.radioButton1),activity);
                    OptimizerUtils.applyRadioButtonTypeface((RadioButton)dialog.findViewById(R.id.radioButton2),activity);

                    final RadioButton firstRadio = (RadioButton)dialog.findViewById(R.id.radioButton1);
                    final RadioButton secondRadio = (RadioButton)dialog.findViewById(R.id.radioButton2);

                    // Each radio unchecks the other by hand on click, so at most one stays checked
                    // after a click.
                    firstRadio.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            pathEdit.setText(storagePaths.get(0) + "/Optimizer");
                            secondRadio.setChecked(false);
                        }
                    });
                    // Only the second radio gets its label here; the first keeps the text from the
                    // layout.
                    secondRadio.setText(getString(R.string.storage) + " 1");
                    secondRadio.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            pathEdit.setText(storagePaths.get(1) + "/Optimizer");
                            firstRadio.setChecked(false);
                        }
                    });
                    // Pre-checks whichever preset equals the starting path exactly. Neither is
                    // checked for a custom path.
                    if (path.contentEquals(storagePaths.get(0)+"/Optimizer")) firstRadio.setChecked(true);
                    if (path.contentEquals(storagePaths.get(1)+"/Optimizer")) secondRadio.setChecked(true);
                }

                final Dialog finalDialog = dialog;
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
                ((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Empty text is ignored and the dialog simply closes. Any other text
                            // goes to setBackupPath, which checks it and may open its own
                            // follow-up dialog while this one closes.
                            String path = pathEdit.getText().toString();
                            if (!path.contentEquals("")) {
                                setBackupPath(path);
                            }
                        } catch (Exception ignored) {
                        }
                        finalDialog.dismiss();
                    }
                });
                ((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
                    // The folder browser is started with request code 50 and begins at the text
                    // currently typed. Its chosen folder comes back through
                    // OptimizerSettings.pickedFolder and not through the result intent.
                    public void onClick(View v) {
                        // Closes first so the browser opens over the settings screen. Starting it
                        // from the fragment sends its result to this fragment's onActivityResult.
                        finalDialog.dismiss();
                        try {
                            Intent intent = new Intent(activity, FolderFileList.class);
                            intent.putExtra("mPath", pathEdit.getText().toString());
                            intent.putExtra("pickFolder", true);
                            startActivityForResult(intent, 50);
                        } catch (Exception ignored) {
                        }
                    }
                });
                ((Button)dialog.findViewById(R.id.button3)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finalDialog.dismiss();
                    }
                });
                OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button1), activity);
                OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button2), activity);
                OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button3), activity);

                OptimizerUtils.applyTypeface((TextView)dialog.findViewById(R.id.textView1), activity);
                OptimizerUtils.applyEditTextTypeface((EditText)dialog.findViewById(R.id.editText1), activity);

                // Keeps the soft keyboard up so the path can be typed straight away.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Stores path as the backup folder only after it passes a check for the running API level.
     * pendingPath is recorded first so a later grant result can reopen the dialog with the same
     * text. Returns false only when it has opened another dialog (SD card or storage access). It
     * returns true otherwise, including when nothing was stored or an exception was dropped.
     */
    private boolean setBackupPath(String path) {
        try {
            this.pendingPath = path;
            // Probes a file inside the folder; for example, /mnt/a/Optimizer is tested as
            // /mnt/a/Optimizer/tmpFile. Passing the probe stores the path on any API level.
            if (OptimizerUtils.canWriteToPath(activity, path + "/tmpFile")) {
                OptimizerUtils.putStringPreference(activity, "backup_path", path);
                backupPathView.setText(Html.fromHtml(getString(R.string.backup_folder_path) + "<br><small>" +
                        path + "</small>"));
            } else {
                // may be less than 5.0 or on external sd card
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < 21) {
                    // external SD card check
                    File[] list = activity.getExternalFilesDirs(null);
                    if (list != null) {
                        for (File fs: list) {
                            // Stops at the first app files dir that cannot be written through the
                            // resolver, and offers that card's Optimizer folder instead. Otherwise
                            // the path, which failed the probe, is not stored.
                            if (fs != null && !OptimizerUtils.canWriteViaResolver(activity, fs.getPath())) {
                                showSdCardDialog(fs.getPath() + "/Optimizer");
                                return false;
                            }
                        }
                    }
                    // Reached when the list is null or every directory passed the resolver check.
                    // The failed path is not stored.
                    Toast.makeText(activity, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // API 21 and up: writing goes through a granted document tree, found by
                    // findDocumentFileForPath.
                    File fs = new File(path);
                    if (fs != null && fs.exists()) {
                        // The folder exists but no granted tree covers it, so the storage-access
                        // explanation is shown and nothing is stored.
                        if (OptimizerUtils.findDocumentFileForPath(path, activity) == null) {
                            OptimizerUtils.showLollipopStorageDialog(activity);
                            return false;
                        }
                        OptimizerUtils.putStringPreference(activity, "backup_path", path);
                        backupPathView.setText(Html.fromHtml(getString(R.string.backup_folder_path) + "<br><small>" +
                                path + "</small>"));
                    } else {
                        // non existing file: create it inside its parent
                        DocumentFile parentDir = OptimizerUtils.findDocumentFileForPath(fs.getParent(), activity);
                        // The parent folder has no granted tree either, so the same storage dialog
                        // is shown.
                        if (parentDir == null) {
                            OptimizerUtils.showLollipopStorageDialog(activity);
                            return false;
                        }

                        // Only the last path segment is created; for example, /mnt/a/Optimizer
                        // creates Optimizer under the tree found for /mnt/a.
                        parentDir.createDirectory(fs.getName());
                        OptimizerUtils.putStringPreference(activity, "backup_path", path);
                        backupPathView.setText(Html.fromHtml(getString(R.string.backup_folder_path) + "<br><small>" +
                                path + "</small>"));
                    }
                } else {
                    // Below API 19, a failed probe leaves no other route, so only a failure toast
                    // is shown.
                    Toast.makeText(activity, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Explains the API 19/20 SD-card limit and offers backupPath, the Optimizer folder under the
     * app's own directory on that card. Yes reopens the backup dialog prefilled with that path so
     * the user can confirm it with OK; Cancel only closes.
     */
    private void showSdCardDialog(final String backupPath) {
        try {
            // Message built as HTML: the explanation, the suggested folder in colour with a
            // trailing slash, then a small "more info" link.
            String sdCardPermissionMsg = getString(R.string.sd_card_kitkat_info)+" ";
            sdCardPermissionMsg += getString(R.string.except_for_this_location) + ":<br><br><font color=\"#4285F4\">" +
                    backupPath + "/</font><br><br>";
            sdCardPermissionMsg += getString(R.string.use_to_this_location);
            sdCardPermissionMsg += "<br><br><small><font color=\"#6E8E9A\">("+getString(R.string.see_more_info_link) +
                    ":<br>" +
                    "<a href=\"https://info.example/posts/sd-card-access\">https://info.example/posts/sd-card-access</a>" +
                    ")</font></small>"+
                    "<br>";
            // show dialog
            final Dialog dialog = new Dialog(activity);
            // Title removal must come before setContentView, as in the other dialogs.
            try {dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);} catch (Exception ignored) {}
            dialog.setContentView(R.layout.custom_dialog_16);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
            ((TextView)dialog.findViewById(R.id.dMessage)).setText(Html.fromHtml(sdCardPermissionMsg));
            Button yesButton = (Button)dialog.findViewById(R.id.button1);
            Button cancelButton = (Button)dialog.findViewById(R.id.button2);
            // Button labels are set in code, overriding whatever the shared layout holds.
            yesButton.setText(R.string.yes);
            cancelButton.setText(R.string.cancel);
            OptimizerUtils.applyTypeface((TextView)dialog.findViewById(R.id.dMessage), activity);
            OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button1), activity);
            OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button2), activity);

            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing the suggested folder as startPath skips the stored path, so the edit
                    // box shows the SD-card location.
                    showBackupDialog(backupPath);
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            ((TextView)dialog.findViewById(R.id.dMessage)).setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
        }
    }


    /**
     * Reads the stored account with "" as the no-account value. Offline, it only shows a toast and
     * redraws the row from the stored state. Online, it builds a full-Drive-scope credential. With
     * a stored account it marks the row connected and offers disconnect (mode 1); without one it
     * opens the account chooser, whose result arrives as request code 2.
     */
    private void connectDrive() {
        driveUsername = OptimizerUtils.getStringPreference(activity, "google_drive_username", "");
        // check for network before starting the login flow
        if (OptimizerUtils.hasNetworkConnection(activity)) {
            try {
                List<String> scopes = new ArrayList<String>();
                scopes.add(DriveScopes.DRIVE);
                // This credential is kept in the field because a later disconnect takes its token
                // from it.
                driveCredential = GoogleAccountCredential.usingOAuth2(activity, scopes);
                if (!driveUsername.contentEquals("")) {
                    driveCredential.setSelectedAccountName(driveUsername);
                    driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                    driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                            "<br><small>" + getString(R.string.connected_as) + ": " + driveUsername + "</small>"));
                    // Mode 1 means the OK button revokes access. The connected look set just above
                    // stays unless the revoke succeeds.
                    showDisconnectDialog(1);
                } else {
                    // Started from the fragment, so the chosen account comes back to this
                    // fragment's onActivityResult, case 2.
                    this.startActivityForResult(driveCredential.newChooseAccountIntent(), 2);
                }
            } catch (Exception e) {}
        } else {
            Toast.makeText(activity, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            if (driveUsername.contentEquals("")) {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                        "<br><small>" + getString(R.string.not_connected) + "</small>"));
            } else {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                        "<br><small>" + getString(R.string.connected_as) + ": " + driveUsername + "</small>"));
            }
        }
    }


    /**
     * mode 1 revokes the Drive token on OK. Any other mode only closes the dialog and resets
     * finishOnDriveConnect.
     */
    private void showDisconnectDialog(final int mode) {
        // 1 = disconnect
        final Dialog dialog = new Dialog(activity);
        // Sits outside the try, so a failure here propagates to the caller; connectDrive catches
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.setContentView(R.layout.custom_dialog_2);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
            ((TextView)dialog.findViewById(R.id.dMessage)).setText(R.string.disconnect_msg);
            Button yesButton = (Button)dialog.findViewById(R.id.button1);
            yesButton.setText(R.string.ok);
            // The dialog closes at once on OK. The revoke task shows its own wait dialog and
            // updates the row only when it succeeds.
            yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mode == 1) {
                        // disconnect
                        new DisconnectDriveTask().execute();
                    }
                    // Set on OK whatever the mode, so the next successful connect closes the
                    // screen.
                    OptimizerSettings.finishOnDriveConnect = true;
                    dialog.dismiss();
                }
            });
            ((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button1), activity);
            OptimizerUtils.applyButtonTypeface((Button)dialog.findViewById(R.id.button2), activity);
            // Styles the dialog's title view, which comes from the shared layout.
            OptimizerUtils.applyTypeface((TextView)dialog.findViewById(R.id.app_name), activity);
            OptimizerUtils.applyTypeface((TextView)dialog.findViewById(R.id.dMessage), activity);
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Inner class so it can reach driveCredential, driveView and progressDialog. onPreExecute and
     * finishDisconnect run on the UI thread. doInBackground fetches and revokes the token on a
     * worker thread, because GoogleAccountCredential.getToken blocks and must not run on the main
     * thread.
     */
    class DisconnectDriveTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the worker thread. A null token skips the revoke and leaves failed at true.
         */
        String token = null;
        /**
         * Starts as true so only an explicit successful revoke counts as success.
         */
        boolean failed = true;

        @Override
        protected void onPostExecute(Void result) {
            finishDisconnect(result);
        }

        protected void finishDisconnect(Void result) {
            // Dismisses whichever dialog is in the shared field, which may already have been
            // closed by its own cancel button.
            if (progressDialog != null) progressDialog.dismiss();
            // The stored account is cleared only when revokeGoogleToken returned true. A null
            // token or an exception while getting or revoking it leaves failed set, so the
            // account is kept.
            if (!failed) {
                Toast.makeText(activity, getString(R.string.completed_successfully), Toast.LENGTH_SHORT).show();
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                        "<br><small>" + getString(R.string.not_connected) + "</small>"));
                OptimizerSettings.finishOnDriveConnect = true;
                // Removing the stored name makes the next connectDrive call open the account
                // chooser instead of the disconnect dialog.
                OptimizerUtils.removePreferences(activity, new String[]{"google_drive_username"});
            }
        }
        @Override
        protected void onPreExecute() {
            try {
                progressDialog = OptimizerUtils.createDialog(activity, R.layout.please_wait, true);
                ((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
                    // The wait dialog's button only hides the dialog. The task keeps running, and
                    // its result is still applied afterwards.
                    public void onClick(View v) {progressDialog.dismiss();}
                });
                progressDialog.show();
            } catch (Exception ignored) {}
        }

        protected Void doInBackground(Void... unused) {
            try {
                token = driveCredential.getToken();
                if (token != null) {
                    // failed becomes false only when revokeGoogleToken reports success for this
                    // token.
                    failed = !OptimizerUtils.revokeGoogleToken(activity, token);
                }
            } catch (Exception e) {
                failed = true;
            }
            return null;
        }
    }

    /**
     * Checks that the chosen account can reach Drive by listing its top-level folders. The outcome
     * is passed to finishConnect through two fields. authIntent means consent is needed, and the
     * consent screen opens as request code 1. Neither field set means success, so the username is
     * stored. authFailed alone means failure.
     */
    class ConnectDriveTask extends AsyncTask<String, Integer, Void> {

        /**
         * Set for every exception path, including the consent case, where authIntent is also set.
         */
        boolean authFailed = false;
        /**
         * Non-null only when the exception carried a consent intent. finishConnect checks it
         * before authFailed.
         */
        Intent authIntent = null;

        @Override
        protected Void doInBackground(String... params) {
            return listRootFolders(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishConnect(result);
        }

        protected void finishConnect(Void result) {
            //stop the progress dialog
            try {
                // Wrapped because the dialog may belong to a window that is gone by the time the
                // task finishes.
                if ((progressDialog != null)) progressDialog.dismiss();
            } catch (Exception ignored) {}
            if (authIntent != null) {
                // Consent finishes in onActivityResult case 1, which applies the same success
                // steps as the branch below.
                startActivityForResult(authIntent, 1);
            } else if (!authFailed) {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                        "<br><small>" + getString(R.string.connected_as) + ": " + driveUsername + "</small>"));
                OptimizerUtils.putStringPreference(activity, "google_drive_username", driveUsername);
                // The screen closes after connecting only while finishOnDriveConnect is set. The flag
                // is then set back to true for the next connect.
                if (OptimizerSettings.finishOnDriveConnect) activity.finish();
                OptimizerSettings.finishOnDriveConnect = true;
            }

            // Failure without a consent intent: the row returns to not connected and a toast is
            // shown, while the stored name is left unchanged.
            if (authFailed && (authIntent == null)) {
                driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                        "<br><small>" + getString(R.string.not_connected) + "</small>"));
                Toast.makeText(activity, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog = OptimizerUtils.createDialog(activity, R.layout.please_wait, true);
                ((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {progressDialog.dismiss();}
                });
                progressDialog.show();
            } catch (Exception ignored) {}
        }

        /**
         * Runs on the worker thread and reads driveUsername, which the chooser result set before
         * execute(). Success is shown only by the absence of an exception. The folder list itself
         * only proves that the calls work.
         */
        protected Void listRootFolders(String... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            if (OptimizerUtils.hasNetworkConnection(activity)) {
                try {
                    List<String> scopes = new ArrayList<String>();
                    scopes.add(DriveScopes.DRIVE);
                    GoogleAccountCredential credential = null;
                    credential = GoogleAccountCredential.usingOAuth2(activity, scopes);
                    credential.setSelectedAccountName(driveUsername);
                    // The root URL can be overridden by the "drive_root_url" preference; otherwise
                    // the client library's default endpoint is used.
                    Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setRootUrl(OptimizerUtils.getStringPreference(activity, "drive_root_url", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName("Mobile Optimizer").build();

                        List userRootFolders = new ArrayList();
                        Drive.Files.List request = null;
                        do {
                            // Each pass builds a new request whose page token comes from the
                            // previous request object, which was given the next-page token at the
                            // end of the previous pass. On the first pass request is null, so the
                            // token is null.
                            request = service.files().list().setPageToken(request == null ? null : request.getPageToken());
                            // Matches only folders directly under the root that are not in the
                            // trash.
                            request.setQ("'root' in parents and " +
                                    "mimeType='application/vnd.google-apps.folder' and trashed=false");
                            FileList files = request.execute();
                            // getItems is the item list of a Drive v2 FileList response; each
                            // page's items are appended to the list.
                            userRootFolders.addAll(files.getItems());
                            // The loop stops when the response has no next-page token or an empty
                            // one. For example, with two pages the first pass stores "t2", and the
                            // second pass gets null and ends.
                            request.setPageToken(files.getNextPageToken());// set page token
                        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                } catch (UserRecoverableAuthIOException userRecoverableException) {
                    try {
                        // The exception carries the intent for the consent screen. Keeping it lets
                        // finishConnect start that screen instead of reporting a failure.
                        authIntent = userRecoverableException.getIntent();
                        authFailed = true;
                    } catch(Exception e) {
                        authFailed = true;
                        authIntent = null;
                    }
                } catch (IOException e) {
                    // Any other failure is a plain failure with no intent, which finishConnect
                    // shows as not connected.
                    authFailed = true;
                } catch (SecurityException e) {
                    authFailed = true;
                } catch (Exception e) {
                    authFailed = true;
                }
            }
            return null;
        }
    }

    /**
     * Request codes: 50 is the folder browser, 42 is the storage tree grant, 1 is Drive consent,
     * and 2 is the account chooser. Code 50 is checked through a shared static instead of
     * resultCode, so cancelling the browser leaves pickedFolder null and nothing reopens.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // The folder browser reports through the shared static, which is cleared after use so
            // that a later code 50 result with no pick does not reopen an old folder.
            if ((requestCode == 50) && (OptimizerSettings.pickedFolder != null)) {
                showBackupDialog(OptimizerSettings.pickedFolder);
                OptimizerSettings.pickedFolder = null;
            }

            // A granted tree is kept with read and write access across restarts, then the backup
            // dialog reopens with the path that needed the grant so the user can confirm it again.
            if (resultCode == Activity.RESULT_OK && requestCode==42) {
                if(Build.VERSION.SDK_INT>=21) {
                    Uri treeUri = data.getData();
                    activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    showBackupDialog(pendingPath);
                    // show info dialog
                    OptimizerUtils.showWritePermissionInfo(activity);
                }
            }

            // Codes 50 and 42 are handled above, so only the Drive codes are switched on here.
            switch (requestCode) {
                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        // Consent granted: the same steps as ConnectDriveTask success, using the
                        // account name saved from the chooser result.
                        driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_2, 0);
                        driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                                "<br><small>" + getString(R.string.connected_as) + ": " + driveUsername + "</small>"));
                        OptimizerUtils.putStringPreference(activity, "google_drive_username", driveUsername);
                        // Closes the screen only while the flag is set, then sets the flag back to
                        // true for the next connect.
                        if (OptimizerSettings.finishOnDriveConnect) activity.finish();
                        OptimizerSettings.finishOnDriveConnect = true;
                    } else {
                        // Consent refused or cancelled: the row shows not connected, and the
                        // stored name is left as it was.
                        driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                        driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                                "<br><small>" + getString(R.string.not_connected) + "</small>"));
                    }
                    break;
                case 2:
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        // A chooser result without an account name leaves the row unchanged and
                        // starts no task.
                        driveUsername = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (driveUsername != null) {
                            // The task reads the name from the field on its worker thread, so the
                            // field is set before execute().
                            new ConnectDriveTask().execute();
                        }
                    } else {
                        // A cancelled chooser, or one with no extras, shows the row as not
                        // connected.
                        driveView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_1, 0);
                        driveView.setText(Html.fromHtml(getString(R.string.google_drive) +
                                "<br><small>" + getString(R.string.not_connected) + "</small>"));
                    }
                    break;
            }
        } catch (Exception e) {}
    }

}
