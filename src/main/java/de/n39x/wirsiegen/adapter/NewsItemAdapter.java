/*
 * Fills each post row from one NewsItem and reuses the row the ListView offers. Text sizes come
 * from Config.settings on every call, so calling notifyDataSetChanged after a settings change
 * redraws the rows in the new sizes.
 */
package de.n39x.wirsiegen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.n39x.wirsiegen.R;
import de.n39x.wirsiegen.objects.NewsItem;
import de.n39x.wirsiegen.ui.MainActivity;
import de.n39x.wirsiegen.utils.Config;

import java.util.ArrayList;

/**
 * One row a post: its image, title, teaser and date, in the text sizes of the settings.
 */
public class NewsItemAdapter extends ArrayAdapter<NewsItem> {

	Context context;
	int layoutResourceId;

	public NewsItemAdapter(Context context, int layoutResourceId, ArrayList<NewsItem> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row is only inflated when the list has none to recycle. A reused row still holds the
		// previous post's values, so every field below is overwritten.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
		}
		NewsItem item = getItem(position);

		ImageView image = (ImageView) row.findViewById(R.id.imgIcon);
		// A post without an image gets its drawable cleared and its view set to GONE, so a
		// recycled row can't keep the previous post's picture or leave an empty gap.
		if (item.image != null) {
			image.setImageDrawable(MainActivity.decodeBase64(item.image, context));
			image.setVisibility(View.VISIBLE);
		} else {
			image.setImageDrawable(null);
			image.setVisibility(View.GONE);
		}

		TextView title = (TextView) row.findViewById(R.id.txtTitle);
		title.setText(item.title);
		title.setTextSize(Config.settings.categoryListHeadTextSize);

		TextView text = (TextView) row.findViewById(R.id.txtText);
		text.setText(item.text);
		text.setTextSize(Config.settings.categoryListTextTextSize);

		TextView date = (TextView) row.findViewById(R.id.txtDate);
		date.setText(item.date);
		date.setTextSize(Config.settings.categoryListTextTextSize);

		return row;
	}
}
