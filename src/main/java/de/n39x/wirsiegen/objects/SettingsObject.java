/*
 * A serializable bundle of user settings: the chosen category name, its URL and page, text sizes,
 * image flags, and whether a camera picture can be taken. The constructor fills a map from
 * category display names to category URLs. It also builds an alphabetically sorted list of those
 * names.
 */
package de.n39x.wirsiegen.objects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SettingsObject implements Serializable {
	
	
	 /**
	  * Stored instances only deserialize while this value stays the same.
	  */
	 private static final long serialVersionUID = 12L;

	/**
	 * Defaults to the URL that categoryHash gives for the default currentCategory.
	 */
	public String categoryString = "http://www.wirsiegen.de/category/topthemen/";
	 public String currentCategory = "Top-Themen";
	 public int currentPage = 1;

	 // Textinformationen
	 public float articleHeadtextSize = 18;
	 public float articleTextextSize = 15;
	 public float categoryListHeadTextSize = 18;
	 public float categoryListTextTextSize = 15;

	 public boolean downloadImages = true;
	 public boolean seenImageRightsPopup = false;
	 public boolean takeImage;
	 
	 public HashMap<String,String> categoryHash = new HashMap<String,String>();
	 
	public ArrayList<String> listStrings = new ArrayList<String>();
	 
	public SettingsObject(Context context) {
		 PackageManager pm = context.getPackageManager();
		 // takeImage is true only on Honeycomb or later with a camera present.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			 takeImage = true;
		 } else {
			 takeImage = false;
		 }
		 
		 // "Regional" and "Siegen" map to the same URL.
		 categoryHash.put("Regional", "http://www.wirsiegen.de/category/regional-nachrichten/stadt-siegen/");
		 categoryHash.put("Bad Laasphe", "http://www.wirsiegen.de/category/regional-nachrichten/bad-laasphe/");
		 categoryHash.put("Bad Berleburg", "http://www.wirsiegen.de/category/regional-nachrichten/bad-berleburg/");
		 categoryHash.put("Burbach", "http://www.wirsiegen.de/category/regional-nachrichten/burbach/");
		 categoryHash.put("Erndtebrück", "http://www.wirsiegen.de/category/regional-nachrichten/erntebrueck/");
		 categoryHash.put("Freudenberg", "http://www.wirsiegen.de/category/regional-nachrichten/freudenberg/");
		 categoryHash.put("Hilchenbach", "http://www.wirsiegen.de/category/regional-nachrichten/hilchenbach/");
		 categoryHash.put("Neunkirchen", "http://www.wirsiegen.de/category/regional-nachrichten/neunkirchen/");
		 categoryHash.put("Netphen", "http://www.wirsiegen.de/category/regional-nachrichten/netphen/");
		 categoryHash.put("Kreuztal", "http://www.wirsiegen.de/category/regional-nachrichten/kreuztal/");
		 categoryHash.put("Wilnsdorf", "http://www.wirsiegen.de/category/regional-nachrichten/wilnsdorf/");
		 categoryHash.put("Überregional", "http://www.wirsiegen.de/category/ueberregional/");
		 categoryHash.put("Kultur", "http://www.wirsiegen.de/category/kultur/");
		 categoryHash.put("Videos", "http://www.wirsiegen.de/category/videos/");
		 categoryHash.put("Top-Themen", "http://www.wirsiegen.de/category/topthemen/");
		 categoryHash.put("Sport", "http://www.wirsiegen.de/category/sport/");
		 categoryHash.put("Siegen", "http://www.wirsiegen.de/category/regional-nachrichten/stadt-siegen/");
		 categoryHash.put("Uni", "http://www.wirsiegen.de/category/uni/");
		 
		 // HashMap gives its keys in no fixed order, so the list is sorted afterwards.
		 Set<String> keys = categoryHash.keySet();
		 Iterator<String> i = keys.iterator();
		 String key;
		 while(i.hasNext()){
		    key = i.next();
		    listStrings.add(key);
		 }
		 
		 // The natural String order compares UTF-16 code units, so "Überregional" sorts after all
		 // the names that begin with an ASCII letter.
		 Collections.sort(listStrings);
	 }
}
