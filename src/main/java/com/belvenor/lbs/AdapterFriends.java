/*
 * Binds followed users to recycled list rows. Each row shows a logo, nick, sex icon, status text
 * with faces, distance and address. The screen using it supplies three shared click listeners and
 * a mode through setters. Every row tags its view button, talk button and popo area with its
 * position, so one listener can find the user through getItem. In edit mode the view button is
 * restyled as a red delete button.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.control.MyListView;
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.util.Utils;

import java.util.ArrayList;

/**
 * 我的关注列表: logo, nick, sex, distance, address and the latest status of each followed user.
 * The view, talk and popo tags are the row position in the data list.
 */
public class AdapterFriends extends BaseAdapter {

	private Context mContext;
	private Resources mRes;
	private LayoutInflater mInflater;
	private ArrayList<User> mData;
	private ListView mListView;
	private Html.ImageGetter mImageGetter;

	/**
	 * Shared by all rows; they must be set before rows are bound, since getView attaches whatever
	 * is stored at that time.
	 */
	private View.OnClickListener viewBtnOnclick;
	private View.OnClickListener talkBtnOnclick;
	private View.OnClickListener popoOnclick;

	/**
	 * Starts in AdapterSearch.MODE_NONE, so the view button shows the track style until setMode
	 * changes it.
	 */
	private int mMode = AdapterSearch.MODE_NONE;

	private static class ViewHolder {
		public LinearLayout popo;
		public ImageView logo;
		public TextView nick;
		public ImageView sex;
		public TextView info;
		public TextView position;
		public TextView address;
		public Button viewBtn;
		public Button talkBtn;

		public ViewHolder(View view) {
			popo = (LinearLayout) view.findViewById(R.id.popo);
			logo = (ImageView) view.findViewById(R.id.img);
			nick = (TextView) view.findViewById(R.id.nick);
			sex = (ImageView) view.findViewById(R.id.sex);
			info = (TextView) view.findViewById(R.id.info);
			position = (TextView) view.findViewById(R.id.position);
			address = (TextView) view.findViewById(R.id.address);
			viewBtn = (Button) view.findViewById(R.id.btnView);
			talkBtn = (Button) view.findViewById(R.id.btnTalk);
		}
	}

	public AdapterFriends(Context context, ArrayList<User> data, MyListView lv) {
		// Application context, so starting the profile activity needs FLAG_ACTIVITY_NEW_TASK.
		mContext = context.getApplicationContext();
		mData = data;
		mListView = lv;
		mInflater = LayoutInflater.from(context);
		mRes = mContext.getResources();
		// Maps a face name in the rendered status text to a 16dp drawable of this package; an
		// unknown name gives no image.
		mImageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable d = mRes.getDrawable(id);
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
		// The row id is the concern record's id, not the user's id.
		return mData.get(position).getConcernId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_friend, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		final User user = mData.get(position);
		setLogoImageView(holder.logo, user.getLogo());
		holder.logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ACUserInfo.class);
				intent.putExtra("userId", user.getUserId() + "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		holder.nick.setText(user.getNick());
		// true picks the male icon; false picks the female one.
		holder.sex.setImageResource(user.getSex() ? R.drawable.sex_male : R.drawable.sex_female);
		holder.info.setText(Html.fromHtml(Utils.renderFace(user.getInfo()), mImageGetter, null));
		holder.position.setText(user.getDistance());
		holder.address.setText(user.getAddress());

		// Mode 4 turns the view button into delete; otherwise it opens the 1:1 map.
		if (mMode == AdapterSearch.MODE_EDIT) {
			holder.viewBtn.setText(mContext.getString(R.string.list_item_delete));
			holder.viewBtn.setBackgroundResource(R.drawable.button_red);
		} else {
			// Both branches set the text and background, because a recycled row may still carry
			// the delete style.
			holder.viewBtn.setText("");
			holder.viewBtn.setBackgroundResource(R.drawable.track);
		}
		// The row position, not the user, is stored, so it is only valid while the list is
		// unchanged between binding and the click.
		holder.viewBtn.setTag(position);
		holder.viewBtn.setOnClickListener(viewBtnOnclick);
		holder.talkBtn.setTag(position);
		holder.talkBtn.setOnClickListener(talkBtnOnclick);
		holder.popo.setTag(position);
		holder.popo.setOnClickListener(popoOnclick);
		return view;
	}

	// The logo's tag is its URL, so a late load only reaches the row still showing that URL.
	private void setLogoImageView(final ImageView imageView, String imageUrl) {
		imageView.setTag(imageUrl);
		// An empty URL hides the logo view instead of loading anything.
		if (!imageUrl.equals("")) {
			imageView.setVisibility(View.VISIBLE);
			ImageManager.setOnLoadDrawable(imageUrl, true, true, null, new ImageManager.ImageCallback() {
				@Override
				public void onProgress(int allSize, int currentSize) {
				}

				@Override
				public void onLoadState(int state, int type) {
				}

				@Override
				public void onLoaded(BitmapDrawable image, String url) {
					// Applies the result only if the view is still tagged with this URL, so a
					// recycled row is not overwritten.
					ImageView iv = url.equals(imageView.getTag()) ? imageView : null;
					if (iv != null) {
						if (image != null && image.getBitmap() != null) iv.setImageDrawable(image);
						else iv.setImageResource(R.drawable.loading_mid);
					}
				}
			});
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Affects only rows bound afterwards; rows already on screen keep the previous listener until
	 * they are rebound.
	 */
	public void setViewBtnOnClick(View.OnClickListener clickListener) {
		this.viewBtnOnclick = clickListener;
	}

	public void setTalkBtnOnClick(View.OnClickListener clickListener) {
		this.talkBtnOnclick = clickListener;
	}

	public void setPopoOnclic(View.OnClickListener clickListener) {
		this.popoOnclick = clickListener;
	}

	/**
	 * Rows already shown keep their old button style until they are bound again.
	 */
	public void setMode(int mode) {
		this.mMode = mode;
	}
}
