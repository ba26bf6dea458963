/*
 * Binds users to grid cells that show a logo, a nickname and a relation count followed by a fixed
 * suffix. Cells are recycled through a ViewHolder kept in the view tag. Logos load asynchronously
 * through ImageManager, and the logo's tag is used to discard results meant for an earlier URL.
 * Each row id is the user's concern id.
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

import java.util.List;

public class AdapterWhoSeeMe extends BaseAdapter {

	private List<User> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private GridView mListView;

	public AdapterWhoSeeMe(Context c, List<User> objects, GridView lv) {
		mContext = c;
		mData = objects;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = lv;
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
		return mData.get(position).getConcernId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_who_see_me, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		// Nothing is bound while the list is empty.
		if (mData.size() > 0) {

			User f = mData.get(position);
			String logoUrl = f.getLogo();
			final ImageView logo = holder.logo;
			// The URL is the tag so the load callback can check the view still shows that URL. A
			// view recycled to a new URL is skipped.
			logo.setTag(logoUrl);
			// An empty URL hides the logo and starts no load, so a recycled cell shows no old
			// image.
			if (!logoUrl.equals("")) {
				logo.setVisibility(View.VISIBLE);
				ImageManager.setOnLoadDrawable(logoUrl, false, true, null, new ImageManager.ImageCallback() {
					@Override
					public void onLoaded(BitmapDrawable image, String url) {
						// Checked against the view's current tag, so a result for a row
						// reused for another URL is dropped.
						ImageView iv = url.equals(logo.getTag()) ? logo : null;
						if (iv != null) {
							// A missing bitmap falls back to the loading_mid placeholder.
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
				logo.setVisibility(View.GONE);
			}
			holder.nick.setText(f.getNick());
			// The suffix is appended to the relation value as plain text.
			holder.relation.setText(f.getRelation() + "次");
		}
		return view;
	}

	private class ViewHolder {
		public ImageView logo;
		public TextView nick;
		public TextView relation;

		public ViewHolder(View view) {
			logo = (ImageView) view.findViewById(R.id.logo);
			nick = (TextView) view.findViewById(R.id.nick);
			relation = (TextView) view.findViewById(R.id.relation);
		}
	}
}
