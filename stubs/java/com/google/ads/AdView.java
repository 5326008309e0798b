/*
 * Stand-in for the ad SDK's banner view (the ad service is not rebuilt): a solid banner with the
 * word "Anzeige". It fetches and shows no ads.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showPlaceholder();
	}

	/**
	 * The size and ad unit ID are ignored, unlike the SDK's AdView, which uses them for its
	 * banner.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		showPlaceholder();
	}

	private void showPlaceholder() {
		setText("Anzeige");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF3A6EA5);
	}

	/** Fetches nothing. */
	public void loadAd(AdRequest request) {
	}
}
