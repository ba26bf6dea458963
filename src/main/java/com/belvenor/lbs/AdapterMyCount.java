/*
 * Adapts a list of string maps to counter rows. Each row has a title, a count, and an icon that
 * marks new items with a different image from the plain arrow.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 我的 counters: each row map holds "title", "count", "icon" ("true" marks new items) and
 * "position" (read by ACMy's click handler).
 */
public class AdapterMyCount extends BaseAdapter {

	private List<Map<String, String>> mData;
	private LayoutInflater mInflater;

	/**
	 * The list view argument is not kept.
	 */
	public AdapterMyCount(Context c, List<Map<String, String>> data, ListView lv) {
		mData = data;
		mInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every map must hold a numeric "position"; a missing or non-numeric value makes
		// Long.parseLong throw.
		return Long.parseLong(mData.get(position).get("position"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_my_count, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> item = mData.get(position);
		holder.title.setText(item.get("title"));
		holder.count.setText(item.get("count"));
		// Any value but the exact string "true", including a missing key, shows the arrow.
		holder.icon.setImageResource("true".equals(item.get("icon")) ? R.drawable.icon_new_msg : R.drawable.arrow);
		return view;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView count;
		public ImageView icon;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.title);
			count = (TextView) view.findViewById(R.id.count);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}
}
