package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valvorio.optimizer.settings.MainPagerAdapter;
import com.valvorio.optimizer.settings.PrefsFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Idles the main looper while the dashboard's count-up threads post their figures. */
	static void waitForText(TextView view, String expected) throws InterruptedException {
		for (int i = 0; i < 200 && !expected.equals(view.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(expected, view.getText().toString());
	}

	@Test
	public void startShowsThreePagesAndTheDashboardFromTheDevice() throws Exception {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = 4096L * 0x100000L;
		info.availMem = 1024L * 0x100000L;
		shadowOf(am).setMemoryInfo(info);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getItem(2) instanceof PrefsFragment);
		assertTrue(activity.findViewById(R.id.pager2) != null);
		assertTrue(activity.findViewById(R.id.tools_textView_112) != null);

		long total = OptimizerUtils.getTotalStorageSize(activity);
		long free = OptimizerUtils.getFreeStorageSize(activity);
		int storagePercent = 100 - Math.round(free / (float) total * 100);
		waitForText((TextView) activity.findViewById(R.id.storage_percent_text), storagePercent + " %");
		waitForText((TextView) activity.findViewById(R.id.mem_percent_text), "75 %");
	}
}
