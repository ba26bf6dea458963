/*
 * Adapts a list of Event objects to recycled rows through a ViewHolder. Each row shows the nick
 * with a highlighted time, the body rendered as HTML with face images, and the place. The place is
 * hidden when the event asks for it and the host is not followed. The avatar opens the host's
 * profile, and the first picture is loaded as a thumbnail. Images load asynchronously, with each
 * ImageView's tag holding the URL it is waiting for.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Event;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;

/**
 * 动态列表: avatar with grade frame, nick and time, text with faces, place and the first picture.
 */
public class AdapterEvent extends BaseAdapter {

	/**
	 * Application context, kept beyond any single activity; it is used for strings, resources and
	 * starting the profile screen.
	 */
	private Context mContext;
	private Resources mRes;
	private ArrayList<Event> mData;
	private LayoutInflater mInflater;
	/**
	 * Resolves an img source name to a drawable of this package for Html.fromHtml.
	 */
	private Html.ImageGetter mImageGetter;

	public AdapterEvent(Context c, ArrayList<Event> objects) {
		// Application context: activities started from it need FLAG_ACTIVITY_NEW_TASK.
		mContext = c.getApplicationContext();
		mData = objects;
		mInflater = LayoutInflater.from(c);
		mRes = mContext.getResources();
		mImageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// getIdentifier yields 0 when no drawable has that name, and then no image is
				// supplied.
				int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable d = mRes.getDrawable(id);
				// Bounds must be set or the drawable would have no size inside the text; faces are
				// drawn as 16dp squares.
				d.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
				return d;
			}
		};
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
		// The row id is the host's user id, so two events by one host share an id.
		return mData.get(position).getHostId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_event, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		final Event e = mData.get(position);

		// createTime is epoch seconds; the time part after the nick is highlighted.
		String nick = e.getNick();
		String nickTime = nick + " " + Utils.getDateByCreateTime(mContext, e.getCreateTime());
		// The highlight runs from the end of the nick to the end of the string; with nick "Ann" it
		// starts at index 3, covering the space and the time.
		holder.nick_time.setText(Utils.highlight(mContext, nickTime, nick.length(), nickTime.length(), R.drawable.fontColor));
		holder.body.setText(Html.fromHtml(Utils.renderFace(e.getBody()), mImageGetter, null));
		// A hidden address is still shown when the host is in the followed list.
		if (e.getHideAddress() && !DataList.inConcernList(e.getHostId()))
			holder.address_distance.setText(mContext.getString(R.string.user_hide_address));
		else
			holder.address_distance.setText(e.getDistance() + " " + e.getAddress());
		holder.top.setVisibility(e.isTop() ? View.VISIBLE : View.GONE);

		Utils.geRahmen(e.getGrade(), holder.logoBg, holder.logo, 8);
		loadImage(holder.logo, e.getLogo(), true, R.drawable.loading_mid);
		holder.logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ACUserInfo.class);
				intent.putExtra("userId", e.getHostId() + "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});

		// Only the first picture is shown, as its thumbnail: "a/b.jpg" becomes "a/b_thumb.jpg".
		String url = e.getPic().split(",")[0];
		if (TextUtils.isEmpty(url)) {
			// Clearing the tag makes any pending load for this recycled row fail the URL check.
			holder.pic.setTag("");
			holder.pic.setVisibility(View.GONE);
		} else {
			// With no dot, or only a leading dot, the URL is used unchanged instead of getting a
			// thumbnail suffix.
			int dot = url.lastIndexOf(".");
			holder.pic.setVisibility(View.VISIBLE);
			loadImage(holder.pic, dot <= 0 ? url : url.substring(0, dot) + "_thumb" + url.substring(dot), false, R.drawable.imgLoadingBgColor);
		}
		return view;
	}

	// The view's tag is the URL asked for, so a late load for a recycled row is dropped. A logo
	// is always fetched; a picture is skipped in save-traffic mode.
	private void loadImage(final ImageView iv, final String url, boolean isHead, final int placeholder) {
		iv.setTag(url);
		// The placeholder replaces the recycled row's old image until the new load arrives.
		iv.setImageResource(placeholder);
		ImageManager.setOnLoadDrawable(url, isHead, isHead, null, new ImageManager.ImageCallback() {
			@Override
			public void onLoaded(BitmapDrawable image, String imageUrl) {
				// Drops a result whose URL no longer matches the tag, as well as an empty bitmap,
				// leaving the placeholder.
				if (url.equals(iv.getTag()) && image != null && image.getBitmap() != null)
					iv.setImageDrawable(image);
			}

			@Override
			public void onLoadState(int state, int allSize) {
			}

			@Override
			public void onProgress(int all, int current) {
			}
		});
	}

	private static class ViewHolder {
		public LinearLayout logoBg;
		public ImageView logo;
		public TextView nick_time;
		public TextView body;
		public TextView address_distance;
		public View top;
		public ImageView pic;

		public ViewHolder(View view) {
			logoBg = (LinearLayout) view.findViewById(R.id.logoBg);
			logo = (ImageView) view.findViewById(R.id.logo);
			nick_time = (TextView) view.findViewById(R.id.nick_time);
			body = (TextView) view.findViewById(R.id.body);
			address_distance = (TextView) view.findViewById(R.id.address_distance);
			top = view.findViewById(R.id.top);
			pic = (ImageView) view.findViewById(R.id.pic);
		}
	}
}
