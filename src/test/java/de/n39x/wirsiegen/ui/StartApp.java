/*
 * Builds MainActivity and waits with MainActivityTest.waitFor for the first load. It then draws
 * the decor view, at its laid-out size, into an ARGB_8888 bitmap.
 */
package de.n39x.wirsiegen.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.n39x.wirsiegen.objects.NewsItem;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.SiteServer;

/**
 * The start command (see README), not part of the test run: launches MainActivity against the
 * stand-in site, prints what the first load lists and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SiteServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.waitFor(() -> !activity.pd.isShowing());
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		for (NewsItem item : MainActivity.listNewsData) {
			System.out.println("- " + item.title + " | " + item.date + " | " + (item.image != null ? "with image" : "no image"));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory. The target folder must already exist, or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
