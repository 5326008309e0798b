/*
 * Shows a paged list of news items for a chosen category and loads them in background tasks
 * through HTMLParserCategory; a side drawer picks the category and action-bar items step through
 * pages. onCreate restores settings from "settings.dat" and wires the drawer list, the
 * pull-to-refresh list and the page indicator, then runs GetDataTaskStart once. Every later load
 * goes through GetDataTask, which starts whenever the list enters a refresh state. The shared
 * state is categoryString: drawer and menu handlers rewrite its "/page/N/" suffix, empty
 * listNewsData and articles, then trigger a refresh that reads it. After the first load, purchases
 * from the billing service bound in onCreate decide whether the ad banner shows.
 */
package de.n39x.wirsiegen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.adapter.NewsItemAdapter;
import de.n39x.wirsiegen.adapter.StableArrayAdapter;
import de.n39x.wirsiegen.html.HTMLParserCategory;
import de.n39x.wirsiegen.objects.ArticleItem;
import de.n39x.wirsiegen.objects.NewsItem;
import de.n39x.wirsiegen.objects.SerializeObject;
import de.n39x.wirsiegen.objects.SettingsObject;
import de.n39x.wirsiegen.utils.Config;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;

public class MainActivity extends SherlockActivity {
	private MenuDrawer mDrawer = null;
	/**
	 * Static article cache shared by all instances; it is cleared on every page or category reset
	 * so entries never outlive the list they came from.
	 */
	public static HashMap<String,ArticleItem> articles = new HashMap<String,ArticleItem>();
	/**
	 * These list fields are static, so handlers, tasks and later instances all see whatever the
	 * latest onCreate assigned.
	 */
	static PullToRefreshListView pullToRefreshView = null;
	static ArrayList<String> listStrings = null;
	static ArrayList<NewsItem> listNewsData = null;
	static NewsItemAdapter adapterNewsData = null;
	public static IInAppBillingService mService;
	public static ServiceConnection mServiceConn;
	/**
	 * Raw lists filled by getPurchasedItems; ownedSkus stays null until a query succeeds, and
	 * every ad check tests it for "removeads" first.
	 */
	static ArrayList ownedSkus, purchaseDataList;
	
	StableArrayAdapter adapterMenu = null;
	ArticleItem article = null;
	ProgressDialog pd = null;
	Menu actionbarMenu = null;
	/**
	 * Starts at construction time, so a back press within about three seconds of opening already
	 * finishes the activity.
	 */
	Long backLastPressed = System.currentTimeMillis();
	static HashMap<String,String> categoryHash = null;
	/**
	 * Latest created instance, used as the Context for intents, dialogs and the package manager in
	 * listeners.
	 */
	static public Context context = null;
	String categoryString = null;
	/**
	 * One-based page number mirrored into the action bar title and pageIndicator.
	 */
	int currentPage = 1;
	String currentCategory;
	/**
	 * Media store URI the camera writes into; onActivityResult attaches it to the mail only after
	 * RESULT_OK.
	 */
	Uri file;
	TextView pageIndicator;
	/**
	 * Start of the first load; onPostExecute compares it against 30000 ms to detect a slow
	 * connection.
	 */
	long requestStart;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-sensor orientation is only requested on versions above Froyo.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		setContentView(R.layout.activity_main);
		// Force the overflow menu even on devices with a hardware menu key
		try 
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			// The field is reached by reflection; any failure is caught and printed, leaving the
			// platform default.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Hide Actionbar at the start!
		getSupportActionBar().hide();
		context = this;		
        // Binding starts early because it is asynchronous; mService stays null until
        // onServiceConnected runs, and getPurchasedItems then fails inside its own catch.
        bindInappPurchaseService();
		// Drawer layout
		this.mDrawer = MenuDrawer.attach(this);
		this.mDrawer.setContentView(R.layout.activity_main);
		this.mDrawer.setDrawOverlay(true);
		this.mDrawer.setDropShadowEnabled(true);
		this.mDrawer.setMenuView(R.layout.menu_drawer);
		this.mDrawer.setMenuSize(250);
		// This is the category list inside the drawer menu view set just above.
		ListView listview = (ListView) findViewById(R.id.listView);
		/*
		 * If any settings were declared in the file "settings.dat", it means you should try to 
		 * read these settings 
		 */
		try {
			// readFromFile returns null for a missing, empty or unreadable file instead of
			// throwing, so usually the null check below supplies the defaults.
			Config.settings = (SettingsObject) readFromFile(getApplicationContext(), "settings.dat");
		} catch (Exception e) {
			System.out.println("No Files found!");
		}
		// No stored settings: create the default ones
		if (Config.settings == null) {
			Config.settings = new SettingsObject(this);
		}
		// categoryString holds the address the loading tasks fetch; the other fields feed the
		// drawer labels and the title.
		categoryHash=Config.settings.categoryHash;
		listStrings = Config.settings.listStrings;
		categoryString = Config.settings.categoryString;
		currentCategory = Config.settings.currentCategory;
		currentPage = 1;
		if (actionbarMenu != null) {
			// Page Menu item
			actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
		}
		adapterMenu = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, listStrings);
		listview.setAdapter(adapterMenu);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Taps are ignored with a toast while a load runs, so a second load cannot race
				// the first one for listNewsData.
				if(!pullToRefreshView.isRefreshing()) {
					final String item = (String) parent.getItemAtPosition(position);
					// The label maps to the category string for the next load; a label missing
					// from the map yields null.
					categoryString = categoryHash.get(item);
					// Deactivate Prev Button
					if (actionbarMenu != null) {
						MenuItem btnPrev = actionbarMenu.findItem(R.id.action_prev);
						if (btnPrev != null) btnPrev.setEnabled(false);
					}
					currentPage = 1;
					pageIndicator.setText(""+currentPage);
					// Show pageIndicator when page is greater 1!
					pageIndicator.setVisibility(View.GONE);
					// Set correct page number indicator in the actionbar
					if (actionbarMenu != null) {
						actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
					}
					mDrawer.closeMenu();
					// Clear the listNewsData ArrayList and the pullToRefreshView
					while(listNewsData.size()>0) {
						listNewsData.remove(0);
					}
					currentCategory = item;
					articles.clear();
					adapterNewsData.notifyDataSetChanged();
					// Ending the current state first lets setRefreshing enter MANUAL_REFRESHING,
					// which fires the pull-event listener below and so GetDataTask.
					pullToRefreshView.onRefreshComplete();
					pullToRefreshView.setRefreshing();
				} else {
					Toast.makeText(getApplicationContext(), "Es wird bereits eine Seite geladen.\nBitte warten ...", Toast.LENGTH_LONG).show();
				}
			};
		});
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_ListView);
		// A manual pull by the user arrives here.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		// setRefreshing() calls no OnRefreshListener in PullToRefresh 2.1.1, so a refresh that
		// the app starts itself loads here.
		pullToRefreshView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				// Refreshes the code starts with setRefreshing arrive here instead.
				if (state == PullToRefreshBase.State.MANUAL_REFRESHING) {
					new GetDataTask().execute();
				}
			}
		});
		// The list and adapter exist before the first load runs; the drawer listener above only
		// touches them on a tap.
		listNewsData = new ArrayList<NewsItem>();
		adapterNewsData = new NewsItemAdapter(MainActivity.this, R.layout.listview_item_row, listNewsData);
		pullToRefreshView.setAdapter(adapterNewsData);
		pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens ArticleActivity with the item link as the "Article" extra, only while a
				// network is active.
				NewsItem item = (NewsItem) parent.getItemAtPosition(position);
				System.out.println(item.getLink());
				if(isNetworkConnected()) {
					Intent intent = new Intent(context, ArticleActivity.class);
					intent.putExtra("Article", item.getLink());
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "Keine Verbindung zum Internet!", Toast.LENGTH_LONG).show();
				}
			}  
		});
		pageIndicator = (TextView) findViewById(R.id.pageIndicator);
		pageIndicator.setVisibility(View.GONE);
		// The first load shows a blocking progress dialog; every later load uses GetDataTask.
		new GetDataTaskStart().execute();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu, you get when you clicking the three-dot menu button
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// Kept so handlers can retitle the page item and toggle the prev item; every use
		// null-checks it because the menu can be created after the handlers first run.
		actionbarMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the selected menu item
		// (clicked on an action bar item)
		System.out.println(item.getItemId());
		switch (item.getItemId()) {
		// The home icon toggles the drawer view
		case android.R.id.home:
			mDrawer.toggleMenu();
			break;
		// Prev example: on page 3, categoryString "cat/page/3/" is cut to "cat" and becomes
		// "cat/page/2/".
		case R.id.action_prev:
			if(!pullToRefreshView.isRefreshing()) {
				if (currentPage>1) {
					// Go to the previous page
					currentPage--;
					if (actionbarMenu != null) {
						// Page Menu item
						actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
					}
					// Deactivate if page = 1
					if (currentPage == 1 && actionbarMenu != null) {
						MenuItem btnPrev = actionbarMenu.findItem(R.id.action_prev);
						if (btnPrev != null) btnPrev.setEnabled(false);
					}
					// Splitting on "/page/" keeps the part before the first suffix, so repeated
					// steps never stack suffixes.
					categoryString = categoryString.split("/page/")[0];
					categoryString+="/page/" + currentPage + "/";
					mDrawer.closeMenu();
					// Clear the listNewsData ArrayList and the pullToRefreshView
					while(listNewsData.size()>0) {
						listNewsData.remove(0);
					}
					articles.clear();
					adapterNewsData.notifyDataSetChanged();
					pullToRefreshView.onRefreshComplete();
					pullToRefreshView.setRefreshing();
				} else {
					// If previous "Button" is pressed, current page = 1
					// because the pages start with 1
					currentPage = 1;
					// Page Menu item
					if (actionbarMenu != null) {
						actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
					}
				}
			} 
			// The indicator is refreshed even when a load was running and nothing changed.
			pageIndicator.setText(""+currentPage);
			// Show pageIndicator when page is greater 1!
			if(currentPage>1) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.GONE);
			}
			break;
		case R.id.action_page:
			// Go back to the first page
			if(!pullToRefreshView.isRefreshing()) {
				if (currentPage!=1) {
					// Reset page to default page 1
					currentPage = 1;
					// Page Menu item
					if (actionbarMenu != null) {
						actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
						categoryString = categoryString.split("/page/")[0];
						mDrawer.closeMenu();
						// Clear the listNewsData ArrayList and the pullToRefreshView
						while(listNewsData.size()>0) {
							listNewsData.remove(0);
						}
						articles.clear();
						adapterNewsData.notifyDataSetChanged();
						pullToRefreshView.onRefreshComplete();
						pullToRefreshView.setRefreshing();
					}
				}
			}
			pageIndicator.setText(""+currentPage);
			// Show pageIndicator when page is greater 1!
			if(currentPage>1) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.GONE);
			}
			break;
		// Next has no upper bound; from page 1, "cat" becomes "cat/page/2/" and the prev item is
		// enabled.
		case R.id.action_next:
			if(!pullToRefreshView.isRefreshing()) {
				// Activate Prev Button
				if (actionbarMenu != null) {
					MenuItem btnPrev = actionbarMenu.findItem(R.id.action_prev);
					if (btnPrev != null) btnPrev.setEnabled(true);
				}
				currentPage++;
				pageIndicator.setText(""+currentPage);
				if (currentPage>1) {
					// Show pageIndicator when page is greater 1!
					pageIndicator.setVisibility(View.VISIBLE);
				} else {
					pageIndicator.setVisibility(View.GONE);
				}
				// Page Menu item
				if (actionbarMenu != null) {
					actionbarMenu.findItem(R.id.action_page).setTitle(""+currentPage);
				}
				if(currentPage==0) {
					categoryString = categoryString.split("/page/")[0];
				} else {
					categoryString = categoryString.split("/page/")[0];
					categoryString+="/page/" + currentPage + "/";
				}
				mDrawer.closeMenu();
				// Clear the listNewsData ArrayList and the pullToRefreshView
				while(listNewsData.size()>0) {
					listNewsData.remove(0);
				}
				articles.clear();
				adapterNewsData.notifyDataSetChanged();
				pullToRefreshView.onRefreshComplete();
				pullToRefreshView.setRefreshing();
			} else {
				// While a load runs the page number stays the same and only the indicator is
				// redrawn.
				pageIndicator.setText(""+currentPage);
				if(currentPage>1) {
					pageIndicator.setVisibility(View.VISIBLE);
				} else {
					pageIndicator.setVisibility(View.GONE);
				}
			}
			break;
		// The first report shows a notice; its Ok button stores seenImageRightsPopup and then
		// takes the same camera-or-mail path as the branch below.
		case R.id.action_report:
			// Report a local happening: optionally take a picture, then send it by mail
			if(!Config.settings.seenImageRightsPopup)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

				// set title
				alertDialogBuilder.setTitle("Hinweis");

				// set dialog message
				alertDialogBuilder
				.setMessage("Bitte beachten Sie, dass wir gegebenenfalls die von Ihnen an uns gesendeten Materialien (Bilder, Texte, ...) auf http://www.newsportal.example und in dieser App veröffentlichen. Senden Sie uns daher bitte keine Materialien mit deren Veröffentlichung Sie nicht ausdrücklich einverstanden sind.")
				.setCancelable(false)
				.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// to check if alert has been seen once
						Config.settings.seenImageRightsPopup = true;
						writeSettingsToFile(context);
						dialog.dismiss();
						// The camera is used only with camera hardware, Honeycomb or later and the
						// takeImage setting; otherwise mail opens at once without a picture.
						if(context.getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Config.settings.takeImage) 
						{
							Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE"); 
							String fileName = "newsportal.jpg";
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, fileName);
							values.put(MediaStore.Images.Media.DESCRIPTION,"NewsPortal - Ereignis Melden");
							// The insert reserves a media store entry, and EXTRA_OUTPUT tells the
							// camera to write the photo there.
							file = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
							startActivityForResult(cameraIntent, 12);
						} else {
							// Calling onActivityResult directly with RESULT_CANCELED opens the
							// mail chooser without an attachment.
							onActivityResult(12, RESULT_CANCELED, null);
						}
					}
				});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			} else  
				if(context.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_CAMERA)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Config.settings.takeImage) 
				{
					Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE"); 
					String fileName = "newsportal.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					values.put(MediaStore.Images.Media.DESCRIPTION,"NewsPortal - Ereignis Melden");
					file = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, file);
					startActivityForResult(cameraIntent, 12);
				}
				else 
				{
					onActivityResult(12, RESULT_CANCELED, null);
				}
			break;
		case R.id.action_facebook:
			// getOpenFacebookIntent picks between the app link and the web page.
			Intent intent = getOpenFacebookIntent(context);
			startActivity(intent);
			break;
		case R.id.action_settings:
			// Open the Settings ActivityView
			Intent settingsIntent = new Intent(context, SettingsActivity.class);
			startActivity(settingsIntent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
		// Returns true for every id, including ones no case handles.
		return true;
	}
	/**
	 * Compresses the bitmap as JPEG at quality 75 and Base64-encodes the bytes; a null drawable
	 * gives null, and the drawable must be a BitmapDrawable or the cast throws.
	 */
	public static String encodeTobase64(Drawable d) {
		String imageEncoded = null;
		if(d!=null) {
			Bitmap image = ((BitmapDrawable)d).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			byte[] b = baos.toByteArray();
			imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
		}
		return imageEncoded;
	}
	@SuppressWarnings("deprecation")
	public static Drawable decodeBase64(String input, Context c) {
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return new BitmapDrawable(c.getResources(), BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length));
	}    

	/**
	 * True whenever getActiveNetworkInfo returns any entry; a null result, with no active network,
	 * gives false.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} 
		return true;
	}

	/**
	 * An empty string is written when serialization yields null or nothing, and readFromFile maps
	 * that back to null.
	 */
	private static void writeToFile(Serializable object, Context context, String filename) {
		String ser = SerializeObject.objectToString(object);
		if(ser!=null&&!ser.equalsIgnoreCase("")) {
			SerializeObject.WriteSettings(context, ser, filename);
		} else {
			SerializeObject.WriteSettings(context, "", filename);
		}
	}

	/**
	 * Every exception is swallowed, so callers see null for missing, empty or corrupt data alike.
	 */
	static Object readFromFile(Context context, String filename) {
		Object object = null;
		try {
			String ser = SerializeObject.ReadSettings(context, filename);
			if(ser==null || (ser!=null && ser.equalsIgnoreCase(""))) {
				object = null;
			} else {
				object =  SerializeObject.stringToObject(ser);
			}
		} catch (Exception e) {
		}
		return object;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes the drawer; a second press within 3001 ms finishes, otherwise the time
		// is recorded and a hint is shown. Returning true stops the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			mDrawer.closeMenu();
			if(System.currentTimeMillis()-backLastPressed<3001) {
				finish();
			} else {
				backLastPressed = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(), "Zurück Taste zwei mal drücken um App zu beenden!", Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The hardware menu key opens the drawer rather than the options menu.
			mDrawer.toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * First load only, with a modal progress dialog and a second argument of 3000 to getNewsItems,
	 * half of what GetDataTask passes.
	 */
	private class GetDataTaskStart extends AsyncTask<Integer, Integer, Integer> {
		ArrayList<NewsItem> data = null;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MainActivity.this);
			pd.setMessage("Bitte warten ...");
			pd.setCancelable(false);
			pd.show();
			// Content is replaced after show because the dialog builds its own layout on its first
			// show, which would overwrite an earlier replacement.
			pd.setContentView(R.layout.custom_dialog);
			pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			pd.getWindow().getAttributes().windowAnimations = R.anim.rotate;
			requestStart = System.currentTimeMillis();
			getSupportActionBar().setTitle("Laden ...");
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Appends in loaded order and skips items equal to ones already listed.
			for (int i = 0; i<data.size(); i++) {
				if (!listContainsNewsItem(listNewsData, data.get(i))) {
					listNewsData.add(data.get(i));
				}
			}
			adapterNewsData.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			pullToRefreshView.onRefreshComplete();
			pd.dismiss();
			getSupportActionBar().show();
			// Example: network up, 12 items, 35 s elapsed, images on gives only the slow dialog;
			// network up, no items, images off gives only the error toast.
			if (!isNetworkConnected() || adapterNewsData.isEmpty() || (System.currentTimeMillis()-requestStart>30000L && Config.settings.downloadImages)) {
				if(!isNetworkConnected()) {
					Toast.makeText(getApplicationContext(), "Keine Verbindung zum Internet!", Toast.LENGTH_LONG).show();
				} else {
					if (adapterNewsData.isEmpty()) {
						Toast.makeText(getApplicationContext(), "Fehler bei der Verbindungsaufnahme mit dem Server!", Toast.LENGTH_LONG).show();
					}
					if(Config.settings.downloadImages) {
						slowConnectionDialog();
					}
				}
			}
			pageIndicator.setText(""+currentPage);
			// Show pageIndicator when page is greater 1!
			if(currentPage>1) {
				pageIndicator.setVisibility(View.VISIBLE);
			} else {
				pageIndicator.setVisibility(View.GONE);
			}
			getSupportActionBar().setTitle(""+currentCategory);
			// Purchases are queried after the first load; owning "removeads" hides the banner,
			// otherwise a new ad is requested.
			getPurchasedItems();
			if(ownedSkus!=null && ownedSkus.contains("removeads")) {
				Log.v("NewsPortal", "Ads not shown!");
				AdView adView = (AdView) findViewById(R.id.adView);
				adView.setVisibility(View.GONE);
			} else {
				Log.v("NewsPortal", "Ads shown!");
				// load Ad! Views may only be changed on the UI thread.
				runOnUiThread(new Runnable() 
				{
					public void run()
					{
						AdView adView = (AdView) findViewById(R.id.adView);
						adView.setVisibility(View.VISIBLE);
						try {
							adView.loadAd(new AdRequest());
						} catch (Exception e) {
							System.out.println("AD-EXCEPTION!");
						}
					}
				});
			}
			super.onPostExecute(null);
		}

		/**
		 * Both answers start a refresh when the list is still empty, so the retry runs through
		 * GetDataTask; "Ja" also turns off image downloads and saves settings.
		 */
		private void slowConnectionDialog() {
			AlertDialog.Builder alertDialogBuilder =
					new AlertDialog.Builder(MainActivity.context);

			// set title
			alertDialogBuilder.setTitle("Hinweis");

			// set dialog message
			alertDialogBuilder
			.setMessage("Ihr Internetverbindung ist sehr langsam. Möchten sie das Herunterladen von Bildern deaktivieren um die Wartezeiten zu reduzieren?")
			.setCancelable(false)
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Disable image downloads and store the setting
					Config.settings.downloadImages = false;
					writeSettingsToFile(getApplicationContext());
					Toast.makeText(getApplicationContext(), "Es werden keine Bilder heruntergeladen!", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					if (adapterNewsData.isEmpty()) {
						pullToRefreshView.setRefreshing();
					}
				}
			})
			.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Keep the settings, just close the dialog box
					dialog.cancel();
					if (adapterNewsData.isEmpty()) {
						pullToRefreshView.setRefreshing();
					}
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs on a worker thread and reads categoryString as it stands when the task starts.
			data = HTMLParserCategory.getNewsItems(categoryString, 3000);
			return 1;
		}
	}
	/**
	 * Linear scan with equals, so merging m loaded items into n listed ones costs about n times m
	 * comparisons.
	 */
	public boolean listContainsNewsItem(ArrayList<NewsItem> list, NewsItem item) {
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).equals(item)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used for user pulls and for every refresh the code starts with setRefreshing.
	 */
	private class GetDataTask extends AsyncTask<Integer, Integer, Integer> {
		ArrayList<NewsItem> data = null;
		@Override
		protected void onPreExecute() {
			getSupportActionBar().setTitle(""+currentCategory);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Walking backward and inserting at 0 keeps the loaded order on top: data [A,B,C] into
			// [B,X] gives [C,B,X], skips B, then gives [A,C,B,X].
			for (int i = data.size()-1; i>=0; i--) {
				if (!listContainsNewsItem(listNewsData, data.get(i)) ) {
					listNewsData.add(0,data.get(i));
				}
			}
			adapterNewsData.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			pullToRefreshView.onRefreshComplete();
			// Unlike the first load, an empty result shows no error; only a missing network is
			// reported.
			if(!isNetworkConnected()) {
				Toast.makeText(getApplicationContext(), "Keine Verbindung zum Internet!", Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(null);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			data = HTMLParserCategory.getNewsItems(categoryString, 6000);
			return 1;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getSupportActionBar().setTitle(""+currentCategory);
		// ownedSkus is static, so a purchase found earlier hides the banner again after returning
		// from other screens.
		if(ownedSkus!=null && ownedSkus.contains("removeads")) {
			Log.v("NewsPortal", "Ad hidden!");
			AdView adView = (AdView) findViewById(R.id.adView);
			if(adView!=null)
				adView.setVisibility(View.GONE);
		}
	}

	public static Intent getOpenFacebookIntent(Context context) {
		try {
			// getPackageInfo throws when the package is absent, and the catch then returns the web
			// address instead.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			System.out.println("Facebook App found!");
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000")); 
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/newsportal"));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 12 with RESULT_OK attaches the captured photo; any other result, including the
		// direct call with null data, opens the same mail without it. Other request codes are
		// ignored.
		if(requestCode==12&&resultCode==RESULT_OK) {
			String mailId="";
			// ACTION_SENDTO with an empty mailto address limits the chooser to mail apps; the
			// recipient comes from EXTRA_EMAIL.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto",mailId, null));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@newsportal.example" });
			emailIntent.putExtra(Intent.EXTRA_STREAM,file);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Neues Ereignis");
			startActivity(Intent.createChooser(emailIntent, "Sende email..."));
		} else if(requestCode == 12) {
			String mailId="";
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto",mailId, null));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@newsportal.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Neues Ereignis");
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}
	/**
	 * Static so dialogs in any screen persist Config.settings to the same file onCreate reads.
	 */
	static public void writeSettingsToFile(Context context) {
		writeToFile(Config.settings, context, "settings.dat");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// With ads shown, the banner is replaced by a new SMART_BANNER view with the same id and
		// layout params, so it is measured again for the new screen width before a fresh ad loads.
		if(ownedSkus!=null && ownedSkus.contains("removeads")) {
			AdView adView = (AdView) findViewById(R.id.adView);
			if(adView!=null)
				adView.setVisibility(View.GONE);
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);
			if(adView!=null) {
				RelativeLayout parent = (RelativeLayout)adView.getParent(); //get parent
				ViewGroup.LayoutParams adViewParams=adView.getLayoutParams(); //get layoutparams
				parent.removeView(adView); //remove the old view
				adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID"); //Create the view again
				adView.setId(R.id.adView);
				parent.addView(adView,adViewParams); //add the new view
				adView.loadAd(new AdRequest()); //load a New Ad!
			}
		}
	}
	/**
	 * One billing connection is shared with SettingsActivity through static fields; an existing
	 * SettingsActivity.mService is reused, otherwise binding starts and onServiceConnected
	 * publishes the interface to both classes.
	 */
	protected void bindInappPurchaseService() {
		if (SettingsActivity.mService == null) {
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IInAppBillingService.Stub.asInterface(service);
					SettingsActivity.mService = mService;
				}
			};
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Binding needs an explicit package, because newer platform versions reject implicit
			// service intents.
			serviceIntent.setPackage("com.android.vending");
			MainActivity.this.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			SettingsActivity.mServiceConn = mServiceConn;
		} else {
			mService = SettingsActivity.mService;
		}
	}
	public void getPurchasedItems() {
		try {
			// Billing API version 3, product type "inapp", no continuation token; RESPONSE_CODE 0
			// means the lists are valid.
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (purchaseDataList != null && purchaseDataList.size() > 0) {
					// Only the first purchase is read; the discarded getString calls still throw
					// JSONException when a key is missing, which the catch below absorbs.
					JSONObject jElement = new JSONObject(purchaseDataList.get(0)+"");
					jElement.getString("productId");
					jElement.getString("packageName");
					long purchaseTime = jElement.getLong("purchaseTime");
					jElement.getString("orderId");
					String purchaseToken = jElement.getString("purchaseToken");
					// Consume the purchase again after one (average) year
					consumeAfterTime(purchaseToken, purchaseTime, 31556952000L);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void consumeAfterTime(String purchaseToken, long purchaseTime, long timeToLast)
	{
		// Consumes only when "removeads" is owned and the time has passed; for a purchase at time
		// t, now = t + 31556952001 ms qualifies. Re-querying afterwards refreshes ownedSkus, and
		// the recursion stops once the item is no longer listed.
		if(ownedSkus!=null && ownedSkus.contains("removeads") && System.currentTimeMillis()>(purchaseTime+timeToLast)) {
			consumeItem(purchaseToken);
			getPurchasedItems();
		}
	}
	public int consumeItem(String token)
	{
		// The preset 5 is returned whenever the call throws, including when mService is still
		// null.
		int responseConsume = 5;
		try { 
			responseConsume = mService.consumePurchase(3, getPackageName(), token);
			System.out.println("ResponseCode: " + responseConsume);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return responseConsume;

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			// Any exception from unbinding is ignored. SettingsActivity.mService is not cleared
			// here, so a later bindInappPurchaseService call takes the reuse branch.
			if (mServiceConn != null) {
				unbindService(mServiceConn);
			}
			if (mService != null) {
				mService = null;
			}
		}
		catch(Exception e)
		{
			
		}
	}
}
