/*
 * Shows one news article whose link arrives in the launching intent. A background thread parses
 * the article through HTMLParserArticle, stores it in the shared MainActivity.articles map keyed
 * by that link, then fills the heading, body, images and action bar title on the UI thread. On
 * failure it shows a toast and closes the screen. A progress dialog covers the load, and a banner
 * ad is shown unless the "removeads" purchase is owned. The YouTube menu action is set both when
 * the menu is built and when loading ends, since either can happen first.
 */
package de.n39x.wirsiegen.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.html.HTMLParserArticle;
import de.n39x.wirsiegen.objects.ArticleItem;
import de.n39x.wirsiegen.objects.SettingsObject;
import de.n39x.wirsiegen.utils.Config;

import java.util.ArrayList;

public class ArticleActivity extends SherlockActivity {

	/**
	 * Points at the most recently created instance until it is destroyed; startVideo uses it
	 * instead of the enclosing activity.
	 */
	public static Context context = null;

	/**
	 * Set by the loader thread from the shared cache; null until loading finishes.
	 */
	ArticleItem article = null;

	/**
	 * Both the cache key in MainActivity.articles and the URL handed to the parser; read from the
	 * "Article" extra.
	 */
	String articleLink = null;

	ProgressDialog dia = null;
	/**
	 * Loading dialog; both UI runnables posted by the loader dismiss it when it is non-null.
	 */
	ProgressDialog pd = null;

	TextView head = null;
	TextView text = null;

	Handler handlerHead = null;

	LinearLayout layout = null;

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it before touching the YouTube
	 * item.
	 */
	Menu actionbarMenu = null;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SCREEN_ORIENTATION_FULL_SENSOR exists only from API 9, one level above FROYO, so older
		// devices keep the default orientation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		setContentView(R.layout.activity_article);

		ArticleActivity.context = this;

		final Intent intent = getIntent();

		this.articleLink = (String) intent.getExtras().get("Article");

		this.head = (TextView) findViewById(R.id.textViewHead);
		this.text = (TextView) findViewById(R.id.textViewText);

		this.layout = (LinearLayout) findViewById(R.id.linearLayoutArticle);

		// Settings are loaded from "settings.dat" only if no other screen has loaded them yet; the
		// two text sizes below are read from them right away.
		if (Config.settings == null) {
			Config.settings = (SettingsObject) MainActivity.readFromFile(getApplicationContext(),
					"settings.dat");
		}

		this.head.setTextSize(Config.settings.articleHeadtextSize);
		this.text.setTextSize(Config.settings.articleTextextSize);

		setupActionBar();

		// Owning the "removeads" SKU hides the banner; otherwise an ad is requested, and any
		// exception from the ad library is only printed.
		if ((MainActivity.ownedSkus != null) && (MainActivity.ownedSkus.contains("removeads"))) {
			Log.v("wirSiegen", "Ads not shown!");
			final AdView adView = (AdView) findViewById(R.id.adViewArticle);
			adView.setVisibility(View.GONE);
		} else {
			Log.v("wirSiegen", "Ads shown!");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final AdView adView = (AdView) findViewById(R.id.adViewArticle);
					adView.setVisibility(View.VISIBLE);
					try {
						adView.loadAd(new AdRequest());
					} catch (final Exception e) {
						System.out.println("AD-EXCEPTION!");
					}
				}
			});
		}

		// Load the article in the background, then fill the views on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Parses the page when the link is not cached or no article is held yet, and
				// stores the result, which may be null, under the link.
				if (!MainActivity.articles.containsKey(ArticleActivity.this.articleLink)
						|| (ArticleActivity.this.article == null)) {
					MainActivity.articles
							.put(ArticleActivity.this.articleLink,
									HTMLParserArticle
											.getNewsArticleItem(ArticleActivity.this.articleLink));
				}

				ArticleActivity.this.article = MainActivity.articles.get(ArticleActivity.this.articleLink);

				if (ArticleActivity.this.article != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Hides the YouTube action first; the video check further down sets
							// its final state.
							if (ArticleActivity.this.actionbarMenu != null) {
								final MenuItem youtube = ArticleActivity.this.actionbarMenu
										.findItem(R.id.action_youtube);
								youtube.setVisible(false);
								youtube.setEnabled(false);
							}

							if ((ArticleActivity.this.head == null)
									|| (ArticleActivity.this.text == null)) {
								ArticleActivity.this.head = (TextView) findViewById(R.id.textViewHead);
								ArticleActivity.this.text = (TextView) findViewById(R.id.textViewText);
							}

							ArticleActivity.this.head.setText(ArticleActivity.this.article
									.getTitle());
							ArticleActivity.this.text.setText(ArticleActivity.this.article
									.getText());

							if (ArticleActivity.this.article.getImages() != null) {
								final ArrayList<String> media = ArticleActivity.this.article
										.getImages();

								// Each entry is a Base64 image decoded by
								// MainActivity.decodeBase64 and appended to the layout below the
								// text, in list order, with 10 px padding on every side.
								for (int j = 0; j < media.size(); j++) {
									final ImageView image = new ImageView(ArticleActivity.this);

									final Drawable draw = MainActivity
											.decodeBase64(media.get(j), ArticleActivity.this);

									image.setImageDrawable(draw);
									image.setAdjustViewBounds(true);
									image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									image.setPadding(10, 10, 10, 10);
									ArticleActivity.this.layout.addView(image);
								}
							}

							// A non-null list with at least one video shows the YouTube action; a
							// null or empty list hides it.
							if ((ArticleActivity.this.article.getVideos() != null)
									&& (ArticleActivity.this.article.getVideos().size() > 0)) {
								if (ArticleActivity.this.actionbarMenu != null) {
									final MenuItem youtube = ArticleActivity.this.actionbarMenu
											.findItem(R.id.action_youtube);
									youtube.setVisible(true);
									youtube.setEnabled(true);
								}
							} else {
								if (ArticleActivity.this.actionbarMenu != null) {
									final MenuItem youtube = ArticleActivity.this.actionbarMenu
											.findItem(R.id.action_youtube);
									youtube.setVisible(false);
									youtube.setEnabled(false);
								}
							}

							getSupportActionBar().setTitle(ArticleActivity.this.article.getTitle());

							if (ArticleActivity.this.pd != null) {
								ArticleActivity.this.pd.dismiss();
							}
						}
					});
				} else {
					// No article could be loaded: after posting the dismissal and the
					// server-connection error toast, the loader thread calls finish itself.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (ArticleActivity.this.pd != null) {
								ArticleActivity.this.pd.dismiss();
							}
							Toast.makeText(ArticleActivity.this,
									"Fehler bei der Verbindungsaufnahme mit dem Server!",
									Toast.LENGTH_SHORT).show();
						}
					});
					finish();
				}
			}
		}).start();

		// The dialog is created on the main thread while onCreate is still running. Runnables
		// posted by the loader through runOnUiThread queue behind onCreate, so pd is set before
		// they can dismiss it. Non-cancelable, so the user cannot dismiss it during the load.
		if (!MainActivity.articles.containsKey(this.articleLink) || (this.article == null)) {
			this.pd = ProgressDialog.show(this, null, "Bitte warten ...", true);
			this.pd.setCancelable(false);
			this.pd.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.article, menu);

		// Kept so the loader's UI runnable can toggle the YouTube item later.
		this.actionbarMenu = menu;

		// The article may have loaded before the menu was made; its video shows the YouTube action.
		final boolean video = (this.article != null) && (this.article.getVideos() != null)
				&& (this.article.getVideos().size() > 0);
		menu.findItem(R.id.action_youtube).setVisible(video).setEnabled(video);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The title shows the waiting text until the loader replaces it with the article title;
	 * home-as-up makes the icon send android.R.id.home, which closes the screen.
	 */
	private void setupActionBar() {
		final ActionBar mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(true);

		getSupportActionBar().setTitle("Bitte warten ...");

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		System.out.println(item.getItemId());

		// Returns true for every item, including ids not handled here.
		switch (item.getItemId()) {
			case android.R.id.home:

				finish();

				break;

			case R.id.action_youtube:

				youtube();

				break;

			case R.id.action_share:

				share();

				break;
		}
		return true;
	}

	private void startVideo(final String url) {
		try {
			final String s = "vnd.youtube:" + url.replaceAll("www.youtube.com/embed/", "");
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));

		} catch (final ActivityNotFoundException e) {
			Toast.makeText(context, "Bitte die Youtube-App installieren",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays only the first video of the article.
	 */
	private void youtube() {
		startVideo(this.article.getVideos().get(0));
	}

	/**
	 * Shares plain text made of the title, a blank line and the article link, through a chooser
	 * titled in German.
	 */
	private void share() {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Artikel bei wirSiegen.de");
		intent.putExtra(Intent.EXTRA_TEXT, this.article.title + "\n\n " + this.article.link);

		startActivity(Intent.createChooser(intent, "Wie soll dieser Beitrag geteilt werden?"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies the push-right animations each time the screen comes to the foreground.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		// Lets the finished screen be garbage collected, unless a newer one has taken its place.
		if (ArticleActivity.context == this) {
			ArticleActivity.context = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs when the activity handles a configuration change itself. It dismisses dia if set and
	 * keeps the ad state in line with the purchase. When ads are shown, the banner is swapped for
	 * a new SMART_BANNER with the same id and layout params, so it is sized for the new width.
	 * Assumes the banner's parent is a RelativeLayout.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.dia != null) {
			this.dia.dismiss();
		}

		if ((MainActivity.ownedSkus != null) && (MainActivity.ownedSkus.contains("removeads"))) {
			final AdView adView = (AdView) findViewById(R.id.adViewArticle);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} else {
			final AdView adView = (AdView) findViewById(R.id.adViewArticle);
			adView.setVisibility(View.VISIBLE);
			if (adView != null) {
				// Replace the banner so it is laid out for the new configuration.
				final RelativeLayout parent = (RelativeLayout) adView.getParent();
				final ViewGroup.LayoutParams adViewParams = adView.getLayoutParams();
				parent.removeView(adView);

				final AdView newAdView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
				newAdView.setId(R.id.adViewArticle);
				parent.addView(newAdView, adViewParams);
				newAdView.loadAd(new AdRequest());
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes the screen. Returning true for every key consumes all key presses, so none
		// reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
		}

		return true;
	}
}
