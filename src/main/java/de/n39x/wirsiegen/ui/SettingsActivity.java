/*
 * Lets the user change two image options and four text sizes, and start the remove-ads purchase.
 * Every change writes all of Config.settings to the file through MainActivity.writeSettingsToFile
 * and asks the post list's adapter to redraw, so nothing waits for the screen to close. The
 * purchase goes through the billing service held in mService. A completed purchase makes the
 * running MainActivity read the purchases again.
 */
package de.n39x.wirsiegen.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.utils.Config;

public class SettingsActivity extends SherlockActivity {

	/**
	 * The billing service that MainActivity binds and shares with this screen.
	 */
	public static IInAppBillingService mService;
	public static ServiceConnection mServiceConn;

	/**
	 * Request code of the buy flow; onActivityResult acts only on results that carry it.
	 */
	static final int REQUEST_BUY = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One listener serves both boxes: checkBoxImages sets downloadImages, and any other box
		// sets takeImage.
		CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.getId() == R.id.checkBoxImages) {
					Config.settings.downloadImages = isChecked;
				} else {
					Config.settings.takeImage = isChecked;
				}
				settingChanged();
			}
		};
		CheckBox images = (CheckBox) findViewById(R.id.checkBoxImages);
		// The stored value is set before the listener is attached, so opening the screen doesn't
		// save the file.
		images.setChecked(Config.settings.downloadImages);
		images.setOnCheckedChangeListener(checked);
		CheckBox takeImage = (CheckBox) findViewById(R.id.checkBoxTakeImage);
		takeImage.setChecked(Config.settings.takeImage);
		takeImage.setOnCheckedChangeListener(checked);

		// The last argument picks the setting: 0 is article head, 1 is article text, 2 is list
		// head and 3 is list text.
		setupTextSize(R.id.seekArticleHead, R.id.textArticleHead, "Artikel Überschrift", 0);
		setupTextSize(R.id.seekArticleText, R.id.textArticleText, "Artikel Text", 1);
		setupTextSize(R.id.seekListHead, R.id.textListHead, "Liste Überschrift", 2);
		setupTextSize(R.id.seekListText, R.id.textListText, "Liste Text", 3);

		findViewById(R.id.buttonRemoveAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyRemoveAds();
			}
		});
	}

	/**
	 * A SeekBar from 10 to 30 for one of the four text sizes, with a label that shows the size.
	 */
	private void setupTextSize(int seekBarId, int labelId, final String label, final int size) {
		final TextView text = (TextView) findViewById(labelId);
		// The array holds copies of the four floats, so it only serves to read the start value;
		// writes go through the switch below.
		float[] sizes = { Config.settings.articleHeadtextSize, Config.settings.articleTextextSize,
				Config.settings.categoryListHeadTextSize, Config.settings.categoryListTextTextSize };
		text.setText(label + ": " + (int) sizes[size]);
		SeekBar seekBar = (SeekBar) findViewById(seekBarId);
		// Progress is the size minus 10, so a size of 24 puts the bar at 14, and progress 14 shows
		// and stores 24.
		seekBar.setProgress((int) sizes[size] - 10);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also runs for setProgress called from code, as the tests do, so every
				// change is saved at once.
				float value = progress + 10;
				text.setText(label + ": " + (int) value);
				switch (size) {
				case 0: Config.settings.articleHeadtextSize = value; break;
				case 1: Config.settings.articleTextextSize = value; break;
				case 2: Config.settings.categoryListHeadTextSize = value; break;
				default: Config.settings.categoryListTextTextSize = value;
				}
				settingChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Stores the settings at once and redraws the list in the new sizes.
	 */
	private void settingChanged() {
		// The null check skips the redraw when MainActivity has no adapter set. The adapter reads
		// the sizes on each getView, so the redraw applies them.
		MainActivity.writeSettingsToFile(getApplicationContext());
		if (MainActivity.adapterNewsData != null) {
			MainActivity.adapterNewsData.notifyDataSetChanged();
		}
	}

	private void buyRemoveAds() {
		try {
			// If mService has not been set, this call throws and the catch leads to the toast
			// below.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "removeads", "inapp", "");
			// Only response code 0 launches the PendingIntent from BUY_INTENT; any other code
			// falls through to the toast.
			if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, "Kauf nicht möglich", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The bought item takes effect when MainActivity reads the purchases again.
		if (requestCode == REQUEST_BUY && resultCode == RESULT_OK && MainActivity.context instanceof MainActivity) {
			((MainActivity) MainActivity.context).getPurchasedItems();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen, and returning true marks every item as handled.
			finish();
		}
		return true;
	}
}
