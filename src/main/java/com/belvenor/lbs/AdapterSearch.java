/*
 * Binds a list of User objects into list_item_search rows, caching each row's child views in a
 * ViewHolder kept as the row's tag. getView fills the avatar through setLogoImageView, the nick,
 * fans count, distance and address, a badge for mutual concern, and an action button whose text,
 * background and visibility follow the mode set by setMode. The button and the popo area use
 * listeners the caller supplies through the two setters, and both carry the row position as their
 * tag so one listener can tell which user was tapped. Avatars load asynchronously, with the user
 * id kept in the image's tag so results arriving after the row was reused are dropped.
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
import com.belvenor.lbs.entity.User;
import com.belvenor.lbs.util.Utils;

import java.util.List;

public class AdapterSearch extends BaseAdapter {
	public static final int MODE_SEARCH = 3;// 搜索查询

	public static final int MODE_NONE = 0;
	public static final int MODE_EDIT = 4;// 主要用于用户列表需要删除
	public static final int MODE_DAOJU = 5;// 道具

	private Html.ImageGetter mImageGetter;

	private Context mContext;
	private Resources mRes;

	private LayoutInflater mInflater;
	private List<User> mData;
	private ListView mListView;

	private View.OnClickListener viewBtnOnclick;
	private View.OnClickListener popoOnclick;

	private int mMode = MODE_NONE;

	private static class ViewHolder {

		public LinearLayout popo;

		public ImageView logo;
		public TextView nick;
		public TextView info;
		public TextView address;

		public ImageView online;
		public TextView position;
		public ImageView relation;
		public Button viewBtn;

		public ViewHolder(View view) {
			popo = (LinearLayout) view.findViewById(R.id.popo);
			logo = (ImageView) view.findViewById(R.id.img);
			nick = (TextView) view.findViewById(R.id.nick);
			info = (TextView) view.findViewById(R.id.info);
			address = (TextView) view.findViewById(R.id.address);
			online = (ImageView) view.findViewById(R.id.online);
			position = (TextView) view.findViewById(R.id.position);
			relation = (ImageView) view.findViewById(R.id.relation);
			viewBtn = (Button) view.findViewById(R.id.btnView);
		}

	}

	public AdapterSearch(Context context, List<User> data, ListView listView) {
		// Only the application context is kept; because it is not an Activity, the avatar click
		// must add FLAG_ACTIVITY_NEW_TASK before starting ACUserInfo.
		this.mContext = context.getApplicationContext();
		this.mData = data;
		this.mListView = listView;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mRes = mContext.getResources();
		// Maps an HTML image source name to a drawable resource in this package and gives it
		// square bounds of Utils.Dip2Px(16) on each side; a name with no matching resource yields
		// id 0 and a null drawable.
		mImageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				int id = mRes.getIdentifier(source, "drawable",
						mContext.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable drawable = mRes.getDrawable(id);
				drawable.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
				return drawable;
			}
		};
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return (mData.size() > 0) ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the user's concern id, not the position; an empty list gives 0.
		return (mData.size() > 0) ? mData.get(position).getConcernId() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_search, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		if (mData.size() > 0) {

			User user = mData.get(position);
			String imageUrl = user.getLogo();

			int userId = user.getUserId();
			ImageView logo = holder.logo;

			setLogoImageView(logo, imageUrl, userId);

			holder.nick.setText(user.getNick());

			holder.info.setText(user.getFansNum()
					+ mContext.getString(R.string.acuserinfo_fans));
			// Distance and address are masked only when the user hides the address and
			// DataList.inConcernList does not report their id; for example a hiding user outside
			// that list shows an empty distance and the user_hide_address text.
			if (user.getHideAddress() && !DataList.inConcernList(user.getUserId())) {
				holder.position.setText("");
				holder.address.setText(mContext.getString(R.string.user_hide_address));
			} else {
				holder.position.setText(user.getDistance());
				holder.address.setText(user.getAddress());
			}

			// Each listed relation sets the badge visibility explicitly because the row may be
			// reused from a user who showed it; only mutual concern displays the
			// concern_each_other image.
			switch (user.getRelation()) {
			case User.RELATION_NONE:
				holder.relation.setVisibility(View.GONE);
				break;
			case User.RELATION_CONCERN_FANS:
				holder.relation.setImageResource(R.drawable.concern_each_other);
				holder.relation.setVisibility(View.VISIBLE);
				break;
			case User.RELATION_CONCERN:
				holder.relation.setVisibility(View.GONE);
				break;
			case User.RELATION_FANS:
				holder.relation.setVisibility(View.GONE);
				break;
			}

			switch (mMode) {
			case MODE_SEARCH:
				// In search mode users already concerned, one-way or mutual, get no button;
				// everyone else gets a green add-concern button.
				if ((user.getRelation() == User.RELATION_CONCERN_FANS) || (user.getRelation() == User.RELATION_CONCERN)) {
					holder.viewBtn.setVisibility(View.GONE);
				} else {
					holder.viewBtn.setText(mContext
							.getString(R.string.list_item_add_concern));
					holder.viewBtn.setBackgroundResource(R.drawable.button_green);
					// 用于删除或添加
					holder.viewBtn.setTag(position);
					holder.viewBtn.setVisibility(View.VISIBLE);
				}
				break;
			case MODE_EDIT:
				holder.viewBtn.setText(mContext
						.getString(R.string.list_item_delete));
				holder.viewBtn.setBackgroundResource(R.drawable.button_red);
				// 用于删除或添加
				holder.viewBtn.setTag(position);
				holder.viewBtn.setVisibility(View.VISIBLE);
				break;
			case MODE_DAOJU:
				holder.viewBtn.setText(mContext
						.getString(R.string.list_item_daoju_send));
				holder.viewBtn.setBackgroundResource(R.drawable.button_green);
				// 用于删除或添加
				holder.viewBtn.setTag(position);
				holder.viewBtn.setVisibility(View.VISIBLE);
				break;
			default:
				holder.viewBtn.setText("");
				holder.viewBtn.setBackgroundResource(R.drawable.track);
				holder.viewBtn.setTag(position);
				holder.viewBtn.setVisibility(View.VISIBLE);
				break;
			}

			// The logo's tag holds the user id set by setLogoImageView, so the click sends it as
			// the userId string extra; a new listener is created on every bind.
			holder.logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ACUserInfo.class);
					intent.putExtra("userId", v.getTag().toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
			// Listeners are read from the fields at bind time, so the setters must run before rows
			// are bound, or the list be refreshed afterwards, for taps to reach them.
			holder.viewBtn.setOnClickListener(viewBtnOnclick);
			holder.popo.setTag(position);
			holder.popo.setOnClickListener(popoOnclick);

		}
		return view;
	}

	// 头像的Tag保存用户ID,点击时用于打开用户信息
	private void setLogoImageView(final ImageView imageView, String imageUrl,
			final int uid) {
		// The id is tagged before loading starts so the callback can compare it; for example if a
		// row bound for user 42 is reused for user 7 before 42's image arrives, the tag reads 7
		// and the late image is ignored.
		imageView.setTag(uid);
		if (!imageUrl.equals("")) {
			try {
				imageView.setVisibility(View.VISIBLE);
				// The placeholder replaces any avatar left from a previous use of the row while
				// the download runs.
				imageView.setImageResource(R.drawable.loading_mid);
				ImageManager.setOnLoadDrawable(imageUrl, true, true, null,
						new ImageManager.ImageCallback() {

							@Override
							public void onProgress(int allSize, int currentSize) {
							}

							@Override
							public void onLoadState(int state, int type) {
							}

							@Override
							public void onLoaded(BitmapDrawable image, String url) {
								if (!Integer.valueOf(uid).equals(imageView.getTag())) {
									return;
								}
								if (image != null && image.getBitmap() != null) {
									imageView.setImageDrawable(image);
								} else {
									imageView
											.setImageResource(R.drawable.loading_mid);
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// An empty URL hides the avatar entirely.
			imageView.setVisibility(View.GONE);
		}
	}

	public void setViewBtnOnClick(View.OnClickListener clickListener) {
		this.viewBtnOnclick = clickListener;
	}

	public void setPopoOnclic(View.OnClickListener clickListener) {
		this.popoOnclick = clickListener;
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

}
