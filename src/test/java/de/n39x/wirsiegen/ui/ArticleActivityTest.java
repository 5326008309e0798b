/*
 * Drives ArticleActivity under Robolectric against the site that SiteServer.start provides. It
 * covers opening a post from the main list, the no-network and failed-parse cases, and the video,
 * share and close actions. Each test first runs MainActivityTest.start so the main screen's first
 * load is done. It then builds the article from an Intent whose "Article" extra is the article
 * URL, and waits until the article either shows its head or finishes.
 */
package de.n39x.wirsiegen.ui;

import static de.n39x.wirsiegen.ui.MainActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.utils.Config;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

	/**
	 * Article URL used as the "Article" extra and as the key into MainActivity.articles.
	 */
	static final String STADTFEST = "http://www.wirsiegen.de/artikel/stadtfest/";

	@BeforeClass
	public static void startSite() throws Exception {
		SiteServer.start();
	}

	/** Taps the first post of the list, as a user does, and returns what the tap started. */
	static Intent tapFirstPost(MainActivity main) {
		// The tap goes to the position right after the header views, where the first post sits.
		// getNextStartedActivity gives null when the tap started nothing.
		ListView list = MainActivity.pullToRefreshView.getRefreshableView();
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		return shadowOf(main).getNextStartedActivity();
	}

	static ArticleActivity open(Intent intent) throws InterruptedException {
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		// Either outcome ends the background load: a parsed article sets the head text, and a
		// failed one finishes the activity. Waiting for just one of them would time out on the
		// other.
		waitFor(() -> article.isFinishing() || article.head.getText().length() > 0);
		return article;
	}

	static ArticleActivity openStadtfest() throws InterruptedException {
		MainActivityTest.start();
		return open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("Article", STADTFEST));
	}

	@Test
	public void tapOnPostOpensArticleWithTextImagesAndTitle() throws Exception {
		MainActivity main = MainActivityTest.start();
		// Set before the article opens so that it picks up 25. getTextSize returns pixels, which
		// equal this value only at the one-to-one scale this test setup has.
		Config.settings.articleHeadtextSize = 25;
		ArticleActivity article = open(tapFirstPost(main));
		assertEquals("Stadtfest lockt Tausende in die Oberstadt", article.head.getText().toString());
		assertEquals(25f, article.head.getTextSize(), 0f);
		assertEquals("\nDas Stadtfest hat am Wochenende Tausende Besucher in die Oberstadt gelockt.\n"
				+ "Die Veranstalter zogen eine zufriedene Bilanz.\n", article.text.getText().toString());
		LinearLayout layout = (LinearLayout) article.findViewById(R.id.linearLayoutArticle);
		assertEquals(3, layout.getChildCount());
		assertEquals("Stadtfest lockt Tausende in die Oberstadt", article.getSupportActionBar().getTitle());
		// The activity's article is the very object cached under its URL, not a copy.
		assertSame(article.article, MainActivity.articles.get(STADTFEST));
	}

	@Test
	public void noNetworkAtTapOpensNothing() throws Exception {
		MainActivity main = MainActivityTest.start();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the tap starts no activity and only shows the no-connection
		// toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(tapFirstPost(main));
		assertEquals("Keine Verbindung zum Internet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleThatFailsToParseClosesWithToast() throws Exception {
		MainActivityTest.start();
		ArticleActivity article = open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
				.putExtra("Article", "http://www.wirsiegen.de/artikel/fehlt/"));
		assertTrue(article.isFinishing());
		// The toast can come after finishing, so it is waited for instead of asserted at once.
		waitFor(() -> "Fehler bei der Verbindungsaufnahme mit dem Server!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void videoOpensInTheYoutubeAppOrAsksForIt() throws Exception {
		ArticleActivity article = openStadtfest();
		assertTrue(article.actionbarMenu.findItem(R.id.action_youtube).isVisible());
		// With checkActivities on, starting an intent that nothing resolves throws, so the first
		// tap ends in the ask-to-install toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		article.onOptionsItemSelected(article.actionbarMenu.findItem(R.id.action_youtube));
		assertEquals("Bitte die Youtube-App installieren", ShadowToast.getTextOfLatestToast());

		Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://Stadtfest26"));
		ResolveInfo youtube = new ResolveInfo();
		youtube.activityInfo = new ActivityInfo();
		youtube.activityInfo.packageName = "com.google.android.youtube";
		youtube.activityInfo.name = "Player";
		// Once a handler is registered for exactly this video URI, the second tap resolves and
		// starts it; only the data is compared.
		shadowOf(article.getPackageManager()).addResolveInfoForIntent(video, youtube);
		article.onOptionsItemSelected(article.actionbarMenu.findItem(R.id.action_youtube));
		assertEquals(video.getData(), shadowOf(article).getNextStartedActivity().getData());
	}

	@Test
	public void articleWithoutVideoHidesTheYoutubeAction() throws Exception {
		MainActivityTest.start();
		ArticleActivity article = open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
				.putExtra("Article", "http://www.wirsiegen.de/artikel/uni-neubau/"));
		assertFalse(article.actionbarMenu.findItem(R.id.action_youtube).isVisible());
	}

	@Test
	public void shareSendsTitleAndLink() throws Exception {
		ArticleActivity article = openStadtfest();
		article.onOptionsItemSelected(article.actionbarMenu.findItem(R.id.action_share));
		Intent chooser = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Artikel bei wirSiegen.de", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The space between the blank line and the link is part of the expected text.
		assertEquals("Stadtfest lockt Tausende in die Oberstadt\n\n " + STADTFEST, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void homeAndBackCloseTheArticle() throws Exception {
		ArticleActivity article = openStadtfest();
		// An ActionMenuItem with android.R.id.home imitates the Up button.
		article.onOptionsItemSelected(new ActionMenuItem(article, 0, android.R.id.home, 0, 0, null));
		assertTrue(article.isFinishing());
		// A fresh article is opened, since the first one is already finishing.
		article = openStadtfest();
		article.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(article.isFinishing());
	}
}
