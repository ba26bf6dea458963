/*
 * Binds a list of users to item views that each show a square logo and a nickname, sized so that
 * four columns fit across the screen. getView reuses recycled views through a ViewHolder kept in
 * the view tag, and stores the row position on the logo so that one click listener can read it. A
 * tap on a logo is passed to the Handler given through setListHandler as an OPEN_USERINFO message,
 * 200 ms later, with the position in arg1. With no handler set, taps do nothing.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvenor.lbs.control.MyMapImageItem;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.util.Utils;

import java.util.List;

public class AdapterSplash extends BaseAdapter {

	private List<User> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Side length in pixels of each square logo. getView recomputes it when it is not positive.
	 */
	private int mItemColWidth = 100;
	private Handler mPHandler;

	public static final int OPEN_USERINFO = 500;

	public AdapterSplash(Context c, List<User> objects) {
		mContext = c;
		mData = objects;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Four columns with 26 px left over: a screen width of 480 gives (480 - 26) / 4 = 113.
		mItemColWidth = (Config.SCREEN_WIDTH - 26) / 4;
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
		return mData.get(position).getUserId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_splash, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		if (mData.size() > 0) {
			User f = mData.get(position);
			String logoUrl = f.getLogo();

			MyMapImageItem logo = holder.logo;
			// The click listener reads the position back from this tag at click time, so a
			// recycled view reports the row it shows now.
			logo.setTag(position);

			// If SCREEN_WIDTH was 0 at construction, the width came out as (0 - 26) / 4 = -6, so
			// it is recomputed here from the current SCREEN_WIDTH.
			if (mItemColWidth <= 0) mItemColWidth = (Config.SCREEN_WIDTH - 26) / 4;

			// Without a logo URL no image is loaded, but the view keeps the same square size and
			// the placeholder background.
			if (!logoUrl.equals("")) {
				logo.setVisibility(View.VISIBLE);
				logo.initImageFromFile(Utils.getThumbLogo(logoUrl), mItemColWidth, 0, true);
				logo.setMinimumWidth(mItemColWidth);
				logo.setMaxWidth(mItemColWidth);
				logo.setMinimumHeight(mItemColWidth);
				logo.setMaxHeight(mItemColWidth);
				logo.setBackgroundResource(R.drawable.loading_mid);
				logo.show();
			} else {
				logo.setVisibility(View.VISIBLE);
				logo.setMinimumWidth(mItemColWidth);
				logo.setMaxWidth(mItemColWidth);
				logo.setMinimumHeight(mItemColWidth);
				logo.setMaxHeight(mItemColWidth);
				logo.setBackgroundResource(R.drawable.loading_mid);
			}
			logo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mPHandler != null) {
						Message msg = new Message();
						msg.arg1 = position;
						msg.what = OPEN_USERINFO;
						mPHandler.sendMessageDelayed(msg, 200);
					}
				}
			});
			holder.name.setText(f.getNick());
		}
		return view;
	}

	public void setListHandler(Handler ph) {
		mPHandler = ph;
	}

	private class ViewHolder {
		public MyMapImageItem logo;
		public TextView name;

		public ViewHolder(View view) {
			logo = (MyMapImageItem) view.findViewById(R.id.daoju_logo);
			name = (TextView) view.findViewById(R.id.daoju_name);
		}
	}
}
