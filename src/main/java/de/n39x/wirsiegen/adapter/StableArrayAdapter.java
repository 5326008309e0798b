/*
 * Gives each drawer entry an id equal to its index in the list passed at construction, and reports
 * those ids as stable.
 */
package de.n39x.wirsiegen.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * The drawer's category names; each name keeps its id while the list is shown.
 */
public class StableArrayAdapter extends ArrayAdapter<String> {

	HashMap<String, Integer> idMap = new HashMap<String, Integer>();

	public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		// Equal names share one id, because a later duplicate overwrites the earlier index in the
		// map.
		for (int i = 0; i < objects.size(); i++) {
			idMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		return idMap.get(getItem(position));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
