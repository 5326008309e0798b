/*
 * Drives MainActivity under Robolectric against the site that SiteServer.start provides. It checks
 * the first load, the category drawer, refresh and paging, back handling, ads and purchases, the
 * report and link actions, and the settings screen. MainActivity keeps its post list, adapter and
 * refresh view in static fields, so the helpers read them straight from the class. Loading
 * finishes on the main looper, which waitFor pumps until a condition holds. Owned purchases live
 * in a static list of IInAppBillingService.Stub and are cleared after each test.
 */
package de.n39x.wirsiegen.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.android.vending.billing.IInAppBillingService;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.objects.NewsItem;
import de.n39x.wirsiegen.objects.SettingsObject;
import de.n39x.wirsiegen.utils.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void startSite() throws Exception {
		SiteServer.start();
	}

	@After
	public void noPurchases() {
		// The list is static, so a purchase added by one test would otherwise still be owned in
		// the next.
		IInAppBillingService.Stub.ownedPurchases.clear();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Wall-clock limit of 20 seconds for the condition.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the scheduler by 20 ms and runs the main-thread tasks that have come due,
			// which delivers results posted by background loads.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// The real sleep lets background threads progress before the next round.
			Thread.sleep(20);
		}
	}

	/** Starts the app as the launcher does and waits for the first load. */
	static MainActivity start() throws InterruptedException {
		// setup takes the activity through create, start and resume until it is visible.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !activity.pd.isShowing());
		return activity;
	}

	static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (NewsItem item : MainActivity.listNewsData) {
			titles.add(item.title);
		}
		return titles;
	}

	static void select(MainActivity activity, int id) {
		// Finds the item in the menu MainActivity kept and passes it to onOptionsItemSelected, as
		// a tap on it would.
		activity.onOptionsItemSelected(activity.actionbarMenu.findItem(id));
	}

	static void waitForRefresh() throws InterruptedException {
		waitFor(() -> !MainActivity.pullToRefreshView.isRefreshing());
	}

	@Test
	public void startLoadsTopThemenWithImagesAndBanner() throws Exception {
		MainActivity activity = start();
		assertEquals("Top-Themen", activity.getSupportActionBar().getTitle());
		assertEquals(List.of("Stadtfest lockt Tausende in die Oberstadt", "Neubau der Universität eröffnet"), titles());
		NewsItem first = MainActivity.listNewsData.get(0);
		assertEquals("13. Dezember 2026", first.date);
		assertEquals("Drei Tage Musik und Markt rund um das Schloss.", first.text);
		assertNotNull(first.image);
		ListView list = MainActivity.pullToRefreshView.getRefreshableView();
		// The adapter counts the list's header row at 0, so position 1 is the first post.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgIcon).getVisibility());
		assertEquals(first.title, ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		// The page indicator stays hidden on page 1.
		assertEquals(View.GONE, activity.findViewById(R.id.pageIndicator).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void noNetworkShowsToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before start, so the very first load meets no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals("Keine Verbindung zum Internet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedCategoryWithoutPostsOffersToTurnImagesOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A saved category whose page lists no posts is written to settings.dat, and
		// Config.settings is cleared, so start must read it back from the file.
		Config.settings = new SettingsObject(app);
		Config.settings.currentCategory = "Uni";
		Config.settings.categoryString = Config.settings.categoryHash.get("Uni");
		MainActivity.writeSettingsToFile(app);
		Config.settings = null;

		MainActivity activity = start();
		assertEquals("Uni", activity.getSupportActionBar().getTitle());
		assertEquals("Fehler bei der Verbindungsaufnahme mit dem Server!", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the dialog turns images off. idle runs what the click posted, and the change
		// is then checked both in memory and in the saved file.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Config.settings.downloadImages);
		assertFalse(((SettingsObject) MainActivity.readFromFile(app, "settings.dat")).downloadImages);
	}

	@Test
	public void drawerListsSortedCategoriesAndLoadsTheTappedOne() throws Exception {
		MainActivity activity = start();
		ListView drawer = (ListView) activity.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < drawer.getCount(); i++) {
			names.add((String) drawer.getItemAtPosition(i));
		}
		// Eighteen categories, already in sorted order.
		assertEquals(18, names.size());
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		assertEquals(sorted, names);

		// The first tap clears the list at once and starts loading Sport. The second tap comes
		// while that load runs and is refused with the busy toast, so Sport's posts arrive.
		drawer.performItemClick(null, names.indexOf("Sport"), 0);
		assertTrue(MainActivity.listNewsData.isEmpty());
		drawer.performItemClick(null, names.indexOf("Kultur"), 0);
		assertEquals("Es wird bereits eine Seite geladen.\nBitte warten ...", ShadowToast.getTextOfLatestToast());
		waitForRefresh();
		assertEquals("Sport", activity.getSupportActionBar().getTitle());
		assertEquals(List.of("Sportfreunde gewinnen Derby", "Nikolauslauf mit Rekord"), titles());
	}

	@Test
	public void pullToRefreshPutsNewPostsOnTopWithoutRepeats() throws Exception {
		start();
		// The refresh finds the removed post again and puts it back on top, while the post still
		// in the list is not added twice, leaving exactly two.
		NewsItem removed = MainActivity.listNewsData.remove(0);
		MainActivity.pullToRefreshView.setRefreshing();
		waitForRefresh();
		assertEquals(List.of(removed.title, "Neubau der Universität eröffnet"), titles());
	}

	@Test
	public void pagingMovesBetweenPagesAndBackToTheFirst() throws Exception {
		MainActivity activity = start();
		TextView indicator = (TextView) activity.findViewById(R.id.pageIndicator);
		select(activity, R.id.action_next);
		waitForRefresh();
		// The page suffix is appended to the category string, which already ends in a slash.
		assertEquals("http://www.wirsiegen.de/category/topthemen//page/2/", activity.categoryString);
		assertEquals(List.of("Weihnachtsmarkt öffnet", "Konzert in der Siegerlandhalle"), titles());
		assertNull(MainActivity.listNewsData.get(1).image);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertEquals("2", indicator.getText().toString());
		// The page item's title shows the current page.
		assertEquals("2", activity.actionbarMenu.findItem(R.id.action_page).getTitle());

		select(activity, R.id.action_prev);
		waitForRefresh();
		assertEquals("Stadtfest lockt Tausende in die Oberstadt", titles().get(0));
		assertEquals(View.GONE, indicator.getVisibility());
		// On page 1 the previous item is disabled, and choosing it anyway leaves currentPage at 1.
		assertFalse(activity.actionbarMenu.findItem(R.id.action_prev).isEnabled());
		select(activity, R.id.action_prev);
		assertEquals(1, activity.currentPage);

		select(activity, R.id.action_next);
		waitForRefresh();
		// The page item jumps back from page 2 to page 1.
		select(activity, R.id.action_page);
		waitForRefresh();
		assertEquals(1, activity.currentPage);
		assertEquals("Stadtfest lockt Tausende in die Oberstadt", titles().get(0));
		assertEquals(View.GONE, indicator.getVisibility());
	}

	@Test
	public void backTwiceClosesTheApp() throws Exception {
		MainActivity activity = start();
		// A last press at time 0 lies far in the past, so the first press only warns. The second
		// press, right after it, finishes the activity.
		activity.backLastPressed = 0L;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		assertEquals("Zurück Taste zwei mal drücken um App zu beenden!", ShadowToast.getTextOfLatestToast());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	static String purchase(long purchaseTime) {
		// Purchase JSON in the form Stub.field reads: productId removeads, purchaseToken "token",
		// and the given purchaseTime in milliseconds.
		return "{\"productId\":\"removeads\",\"packageName\":\"de.n39x.wirsiegen\",\"orderId\":\"1\","
				+ "\"purchaseToken\":\"token\",\"purchaseTime\":" + purchaseTime + "}";
	}

	@Test
	public void ownedRemoveAdsHidesTheBanner() throws Exception {
		// A purchase made now counts as owned, so the banner is hidden.
		IInAppBillingService.Stub.ownedPurchases.add(purchase(System.currentTimeMillis()));
		MainActivity activity = start();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void yearOldPurchaseIsConsumedAndBannerRebuiltOnRotation() throws Exception {
		// 400 days back: 400L keeps the product a long, since 400*24*3600*1000 = 34,560,000,000
		// would overflow an int. Start consumes this purchase, so the list empties and the banner
		// stays. A configuration change then builds a new banner view.
		IInAppBillingService.Stub.ownedPurchases.add(purchase(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
		MainActivity activity = start();
		assertTrue(IInAppBillingService.Stub.ownedPurchases.isEmpty());
		View banner = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		activity.onConfigurationChanged(new Configuration());
		assertNotSame(banner, activity.findViewById(R.id.adView));
	}

	/** Opens the report and answers the first-time notice with Ok. */
	static Intent report(MainActivity activity) {
		select(activity, R.id.action_report);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering the notice is saved, so the flag is read back from settings.dat.
		assertTrue(((SettingsObject) MainActivity.readFromFile(activity, "settings.dat")).seenImageRightsPopup);
		return shadowOf(activity).getNextStartedActivity();
	}

	static Intent mail(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("support@newsportal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		return mail;
	}

	@Test
	public void reportWithoutCameraMailsWithoutPhotoAndShowsNoticeOnce() throws Exception {
		MainActivity activity = start();
		// Without a camera, the report goes straight to the mail chooser with no attachment. The
		// second report shows no new notice and goes to the mail chooser again.
		assertNull(mail(report(activity)).getParcelableExtra(Intent.EXTRA_STREAM));
		Dialog notice = ShadowDialog.getLatestDialog();
		select(activity, R.id.action_report);
		assertSame(notice, ShadowDialog.getLatestDialog());
		mail(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void reportWithCameraMailsThePhoto() throws Exception {
		// With the camera feature on, the report first starts an image capture with an output Uri.
		// Delivering RESULT_OK for it makes the mail carry that Uri as EXTRA_STREAM.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MainActivity activity = start();
		Intent camera = report(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(photo);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(photo, mail(shadowOf(activity).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebookOpensTheAppWhereInstalledElseThePage() throws Exception {
		MainActivity activity = start();
		select(activity, R.id.action_facebook);
		// Without the app's package installed, the web address opens. After installPackage, the
		// intent uses the fb scheme instead.
		assertEquals("https://www.facebook.com/newsportal", shadowOf(activity).getNextStartedActivity().getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		select(activity, R.id.action_facebook);
		assertEquals("fb", shadowOf(activity).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void settingsAreSavedAndApplied() throws Exception {
		MainActivity activity = start();
		select(activity, R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent MainActivity started, as the system would
		// do.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		((CheckBox) settings.findViewById(R.id.checkBoxImages)).performClick();
		((SeekBar) settings.findViewById(R.id.seekListHead)).setProgress(14);
		assertEquals("Liste Überschrift: 24", ((TextView) settings.findViewById(R.id.textListHead)).getText().toString());
		SettingsObject saved = (SettingsObject) MainActivity.readFromFile(activity, "settings.dat");
		assertFalse(saved.downloadImages);
		assertEquals(24f, saved.categoryListHeadTextSize, 0f);

		ListView list = MainActivity.pullToRefreshView.getRefreshableView();
		View row = list.getAdapter().getView(1, null, list);
		// A newly built row reads the new list-head size.
		assertEquals(24f, ((TextView) row.findViewById(R.id.txtTitle)).getTextSize(), 0f);
		select(activity, R.id.action_next);
		waitForRefresh();
		// With images off, the next page's first post comes without an image.
		assertNull(MainActivity.listNewsData.get(0).image);

		settings.findViewById(R.id.buttonRemoveAds).performClick();
		// Stub.getBuyIntent always answers code 3, so the button ends in the failure toast.
		assertEquals("Kauf nicht möglich", ShadowToast.getTextOfLatestToast());
		settings.onOptionsItemSelected(new ActionMenuItem(settings, 0, android.R.id.home, 0, 0, null));
		assertTrue(settings.isFinishing());
	}
}
