/*
 * Shows a file browser as an Android list, opening at the path in the "mPath" extra, or at that
 * path's parent when it is not a directory. Each navigation starts a new FolderLoader, which lists
 * the folder in the background and hands each child to the UI thread through addEntry. It then
 * sorts the entries with folders first and binds them through a fresh FileAdapter. The fields
 * currentPath, entries, adapter, listView and listState are shared by the loader, the row tap and
 * long-press handlers, the breadcrumb bar and goUp. Tapping a folder goes down a level, tapping a
 * file opens it by extension, a long press offers deletion, and back goes up one level. With the
 * "pickFolder" extra, a button reveals itself that returns currentPath through
 * OptimizerSettings.pickedFolder.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Only doInBackground and addEntry run off the UI thread. addEntry never touches entries itself;
 * it posts the change to the UI thread.
 */
@SuppressLint("NewApi")
public class FolderFileList extends Activity {

	private ListView listView;
	private FileAdapter adapter;
	/**
	 * Absolute path of the folder on screen. It has no trailing slash except for the root "/",
	 * because goUp, the breadcrumbs and the tap handler all build it that way.
	 */
	private String currentPath;
	/**
	 * goUp sets this to true so that the next showResults restores listState. Tapping into a
	 * folder sets it back to false.
	 */
	private boolean restoreListState;
	/**
	 * Read from the "pickFolder" extra. When true, showResults makes button1 visible after each
	 * load.
	 */
	private boolean pickFolder;
	/**
	 * The list behind the adapter. Rows are appended only on the UI thread. It is cleared before
	 * each load and re-sorted in place afterwards, so it stays the same instance the adapter
	 * holds.
	 */
	private ArrayList<FileItem> entries;
	/**
	 * The ListView scroll state, saved when a folder row is tapped. It is restored when goUp
	 * returns to the parent.
	 */
	private Parcelable listState;
	private File currentFile;
	/**
	 * The DateFormat pattern from the "list_date_preference" preference, defaulting to
	 * "yyyy-MM-dd". It is read once in onCreate, so a changed preference shows only after the
	 * activity is created again.
	 */
	private String datePattern;
	/**
	 * Orders items by name, ignoring case. For example "b.txt" sorts before "C" because 'b' < 'c'.
	 */
	private static Comparator<FileItem> fileNameComparator = new Comparator() {
		public int compare(Object object1, Object object2) {
			return compareItems((FileItem) object1,
					(FileItem) object2);
		}

		// An ArrayIndexOutOfBoundsException from the comparison yields 0, so those two items count
		// as equal.
		public int compareItems(FileItem item1, FileItem item2) {
			int i = 0;
			try {
				i = item1.name.compareToIgnoreCase(item2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			return i;
		}
	};

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.folder_file_list);
		// The tracker is requested and the result is discarded. Any exception is swallowed, so the
		// browser still opens.
		try {
			((AppAndroidOptimizer) getApplication())
					.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		} catch (Exception e) {
		}
		// Default starting path, used when the extras carry no "mPath".
		currentPath = Environment.getExternalStorageDirectory().toString();
		entries = new ArrayList();
		datePattern = OptimizerUtils.getStringPreference(FolderFileList.this,
				"list_date_preference", "yyyy-MM-dd");
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				currentPath = extras.getString("mPath");
				// When the extra is absent this is false, and the pick button stays hidden.
				boolean pick = extras.getBoolean("pickFolder", false);
				if (pick) {
					pickFolder = true;
				}
				if (currentPath != null) {
					currentFile = new File(currentPath);
					// Paths that are missing or name a file fail isDirectory and fall back to the
					// parent. For example, "/sdcard/Download/a.txt" loads "/sdcard/Download".
					if (currentFile != null && currentFile.isDirectory()) {
						new FolderLoader().execute(new String[] { currentPath });
					} else {
						currentPath = new File(currentPath).getParent();
						new FolderLoader().execute(new String[] { currentPath });
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the browser at once, whatever the depth. Compare onBackPressed, which climbs one
	 * level.
	 */
	public void goBack(View view) {
		finish();
	}

	/**
	 * View click entry point that goes up a level, the same as the back key.
	 */
	public void onClickBackOneStep(View view) {
		goUp();
	}

	// Sorts by name, then puts folders before files
	private ArrayList<FileItem> sortEntries(ArrayList<FileItem> list) {
		// Because the list is sorted by name first and then split in order, each group keeps its
		// name order. For example, [b.txt, c/, A/] becomes A/, c/, b.txt. The same list object is
		// refilled and returned.
		try {
			Collections.sort(list, fileNameComparator);
			ArrayList folders = new ArrayList();
			ArrayList files = new ArrayList();
			Iterator<FileItem> iterator = list.iterator();
			while (iterator.hasNext()) {
				FileItem item = iterator.next();
				// Type 0 marks a folder. Any other type goes in the files group.
				if (item.type == 0) {
					folders.add(item);
				} else {
					files.add(item);
				}
			}
			list.clear();
			Iterator folderIterator = folders.iterator();
			while (folderIterator.hasNext()) {
				list.add((FileItem) folderIterator.next());
			}
			Iterator fileIterator = files.iterator();
			while (fileIterator.hasNext()) {
				list.add((FileItem) fileIterator.next());
			}
			folders.clear();
			files.clear();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Called from doInBackground. The append is posted to the UI thread, so entries is only
	 * changed there. These posts are queued before onPostExecute is delivered, so sorting sees the
	 * whole folder.
	 */
	private void addEntry(final String name, final String description,
			final Drawable icon, final int type, final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.icon = icon;
				item.type = type;
				item.path = path;
				entries.add(item);
			}
		});
	}

	/**
	 * The unit index is the whole part of log base 1024 of the size. For 1536,
	 * log10(1536)/log10(1024) ≈ 1.06 gives i = 1, and 1536/1024 = 1.5 gives "1.5 KB". Zero or
	 * negative sizes give a bare "0" with no unit.
	 */
	private static String formatSize(long size) {
		String s;
		if (size <= 0L) {
			s = "0";
		} else {
			String[] units = { "B", "KB", "MB", "GB", "TB" };
			int i = (int) (Math.log10(size) / Math.log10(1024.0D));
			// Uses digit grouping and at most one decimal place. For example 1126.4 MB prints as
			// "1,126.4 MB".
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
			double d = Math.pow(1024.0D, i);
			s = decimalFormat.format(size / d) + " " + units[i];
		}
		return s;
	}

	/**
	 * At "/" or "" there is nothing above, so the activity finishes. Otherwise the path is rebuilt
	 * from every segment except the last.
	 */
	private void goUp() {
		try {
			if (currentPath.contentEquals("/") || currentPath.contentEquals(""))
				finish();
			else {
				// Splitting on runs of slashes collapses "//", and split drops a trailing empty
				// piece. For example "/a/b/" gives ["", "a", "b"] and climbs to "/a".
				String[] segments = currentPath.split("/+");
				currentPath = "";
				// The loop has no condition of its own and ends at the break once i reaches the
				// last segment. That segment is never appended. For example "/storage/emulated/0"
				// becomes "/storage/emulated".
				for (int i = 0;; i++) {
					if (i >= -1 + segments.length) {
						if (!isFinishing()) {
							entries.clear();
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						// Climbing out of a single segment, such as "/storage", leaves an empty
						// string, which is turned into the root "/".
						if (currentPath.contentEquals(""))
							currentPath = currentPath + "/";
						if (!isFinishing())
							new FolderLoader()
									.execute(new String[] { currentPath });
						// Set after execute but before onPostExecute can run on this same UI
						// thread, so showResults for this load sees true and restores the parent's
						// scroll position.
						restoreListState = true;
						refreshPathBar();
						break;
					}
					if (!segments[i].contentEquals(""))
						currentPath = currentPath + "/" + segments[i];
				}
			}
		} catch (Exception e) {
			// Any failure while climbing closes the browser rather than leaving an undefined path.
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar from currentPath, with one clickable view per non-empty segment.
	 * Each view's tag holds the cumulative path. For example "/storage/emulated/0" gives crumbs
	 * tagged "/storage", "/storage/emulated" and "/storage/emulated/0".
	 */
	private void refreshPathBar() {
		try {
			LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
			if (pathLayout != null) {
				pathLayout.removeAllViews();
				if (currentPath != null) {
					String[] segments = currentPath.split("/");
					if (segments != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						int count = segments.length;
						String crumbPath = null;
						for (int index = 0; index < count; index++) {
							String segment = segments[index];
							if ((segment != null) && (!segment.contentEquals(""))) {
								LinearLayout crumbView;
								if (crumbPath == null)
									crumbPath = "/" + segment;
								else
									crumbPath = crumbPath + "/" + segment;
								// Inflating against the bar's parent without attaching gives the
								// crumb layout params. It is then added to the bar by hand below.
								crumbView = (LinearLayout) inflater.inflate(
										R.layout.path_elements,
										(ViewGroup) pathLayout
												.getParent(), false);
								((TextView) crumbView
										.findViewById(R.id.path_text))
										.setText(segment);
								((TextView) crumbView
										.findViewById(R.id.path_text))
										.setTag(crumbPath);
								((TextView) crumbView
										.findViewById(R.id.path_text))
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(
													View v) {
												// A tapped crumb loads the path in its tag. If
												// reading the tag fails, the browser loads "/"
												// instead.
												String tag = "";
												try {
													tag = (String) v
															.getTag();
												} catch (Exception e) {
													currentPath = "/";
													new FolderLoader()
															.execute(new String[] { currentPath });
													return;
												} catch (Throwable e) {
													currentPath = "/";
													new FolderLoader()
															.execute(new String[] { currentPath });
													throw e;
												}
												currentPath = tag;
												new FolderLoader()
														.execute(new String[] { currentPath });
											}
										});
								pathLayout.addView(crumbView);
							}
						}
					}
				}
				// Scrolls so that the deepest crumb, the current folder, is in view.
				scrollPathToEnd();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The scroll is posted to the view's UI-thread queue, so it runs after refreshPathBar returns.
	 * It does not run while the new crumbs are still being added. The extra thread only makes the
	 * post.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView pathScroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (pathScroll != null)
			new Thread(new Runnable() {
				public void run() {
					pathScroll.post(new Runnable() {
						public void run() {
							pathScroll.fullScroll(View.FOCUS_RIGHT);
						}
					});
				}
			}).start();
	}

	/**
	 * Picks a viewer from the extension with a case-sensitive endsWith, so "PHOTO.JPG" gets no
	 * match. Unmatched files show a dialog offering text, image, audio, video or a general opener.
	 * Each choice launches its opener and then dismisses the dialog.
	 */
	private void openFile(final String path) {
		try {
			if (path != null)
				if (path.endsWith(".apk")) {
					OptimizerUtils.installApk(this, path);
				} else if (path.endsWith(".txt")) {
					OptimizerUtils.openTextFile(this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					OptimizerUtils.openImageFile(this, path);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")) {
					OptimizerUtils.openAudioFile(this, path);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4")
						|| path.endsWith(".3gp")) {
					OptimizerUtils.openVideoFile(this, path);
				} else {
					final Dialog dialog = OptimizerUtils.createDialog(this,
							R.layout.custom_dialog_9, true);
					try {
						TextView appNameView = (TextView) dialog
								.findViewById(R.id.app_name);
						appNameView.setSelected(true);
						((TextView) dialog.findViewById(R.id.text))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										OptimizerUtils.openTextFile(
												FolderFileList.this, path);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.image))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										OptimizerUtils.openImageFile(
												FolderFileList.this, path);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.audio))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										OptimizerUtils.openAudioFile(
												FolderFileList.this, path);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.video))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										OptimizerUtils.openVideoFile(
												FolderFileList.this, path);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.general))
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										OptimizerUtils.openAnyFile(
												FolderFileList.this, path);
										dialog.dismiss();
									}
								});
						dialog.show();
					} catch (Exception e) {
					}
				}
		} catch (Exception e) {
		}
	}

	/**
	 * currentPath is the folder on screen at the moment of the tap, including any folder entered
	 * since the activity opened.
	 */
	public void onClickPickFolder(View view) {
		// The chosen folder is handed back through OptimizerSettings.pickedFolder rather than an activity
		// result.
		OptimizerSettings.pickedFolder = currentPath;
		finish();
	}

	/**
	 * Lists one folder per execution, and each navigation creates a new instance. onPreExecute
	 * clears the list and shows the progress bar. doInBackground queues the entries, and
	 * onPostExecute sorts and binds them.
	 */
	class FolderLoader extends AsyncTask<String, Integer, Void> {
		File folder;
		File[] files;

		FolderLoader() {
		}

		protected Void doInBackground(String... paths) {
			try {
				// Sets the worker thread to normal priority for the directory scan.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Each icon is loaded once per load. Every entry of that kind shares the same
				// Drawable instance.
				Drawable folderIcon = getResources().getDrawable(R.drawable.folder);
				Drawable apkIcon = getResources().getDrawable(
						R.drawable.default_app_icon);
				Drawable videoIcon = getResources().getDrawable(
						R.drawable.file_video);
				Drawable audioIcon = getResources().getDrawable(
						R.drawable.file_audio);
				Drawable imageIcon = getResources().getDrawable(
						R.drawable.file_image);
				Drawable textIcon = getResources().getDrawable(R.drawable.file_txt);
				Drawable fileIcon = getResources().getDrawable(R.drawable.file);
				folder = new File(paths[0]);
				// listFiles returns null when the path is not a readable directory. The list then
				// stays empty.
				files = folder.listFiles();
				if (files != null) {
					for (File file : files) {
						try {
							// Folders get type 0 and only a date as description. Everything else
							// gets type 1 and "size | date". For example a 2048-byte notes.txt
							// shows "2 KB | " followed by its formatted date.
							if (file.isDirectory()) {
								addEntry(file.getName(),
										(String) DateFormat.format(datePattern,
												file.lastModified()),
										folderIcon, 0, file.getAbsolutePath());
							} else if (file.getName().endsWith(".txt")) {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										textIcon, 1, file.getAbsolutePath());
							} else if (file.getName().endsWith(".jpg")
									|| file.getName().endsWith(".png")) {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										imageIcon, 1, file.getAbsolutePath());
							} else if (file.getName().endsWith(".mp3")
									|| file.getName().endsWith(".wav")) {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										audioIcon, 1, file.getAbsolutePath());
							} else if (file.getName().endsWith(".avi")
									|| file.getName().endsWith(".mp4")
									|| file.getName().endsWith(".3gp")) {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										videoIcon, 1, file.getAbsolutePath());
							} else if (file.getName().endsWith(".apk")) {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										apkIcon, 1, file.getAbsolutePath());
							} else {
								addEntry(file.getName(),
										formatSize(file.length())
												+ " | "
												+ (String) DateFormat.format(datePattern,
														file.lastModified()),
										fileIcon, 1, file.getAbsolutePath());
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the UI thread before the scan. It empties the shared list so the new folder's
		 * entries are not appended to the old ones.
		 */
		@Override
		protected void onPreExecute() {
			try {
				if (!isFinishing()) {
					try {
						if (entries != null && !entries.isEmpty()) {
							entries.clear();
						}
						if (adapter != null && !adapter.isEmpty()) {
							adapter.clear();
						}
					} catch (Exception e) {
					}

					// The list view is first looked up here, so listView stays null until a load
					// has started.
					listView = ((ListView) findViewById(R.id.folder_file_lock_list));
					if (listView != null) {
						listView.setVisibility(View.GONE);
					}
					ProgressBar progressBar = ((ProgressBar) findViewById(R.id.barloading));
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		protected void onPostExecute(Void result) {
			showResults(result);
		}

		/**
		 * onPostExecute already runs on the UI thread, so runOnUiThread runs this body at once. A
		 * finishing activity is left untouched.
		 */
		protected void showResults(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						// sortEntries returns the same list it was given, so entries keeps its
						// identity.
						entries = sortEntries(entries);
						// A fresh adapter is built for every load around the sorted entries.
						adapter = new FileAdapter(FolderFileList.this,
								R.layout.folder_file_row, entries);
						if (listView != null && adapter != null) {
							listView.setCacheColorHint(Color.TRANSPARENT);
							listView.setAdapter(adapter);
							// The saved scroll position is applied only when arriving through
							// goUp.
							if (listState != null && restoreListState == true) {
								listView.onRestoreInstanceState(listState);
							}
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView parent,
										View view, int position, long id) {
									runOnUiThread(new Runnable() {
										public void run() {
											// The holder carries the type and path copied from the
											// bound item in getView.
											ViewHolder holder = (ViewHolder) view
													.getTag();
											if (holder != null) {
												if (holder.type == 0) {
													// Saved before leaving, so that climbing back
													// restores where the user was.
													listState = listView
															.onSaveInstanceState();
													entries.clear();
													// The root has no trailing segment to separate, so
													// this branch avoids a double slash. For example "/"
													// plus "DCIM" gives "/DCIM", while "/DCIM" plus
													// "Camera" gives "/DCIM/Camera".
													if (currentPath
															.contentEquals("/")) {
														currentPath = currentPath
																+ holder.nameView
																		.getText();
														new FolderLoader()
																.execute(new String[] { currentPath });
														restoreListState = false;
													} else {
														currentPath += "/"
																+ holder.nameView
																		.getText();
														new FolderLoader()
																.execute(new String[] { currentPath });
														restoreListState = false;
													}
												} else {
													openFile(holder.path);
												}
											}
										}
									});
								}
							});
							// A long press opens a dialog with the item's name and icon. Its
							// textView1 is labelled delete and removes the item.
							listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(AdapterView parent,
										View view, int position, long id) {

									final ViewHolder holder = ((ViewHolder) view
											.getTag());
									if (holder != null) {
										final Dialog dialog = OptimizerUtils
												.createDialog(
														FolderFileList.this,
														R.layout.custom_dialog_5,
														true);

										TextView appNameView = (TextView) dialog
												.findViewById(R.id.app_name);
										appNameView.setText(holder.nameView
												.getText().toString());
										appNameView.setSelected(true);

										// getView stores the FileItem on the name view, so the
										// dialog can reach its icon, type and path.
										FileItem item = (FileItem) holder.nameView
												.getTag();
										if (item != null)
											if (Build.VERSION.SDK_INT > 15) {
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackground(item.icon);
											} else {
												((ImageView) dialog
														.findViewById(R.id.app_icon))
														.setBackgroundDrawable(item.icon);
											}
										((TextView) dialog
												.findViewById(R.id.textView1))
												.setText(R.string.delete);

										OptimizerUtils.applyTypeface(
												appNameView,
												FolderFileList.this);
										OptimizerUtils
												.applyTypeface(
														(TextView) dialog
																.findViewById(R.id.textView1),
														FolderFileList.this);
										OptimizerUtils
												.applyTypeface(
														(TextView) dialog
																.findViewById(R.id.textView2),
														FolderFileList.this);
										((TextView) dialog
												.findViewById(R.id.textView1))
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														// The file is deleted only when the row's exit
														// animation ends.
														Animation exitAnim = OptimizerUtils
																.getRandomExitAnimation(FolderFileList.this);
														exitAnim.setAnimationListener(new Animation.AnimationListener() {

															@Override
															public void onAnimationStart(
																	Animation animation) {
															}

															@Override
															public void onAnimationRepeat(
																	Animation animation) {
															}

															@Override
															public void onAnimationEnd(
																@SuppressWarnings("unused") Animation anim) {
																runOnUiThread(new Runnable() {
																	public void run() {
																		try {
																			// On API 21 and up this holds the URI of the
																			// document found for "/". The fallback delete is
																			// skipped when it resolves to that same root.
																			String tree = "";

																			if (Build.VERSION.SDK_INT >= 21) {
																				android.support.v4.provider.DocumentFile rootDocument = OptimizerUtils
																						.findDocumentFileForPath(
																								"/",
																								FolderFileList.this);
																				if (rootDocument != null)
																					tree = rootDocument
																							.getUri()
																							.toString();
																			}
																			// Folders are deleted with deleteDirectoryContents.
																			// On API 21 and up, a false result falls back to a
																			// DocumentFile delete. API 19 and 20 use
																			// MediaFileHelper through deleteWithMediaFallback.
																			if (item.type == 0) {
																				if (Build.VERSION.SDK_INT >= 21) {
																					if (!OptimizerUtils
																							.deleteDirectoryContents(new File(
																									item.path))) {
																						android.support.v4.provider.DocumentFile res = OptimizerUtils
																								.findDocumentFileForPath(
																										new File(
																												item.path)
																												.getPath(),
																										FolderFileList.this);
																						if (res != null
																								&& !res.getUri()
																										.toString()
																										.contentEquals(
																												tree))
																							res.delete();
																					}
																				} else if (Build.VERSION.SDK_INT >= 19) {
																					MediaFileHelper mediaFileHelper = new MediaFileHelper(
																							getContentResolver());
																					OptimizerUtils
																							.deleteWithMediaFallback(
																									new File(
																											item.path),
																									mediaFileHelper);
																				} else {
																					OptimizerUtils
																							.deleteDirectoryContents(new File(
																									item.path));
																				}
																			} else {
																				// Files are first deleted with File.delete. On
																				// failure, API 21 and up fall back to DocumentFile
																				// and API 19 and 20 to MediaFileHelper.
																				if (Build.VERSION.SDK_INT >= 21) {
																					if (!new File(
																							item.path)
																							.delete()) {
																						android.support.v4.provider.DocumentFile result = OptimizerUtils
																								.findDocumentFileForPath(
																										item.path,
																										FolderFileList.this);
																						if (result != null
																								&& !result
																										.getUri()
																										.toString()
																										.contentEquals(
																												tree))
																							result.delete();
																					}
																				} else if (Build.VERSION.SDK_INT >= 19) {
																					File delFile = new File(
																							item.path);
																					if (!delFile
																							.delete()) {
																						MediaFileHelper mediaFileHelper = new MediaFileHelper(
																								getContentResolver());
																						mediaFileHelper
																								.deleteFile(delFile);
																					}
																				} else {
																					new File(
																							item.path)
																							.delete();
																				}
																			}
																			// FileItem does not override equals, so this removes
																			// the exact object bound to the row.
																			entries.remove(item);
																			adapter.notifyDataSetChanged();
																		} catch (Exception e) {
																		}
																	}
																});
															}
														});
														// view is the long-pressed row, so only that row
														// animates out.
														view
																.startAnimation(exitAnim);
														dialog.dismiss();
													}
												});

										dialog.show();
									}
									// Returning true consumes the long press, so no item click
									// follows it.
									return true;
								}
							});
							try {
								// The list fades in and the progress bar hides, reversing what
								// onPreExecute did.
								listView.setVisibility(View.VISIBLE);
								Animation anim = AnimationUtils.loadAnimation(
										FolderFileList.this, R.anim.fade_in_2);
								listView.startAnimation(anim);
								ProgressBar progressBar = ((ProgressBar) findViewById(R.id.barloading));
								if (progressBar != null)
									progressBar.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}
						// The breadcrumbs are rebuilt after every load, including loads started
						// from a crumb tap.
						refreshPathBar();
						if (pickFolder == true) {
							((Button) findViewById(R.id.button1))
									.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	/**
	 * Per-row view cache that also copies the bound item's type and path for the click handlers.
	 */
	class ViewHolder {
		ImageView iconView;
		int type;
		String path;
		TextView nameView;
		TextView descriptionView;
	}

	/**
	 * One list entry. Type is 0 for folders and 1 for files, which is what sortEntries and the
	 * click handlers test.
	 */
	protected class FileItem {
		protected Drawable icon;
		protected String name;
		protected String description;
		protected int type;
		protected String path;

		protected FileItem() {
		}
	}

	/**
	 * items is the same list as the activity's entries. holder is a field reused across calls and
	 * is only meaningful during a single getView.
	 */
	private class FileAdapter extends ArrayAdapter<FolderFileList.FileItem> {
		private ArrayList<FolderFileList.FileItem> items;
		private ViewHolder holder;

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FolderFileList.FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try {
				v = convertView;
				// A recycled row keeps its holder in its tag, so its child views are not looked up
				// again.
				if (v != null) {
					holder = ((ViewHolder) v.getTag());
				} else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.folder_file_row, parent, false);

					holder = new ViewHolder();

					holder.iconView = ((ImageView) v.findViewById(R.id.icon));
					holder.nameView = ((TextView) v.findViewById(R.id.name));
					holder.nameView.setSelected(true);
					holder.descriptionView = ((TextView) v.findViewById(R.id.description));

					v.setTag(holder);
				}
				FolderFileList.FileItem item = this.items.get(position);
				if (item != null) {
					// Storing the item on the name view lets the long-press dialog find the item
					// to show its icon, delete its path and remove it.
					holder.nameView.setTag(item);
					if (Build.VERSION.SDK_INT > 15) {
						holder.iconView.setBackground(item.icon);
					} else {
						holder.iconView.setBackgroundDrawable(item.icon);
					}

					holder.nameView.setText(item.name);
					holder.descriptionView.setText(item.description);
					holder.type = item.type;

					holder.path = item.path;
				}
			} catch (Exception e) {
				// Any failure while binding a row closes the activity.
				FolderFileList.this.finish();
			}
			return v;
		}
	}

	/**
	 * Back climbs one folder instead of finishing. It finishes only at the root.
	 */
	public void onBackPressed() {
		goUp();
	}

	/**
	 * The "analytics" preference defaults to true and is read again at each start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	/**
	 * The same preference is read again here. Start and stop are each reported only while it is
	 * true.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
