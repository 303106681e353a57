package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The privacy cleaner, from the tools page through the scan to the chosen categories emptied. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCleanerTest {

	/**
	 * The device's call log, SMS, MMS and browser providers: rows per authority, a query answers the
	 * projection from them, a delete removes the rows its selection names (null, "col = v" or
	 * "col != v", the forms the cleaner sends) and is recorded.
	 */
	public static class Rows extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instances itself. Every registered
		 * authority shares these maps, which setUp clears.
		 */
		static final Map<String, List<Map<String, String>>> tables = new HashMap<>();
		static final List<String> deletes = new ArrayList<>();

		static void add(String authority, String... pairs) {
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < pairs.length; i += 2) {
				row.put(pairs[i], pairs[i + 1]);
			}
			List<Map<String, String>> table = tables.get(authority);
			if (table == null) {
				tables.put(authority, table = new ArrayList<>());
			}
			table.add(row);
		}

		static int count(String authority) {
			return tables.containsKey(authority) ? tables.get(authority).size() : 0;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection, args and sort order are ignored. A projected column that a row lacks
			// comes back as null, and a missing table gives an empty cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			List<Map<String, String>> table = tables.get(uri.getAuthority());
			for (int i = 0; table != null && i < table.size(); i++) {
				Object[] values = new Object[projection.length];
				for (int j = 0; j < projection.length; j++) {
					values[j] = table.get(i).get(projection[j]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Each delete is recorded as the URI and then the selection before any row is touched,
			// so a null selection reads "... null". Tests compare this list in exact order.
			deletes.add(uri + " " + selection);
			String[] parts = selection == null ? null : selection.split(" ");
			int count = 0;
			List<Map<String, String>> table = tables.get(uri.getAuthority());
			// With no table for the authority the loop never runs and the delete reports 0.
			for (Iterator<Map<String, String>> it = table == null ? null : table.iterator(); it != null && it.hasNext();) {
				Map<String, String> row = it.next();
				// A null selection removes every row. Otherwise the selection is split into three
				// tokens, column, operator and value. "=" removes rows whose column equals the
				// value, and "!=" removes the rest, including rows that lack the column. Selection
				// args are ignored.
				if (parts == null || parts[2].equals(row.get(parts[0])) == parts[1].equals("=")) {
					it.remove();
					count++;
				}
			}
			return count;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A provider that refuses every delete, as the call log does without its permission. */
	public static class RefusingRows extends Rows {
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Registering this after setUp replaces the call_log provider, so the call log delete
			// throws while the other authorities still work.
			throw new SecurityException("Permission Denial: writing " + uri);
		}
	}

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// These statics survive between tests in the same process and would otherwise leak one
		// test's state into the next.
		OptimizerSettings.reloadOnReturn = false;
		OptimizerSettings.refreshItems = false;
		PrivacyCleanerActivity.selectedCategory = null;
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		Rows.tables.clear();
		Rows.deletes.clear();
		for (String authority : new String[] { "call_log", "sms", "mms", "browser", "com.android.chrome.browser" }) {
			Robolectric.setupContentProvider(Rows.class, authority);
		}
		// SMS dates become "1000", "1001" and "1002".
		for (int i = 0; i < 3; i++) {
			Rows.add("sms", "date", "100" + i);
		}
		Rows.add("mms", "date", "2000");
		Rows.add("call_log", "number", "555-0101", "date", "1");
		Rows.add("call_log", "number", "555-0102", "date", "2");
		clipboard().setPrimaryClip(ClipData.newPlainText("note", "secret text"));
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		GameBoosterTest.waitUntil(condition);
	}

	/** Waits for the scan to end (the clean button shows) and returns the rows as laid out. */
	static List<View> scannedRows(final PrivacyCleanerActivity activity) throws Exception {
		waitUntil(() -> activity.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE);
		return laidOut((ListView) activity.findViewById(R.id.app_check_list));
	}

	static List<View> laidOut(ListView list) {
		// A ListView creates child views only during layout. The 1600-pixel height fits all seven
		// rows the browser test expects, and rows beyond that height would be missing from the
		// result.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(List<View> rows, String name) {
		for (View row : rows) {
			if (name.equals(text(row, R.id.name))) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static void tapRow(PrivacyCleanerActivity activity, List<View> rows, String name) {
		ListView list = (ListView) activity.findViewById(R.id.app_check_list);
		int position = rows.indexOf(row(rows, name));
		// The position doubles as the item id.
		list.performItemClick(rows.get(position), position, position);
	}

	static void tick(List<View> rows, String name) {
		// Ticks the checkbox itself. Tapping the row opens its data instead.
		row(rows, name).findViewById(R.id.checkbox1).performClick();
	}

	/** Confirms the clean dialog and runs the finish screen to "Cleaning finished". */
	static PrivacyCleanFinishActivity confirmAndClean(PrivacyCleanerActivity activity, String... listed) throws Exception {
		return confirmAndCleanTo(activity, "Cleaning finished", listed);
	}

	/** Confirms the clean dialog and runs the finish screen until it shows {@code shown}. */
	static PrivacyCleanFinishActivity confirmAndCleanTo(PrivacyCleanerActivity activity, String shown, String... listed) throws Exception {
		activity.findViewById(R.id.clean_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(R.id.dMessage)).getText().toString();
		for (String name : listed) {
			assertTrue(message, message.contains(name));
		}
		dialog.findViewById(R.id.button1).performClick();
		// Confirming finishes the scan screen and starts the finish screen with the chosen items.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrivacyCleanFinishActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<PrivacyCleanFinishActivity> controller = Robolectric.buildActivity(PrivacyCleanFinishActivity.class, next).create();
		final PrivacyCleanFinishActivity finish = controller.get();
		final List<String> steps = new ArrayList<>();
		((TextView) finish.findViewById(R.id.textView1)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void afterTextChanged(Editable s) {
				steps.add(s.toString());
			}
		});
		controller.start().postCreate(null).resume().visible();
		waitUntil(() -> finish.findViewById(R.id.buttons_bottom).getVisibility() == View.VISIBLE);
		assertTrue(steps.toString(), steps.stream().anyMatch(step -> step.startsWith("Cleaning ")));
		assertEquals(shown, ((TextView) finish.findViewById(R.id.textView2)).getText().toString());
		assertEquals(100, ((ProgressBar) finish.findViewById(R.id.progressBar1)).getProgress());
		// The static selection is emptied once cleaning ends.
		assertTrue(PrivacyCleanerActivity.selectedItems.isEmpty());
		return finish;
	}

	@Test
	public void scanFromToolsPageThenCleanEmptiesExactlyTheChosenCategories() throws Exception {
		Intent intent = GameBoosterTest.tapToolEntry(R.id.tools_textView_2);
		assertEquals(PrivacyCleanerActivity.class.getName(), intent.getComponent().getClassName());
		PrivacyCleanerActivity activity = Robolectric.buildActivity(PrivacyCleanerActivity.class, intent).setup().get();
		List<View> rows = scannedRows(activity);
		// Without browser packages only SMS/MMS, Call log and Clipboard rows are listed.
		assertEquals(3, rows.size());
		assertEquals("Total SMS: 3, Total MMS: 1", text(row(rows, "SMS/MMS"), R.id.total));
		assertEquals("Total: 2", text(row(rows, "Call log"), R.id.total));
		assertEquals("secret text", text(row(rows, "Clipboard"), R.id.total));

		tick(rows, "Call log");
		tick(rows, "Clipboard");
		confirmAndClean(activity, "Call log", "Clipboard");

		assertEquals(0, Rows.count("call_log"));
		assertEquals(3, Rows.count("sms"));
		assertEquals(1, Rows.count("mms"));
		// Only the call log is deleted, with a null selection so every entry goes.
		assertEquals(Arrays.asList(CallLog.Calls.CONTENT_URI + " null"), Rows.deletes);
		assertEquals("", OptimizerUtils.getClipboardText(activity));
	}

	@Test
	public void smsNeedsTheDefaultRoleIsEmptiedWithMmsAndTheRoleIsHandedBack() throws Exception {
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
		PrivacyCleanerActivity activity = Robolectric.buildActivity(PrivacyCleanerActivity.class).setup().get();
		List<View> rows = scannedRows(activity);

		// Ticking SMS/MMS asks to become the default SMS app, remembering the current one.
		tick(rows, "SMS/MMS");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.kitkat_sms), shadowOf(ask).getMessage().toString());
		// The current default SMS package is saved before the user answers, so it can be handed
		// back after cleaning.
		assertEquals("com.example.messages", OptimizerUtils.getStringPreference(context, "default_sms_app", null));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The change-default intent starts from a posted task, so the main looper must run first.
		shadowOf(Looper.getMainLooper()).idle();
		Intent change = shadowOf(activity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		assertEquals("com.valvorio.optimizer", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// Stands in for the user accepting the role change.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.valvorio.optimizer");

		// Once the app holds the role, ticking again asks nothing.
		tick(rows, "SMS/MMS");
		tick(rows, "SMS/MMS");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != ask);

		PrivacyCleanFinishActivity finish = confirmAndClean(activity, "SMS/MMS");
		assertEquals(0, Rows.count("sms"));
		assertEquals(0, Rows.count("mms"));
		assertEquals(2, Rows.count("call_log"));
		// SMS is emptied before MMS, and both use a null selection.
		assertEquals(Arrays.asList("content://sms null", "content://mms null"), Rows.deletes);
		assertEquals("secret text", OptimizerUtils.getClipboardText(activity));
		// After cleaning, the finish screen asks to return the role to the saved package.
		Intent handBack = shadowOf(finish).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, handBack.getAction());
		assertEquals("com.example.messages", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void aRefusedStepLeavesTheLaterStepsToRunAndTheScreenSaysItFailed() throws Exception {
		Robolectric.setupContentProvider(RefusingRows.class, "call_log");
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.valvorio.optimizer");
		PrivacyCleanerActivity activity = Robolectric.buildActivity(PrivacyCleanerActivity.class).setup().get();
		List<View> rows = scannedRows(activity);
		tick(rows, "Call log");
		tick(rows, "SMS/MMS");
		// Call log is cleaned before SMS/MMS. Its refused delete leaves its 2 rows, the later SMS
		// and MMS deletes still run, and the screen ends on the failed text.
		confirmAndCleanTo(activity, context.getString(R.string.failed), "Call log", "SMS/MMS");
		assertEquals(2, Rows.count("call_log"));
		assertEquals(0, Rows.count("sms"));
		assertEquals(0, Rows.count("mms"));
	}

	@Test
	public void rowTapsOpenTheirDataAndReturningRescans() throws Exception {
		ActivityController<PrivacyCleanerActivity> controller = Robolectric.buildActivity(PrivacyCleanerActivity.class).setup();
		PrivacyCleanerActivity activity = controller.get();
		List<View> rows = scannedRows(activity);

		// Nothing ticked: a toast, no dialog.
		activity.findViewById(R.id.clean_btn).performClick();
		assertEquals(context.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		tapRow(activity, rows, "Clipboard");
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("secret text", ((TextView) shown.findViewById(R.id.dMessage)).getText().toString());
		assertEquals("Clipboard", ((TextView) shown.findViewById(R.id.app_name)).getText().toString());

		tapRow(activity, rows, "SMS/MMS");
		assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());

		// The call log opens; entries deleted there show in the rescan on return.
		tapRow(activity, rows, "Call log");
		Intent callLog = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, callLog.getAction());
		assertEquals(CallLog.Calls.CONTENT_URI, callLog.getData());
		controller.pause().stop();
		// Changed while the screen is stopped, as if the entry were deleted in the call log app.
		Rows.tables.get("call_log").remove(0);
		controller.restart().resume();
		// Returning starts a rescan, and the clean button stays hidden until it ends.
		assertEquals(View.GONE, activity.findViewById(R.id.clean_btn).getVisibility());
		rows = scannedRows(activity);
		assertEquals("Total: 1", text(row(rows, "Call log"), R.id.total));
		// The flag is cleared once the return has been handled.
		assertFalse(OptimizerSettings.reloadOnReturn);
	}

	@Test
	public void browserRowsBelowApi23ListTheirPagesAndCleanBookmarksOrHistory() throws Exception {
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		chrome.applicationInfo = new ApplicationInfo();
		chrome.applicationInfo.packageName = "com.android.chrome";
		shadowOf(context.getPackageManager()).installPackage(chrome);
		Rows.add("browser", "title", "News", "url", "http://news.example/", "bookmark", "1");
		Rows.add("browser", "title", "Mail", "url", "http://mail.example/", "bookmark", "0");
		Rows.add("browser", "title", "Shop", "url", "http://shop.example/", "bookmark", "0");
		Rows.add("browser", "title", null, "url", "http://untitled.example/", "bookmark", "0");
		Rows.add("com.android.chrome.browser", "title", "Maps", "url", "http://maps.example/", "bookmark", "1");
		Rows.add("com.android.chrome.browser", "title", "Wiki", "url", "http://wiki.example/", "bookmark", "0");

		ActivityController<PrivacyCleanerActivity> controller;
		List<View> rows;
		int sdk = Build.VERSION.SDK_INT;
		// Browser rows appear only below API 23. The SDK is lowered only for setup and the scan,
		// and finally restores it even when the scan times out.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			controller = Robolectric.buildActivity(PrivacyCleanerActivity.class).setup();
			rows = scannedRows(controller.get());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		PrivacyCleanerActivity activity = controller.get();
		assertEquals(7, rows.size());
		// Three plain browser rows exist, but the one with a null title is neither counted nor
		// listed, so the total is 2.
		assertEquals("Total: 2", text(row(rows, "Browser History"), R.id.total));
		assertEquals("Total: 1", text(row(rows, "Browser Bookmarks"), R.id.total));
		assertEquals("Total: 1", text(row(rows, "Chrome Browser History"), R.id.total));
		assertEquals("Total: 1", text(row(rows, "Chrome Browser Bookmarks"), R.id.total));

		// A browser row opens its pages; opening one reloads the list on return.
		tapRow(activity, rows, "Browser History");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewPrivacyActivity.class.getName(), view.getComponent().getClassName());
		ActivityController<ViewPrivacyActivity> pages = Robolectric.buildActivity(ViewPrivacyActivity.class, view).setup();
		final ListView pageList = (ListView) pages.get().findViewById(R.id.app_check_list);
		waitUntil(() -> pageList.getAdapter() != null);
		List<View> pageRows = laidOut(pageList);
		assertEquals(2, pageRows.size());
		assertEquals("Mail", text(pageRows.get(0), R.id.textView1));
		assertEquals("http://shop.example/", text(pageRows.get(1), R.id.textView2));
		pageList.performItemClick(pageRows.get(1), 1, 1);
		assertEquals(Uri.parse("http://shop.example/"), shadowOf(pages.get()).getNextStartedActivity().getData());
		Object firstAdapter = pageList.getAdapter();
		pages.pause().stop().restart().resume();
		// Returning to the page list builds a new adapter, so the wait is for a different
		// instance.
		waitUntil(() -> pageList.getAdapter() != firstAdapter);
		assertEquals(2, pageList.getAdapter().getCount());
		assertFalse(OptimizerSettings.refreshItems);

		tick(rows, "Browser Bookmarks");
		tick(rows, "Chrome Browser History");
		confirmAndClean(activity, "Browser Bookmarks", "Chrome Browser History");
		// Both deletes go to a bookmarks path, and the provider matches on authority only.
		// Bookmarks are cleaned with "bookmark = 1" and history with "bookmark != 1".
		assertEquals(Arrays.asList("content://browser/bookmarks bookmark = 1",
				"content://com.android.chrome.browser/bookmarks bookmark != 1"), Rows.deletes);
		// The browser table starts with 4 rows. Removing its single bookmark leaves 3, and Chrome
		// keeps only its Maps bookmark.
		assertEquals(3, Rows.count("browser"));
		assertEquals("Maps", Rows.tables.get("com.android.chrome.browser").get(0).get("title"));
		assertEquals(1, Rows.count("com.android.chrome.browser"));
	}
}
