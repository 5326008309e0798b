package de.n39x.wirsiegen.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import de.n39x.wirsiegen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void startSite() throws Exception {
		SiteServer.start();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void startShowsCategoriesAndFirstPage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !MainActivity.listNewsData.isEmpty());
		ListView drawer = (ListView) activity.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			names.add((String) drawer.getAdapter().getItem(i));
		}
		assertEquals(18, names.size());
		List<String> sorted = new ArrayList<String>(names);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, names);
		System.out.println(activity.getSupportActionBar().getTitle());
		assertEquals(2, MainActivity.listNewsData.size());
	}
}
