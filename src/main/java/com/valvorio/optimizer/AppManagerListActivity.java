package com.valvorio.optimizer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app manager: its installed tab lists the installed user apps (not part of the system),
 * sorted by name; its storage control chooses the backup location, whose indicator shows.
 */
public class AppManagerListActivity extends Activity {

	/** True while the installed tab shows its loaded list; cleared to make tabInstalled reload it. */
	public boolean installedTab;
	private ArrayList<String> apps = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, apps);
		((ListView) findViewById(R.id.app_check_list)).setAdapter(adapter);
		if (OptimizerUtils.getIntPreference(this, "storage_location", 0) == 1) {
			findViewById(R.id.sdcard_ind).setVisibility(View.INVISIBLE);
			findViewById(R.id.googledrive_ind).setVisibility(View.VISIBLE);
		}
		tabInstalled(null);
	}

	public void chooseStorageLocation(View view) {
		OptimizerUtils.showStorageLocationDialog(this, this);
	}

	// Empties the list.
	public void resetState() {
		apps.clear();
		adapter.notifyDataSetChanged();
	}

	public void tabInstalled(View view) {
		if (installedTab) {
			return;
		}
		installedTab = true;
		apps.clear();
		PackageManager pm = getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.add(app.loadLabel(pm).toString());
			}
		}
		Collections.sort(apps, String.CASE_INSENSITIVE_ORDER);
		adapter.notifyDataSetChanged();
	}
}
