package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The folder browser FolderFileList, as the junk cleaner's "view" opens it: sorted
 * listing, breadcrumbs, opening folders and files, going up, and delete on long press.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFileListTest {

	private File download;

	@Before
	public void setUp() throws Exception {
		// External storage is marked mounted first, so the Download folder and the files below are
		// written where the browser will read them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download = new File(Environment.getExternalStorageDirectory(), "Download");
		// The names mix upper and lower case ("Alpha", "zeta", "A.apk", "b.txt"), so the expected
		// order proves the sort ignores case. "Alpha" holds one file and "zeta" stays empty.
		write(new File(download, "Alpha/inner.txt"), "hello");
		new File(download, "zeta").mkdirs();
		// Five bytes, which the row's description shows as "5 B".
		write(new File(download, "b.txt"), "12345");
		write(new File(download, "A.apk"), "apk");
		write(new File(download, "c.bin"), "bin");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Opens the browser as the cleaner's "view" does: on an APK file, which shows its folder. */
	private static FolderFileList open(File path) throws InterruptedException {
		Intent intent = new Intent().putExtra("mPath", path.getPath());
		FolderFileList activity = Robolectric.buildActivity(FolderFileList.class, intent).setup().get();
		waitForList(activity);
		return activity;
	}

	/** Idles the main looper while the folder loads on its background thread. */
	private static void waitForList(FolderFileList activity) throws InterruptedException {
		View list = activity.findViewById(R.id.folder_file_lock_list);
		// This waits at most 200 rounds of 20 ms sleep plus 50 ms idle, about 14 seconds. The
		// assertion below fails if the list never becomes visible.
		for (int i = 0; i < 200 && list.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	private static ListView list(FolderFileList activity) {
		return (ListView) activity.findViewById(R.id.folder_file_lock_list);
	}

	/** The row views the list's adapter binds, in order. */
	private static List<View> rows(FolderFileList activity) {
		ListView list = list(activity);
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing no recycled view makes the adapter bind every position into a view of its
			// own, so rows taken earlier are not overwritten.
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	private static String names(FolderFileList activity) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(activity)) {
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names.toString();
	}

	private static String crumbs(FolderFileList activity) {
		LinearLayout path = (LinearLayout) activity.findViewById(R.id.path);
		List<String> crumbs = new ArrayList<String>();
		for (int i = 0; i < path.getChildCount(); i++) {
			crumbs.add(((TextView) path.getChildAt(i).findViewById(R.id.path_text)).getText().toString());
		}
		return crumbs.toString();
	}

	private static View tap(FolderFileList activity, String name) {
		ListView list = list(activity);
		List<View> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(((TextView) rows.get(i).findViewById(R.id.name)).getText().toString())) {
				// The position is passed as the id as well. Only the position and the row view
				// tell the listener which entry was tapped.
				list.performItemClick(rows.get(i), i, i);
				return rows.get(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static View longPress(FolderFileList activity, String name) {
		ListView list = list(activity);
		List<View> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(((TextView) rows.get(i).findViewById(R.id.name)).getText().toString())) {
				// The listener is called directly, so this throws if the list has no long-click
				// listener set.
				list.getOnItemLongClickListener().onItemLongClick(list, rows.get(i), i, i);
				return rows.get(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private static String crumbPath(File folder) {
		StringBuilder crumbs = new StringBuilder();
		// Empty segments from the leading "/" are dropped. For example, "/sdcard/Download" gives
		// "[sdcard, Download]", one crumb per folder.
		for (String segment : folder.getPath().split("/")) {
			if (segment.length() > 0) {
				crumbs.append(crumbs.length() == 0 ? "[" : ", ").append(segment);
			}
		}
		return crumbs.append("]").toString();
	}

	@Test
	public void browseSortedFoldersWithBreadcrumbsAndOpenFiles() throws Exception {
		FolderFileList activity = open(new File(download, "A.apk"));
		// folders first, then files, each by name without regard to case
		assertEquals("[Alpha, zeta, A.apk, b.txt, c.bin]", names(activity));
		assertEquals(crumbPath(download), crumbs(activity));
		// Index 3 is "b.txt" in the sorted order: two folders, then "A.apk", then "b.txt".
		View text = rows(activity).get(3);
		String date = DateFormat.format("yyyy-MM-dd", new File(download, "b.txt").lastModified()).toString();
		assertEquals("5 B | " + date, ((TextView) text.findViewById(R.id.description)).getText().toString());

		tap(activity, "Alpha");
		waitForList(activity);
		assertEquals("[inner.txt]", names(activity));
		assertEquals(crumbPath(new File(download, "Alpha")), crumbs(activity));
		// Back inside a subfolder returns to its parent instead of finishing the activity.
		activity.onBackPressed();
		waitForList(activity);
		assertEquals("[Alpha, zeta, A.apk, b.txt, c.bin]", names(activity));
		assertFalse(activity.isFinishing());

		tap(activity, "b.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + new File(download, "b.txt").getPath(), view.getDataString());
		assertEquals("text/*", view.getType());
		// a file of no known kind asks what to open it as
		tap(activity, "c.bin");
		ShadowDialog.getLatestDialog().findViewById(R.id.image).performClick();
		view = shadowOf(activity).getNextStartedActivity();
		assertEquals("file://" + new File(download, "c.bin").getPath(), view.getDataString());
		assertTrue(view.getType().startsWith("image/"));

		// the crumb before the last opens the folder above
		LinearLayout path = (LinearLayout) activity.findViewById(R.id.path);
		// The last crumb is the current folder, so the one before it is the parent.
		path.getChildAt(path.getChildCount() - 2).findViewById(R.id.path_text).performClick();
		waitForList(activity);
		assertEquals(crumbPath(download.getParentFile()), crumbs(activity));
		assertTrue(names(activity).contains("Download"));
	}

	@Test
	public void longPressDeletesFilesAndFolders() throws Exception {
		FolderFileList activity = open(download);
		longPress(activity, "b.txt");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.delete), ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		dialog.findViewById(R.id.textView1).performClick();
		// Gives the delete and the row's removal one second to finish on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(new File(download, "b.txt").exists());
		assertEquals("[Alpha, zeta, A.apk, c.bin]", names(activity));

		longPress(activity, "Alpha");
		ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(new File(download, "Alpha").exists());
		assertEquals("[zeta, A.apk, c.bin]", names(activity));

		// The list scrolls while the row animates out, so its view is rebound to another entry:
		// the pressed file is still the one deleted.
		View row = longPress(activity, "c.bin");
		ShadowDialog.getLatestDialog().findViewById(R.id.textView1).performClick();
		// Before the delete runs, the pressed row view is rebound to position 1 ("A.apk"). The
		// asserts below check that "c.bin" goes and "A.apk" stays.
		list(activity).getAdapter().getView(1, row, list(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(new File(download, "c.bin").exists());
		assertTrue(new File(download, "A.apk").exists());
		assertEquals("[zeta, A.apk]", names(activity));
	}
}
