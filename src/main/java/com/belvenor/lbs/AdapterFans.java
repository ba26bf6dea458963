/*
 * Adapts a list of User fans to grid cells holding a logo and a nick, reusing cells through a
 * ViewHolder. Logos load asynchronously through ImageManager, with the cell's tag used to reject
 * stale results.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.User;

import java.util.ArrayList;

/**
 * Grid adapter of fans, each with a logo and nick.
 */
public class AdapterFans extends BaseAdapter {

	private ArrayList<User> mData;
	private LayoutInflater mInflater;
	private GridView mGrid;

	public AdapterFans(Context c, ArrayList<User> data, GridView grid) {
		mData = data;
		mInflater = LayoutInflater.from(c);
		mGrid = grid;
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
		// The cell id is the fan's user id.
		return mData.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_fan, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		User f = mData.get(position);
		String logoUrl = f.getLogo();
		// The URL is the tag, so a late load only reaches the cell still showing it.
		final ImageView logo = holder.logo;
		// Set before the load starts, so a cell recycled in the meantime carries a different URL
		// and ignores this result.
		logo.setTag(logoUrl);
		// A fan with an empty logo URL has the image hidden; the next bind with a URL shows it
		// again.
		if (!logoUrl.equals("")) {
			holder.logo.setVisibility(View.VISIBLE);
			ImageManager.setOnLoadDrawable(logoUrl, true, true, null, new ImageManager.ImageCallback() {
				@Override
				public void onLoaded(BitmapDrawable image, String url) {
					ImageView iv = url.equals(logo.getTag()) ? logo : null;
					if (iv != null) {
						// A failed load falls back to the loading picture rather than leaving an
						// older fan's logo.
						if (image != null && image.getBitmap() != null) iv.setImageDrawable(image);
						else iv.setImageResource(R.drawable.loading_mid);
					}
				}

				@Override
				public void onLoadState(int state, int allSize) {
				}

				@Override
				public void onProgress(int all, int current) {
				}
			});
		} else {
			holder.logo.setVisibility(View.GONE);
		}
		// The nick is always set, whether or not a logo is shown.
		holder.nick.setText(f.getNick());
		return view;
	}

	private static class ViewHolder {
		public ImageView logo;
		public TextView nick;

		public ViewHolder(View view) {
			logo = (ImageView) view.findViewById(R.id.logo);
			nick = (TextView) view.findViewById(R.id.nick);
		}
	}
}
