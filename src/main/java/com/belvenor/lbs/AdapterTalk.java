/*
 * Binds News entries to feed rows that show a nickname, body text with inline drawables, position
 * and address, a logo, a comment count and a thumbnail of the first picture. Logo and picture
 * bitmaps arrive asynchronously through ImageManager callbacks, and the logo's URL tag lets a late
 * result for a recycled row be ignored. When mIsSaveLiuliang is set, the picture can wait behind a
 * size tip until it is tapped, and a later tap on a loaded picture opens the post. Taps on the
 * logo open ACUserInfo and taps on the row area open ACSingleShuoshuo, both started from the
 * application context.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.News;
import com.belvenor.lbs.util.Utils;

import java.util.List;

public class AdapterTalk extends BaseAdapter {

	private Context mContext;
	private APP mApp;
	private List<News> mData;
	private LayoutInflater mInflater;

	/**
	 * It is only assigned in notifyDataSetChanged, so it stays false until that method is first
	 * called.
	 */
	private boolean mIsSaveLiuliang;
	/**
	 * Base width for pictures, two thirds of 160 dp in pixels: with DENSITY 1.5 it is 2 * 1.5 *
	 * 160 / 3 = 160.
	 */
	private int mImageWidth;
	private Html.ImageGetter mImageGetter;
	private Resources mRes;

	public AdapterTalk(Context c, List<News> objects) {
		mContext = c.getApplicationContext();
		// The cast needs the application object to be an APP instance.
		mApp = (APP) mContext;
		mData = objects;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRes = mContext.getResources();
		mImageWidth = (int) (2 * Config.DENSITY * 160 / 3);
		mImageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// Image sources in the body HTML are looked up as drawable resource names in this
				// package. An unknown name gives id 0 and then null, so no drawable is supplied
				// for it.
				int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable d = mRes.getDrawable(id);
				d.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));// 设置边界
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
		return mData.get(position).getUserId();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mIsSaveLiuliang = ImageManager.getSaveLiuliang();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_news, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		if (mData.size() > 0) {
			News f = mData.get(position);

			/*--------------------------------------------------------------昵称-------------------------------------------------------------------*/
			final String nick = f.getNick();
			final LinearLayout popoLayout = holder.popo;
			// Highlights the nickname from its first space to its end.
			holder.nick_time.setText(Utils.highlight(mContext, nick, nick.indexOf(" "), nick.length(), R.drawable.fontColor));

			/*--------------------------------------------------------------内容-------------------------------------------------------------------*/
			holder.body.setText(Html.fromHtml(Utils.renderFace(f.getInfo()), mImageGetter, null));

			/*--------------------------------------------------------------距离-------------------------------------------------------------------*/
			holder.address_distance.setText(f.getPosition() + " " + f.getAddress());

			/*--------------------------------------------------------------头像-------------------------------------------------------------------*/
			String logo = f.getLogo();
			final ImageView logoView = holder.logo;
			// The logo callback compares its URL against this tag to drop a bitmap meant for an
			// earlier binding of this view.
			logoView.setTag(logo);
			Utils.geRahmen(f.getGrade(), holder.logoBg, holder.logo, 8);

			ImageManager.setOnLoadDrawable(logo, true, true, null, new ImageManager.ImageCallback() {
				@Override
				public void onLoaded(BitmapDrawable image, String url) {
					if (!url.equals(logoView.getTag())) return;
					if (image != null && image.getBitmap() != null) logoView.setImageDrawable(image);
					else logoView.setImageResource(R.drawable.loading_mid);
				}

				@Override
				public void onLoadState(int state, int allSize) {
				}

				@Override
				public void onProgress(int all, int current) {
				}
			});

			/*--------------------------------------------------------------评论数-------------------------------------------------------------------*/
			if (f.getCommentsNum() == 0) holder.commentsNum.setVisibility(View.GONE);
			else {
				holder.commentsNum.setVisibility(View.VISIBLE);
				holder.commentsNum.setText(f.getCommentsNum() + "");
			}

			/*--------------------------------------------------------------图片-------------------------------------------------------------------*/
			final LinearLayout picLayout = holder.piclayout;
			final ImageView picView = holder.pic;
			final TextView picTip = holder.picTip;
			final ProgressBar picProgress = holder.picProgress;
			if (!TextUtils.isEmpty(f.getShuoshuoPic())) {
				// Picture URLs are comma separated. Only the first is displayed, and the number of
				// entries goes to photosNum.
				String[] pics = f.getShuoshuoPic().split(",");
				// 不省流量时，一张图就不显示张数了
				if (pics.length > (mIsSaveLiuliang ? 0 : 1)) {
					holder.photosNum.setVisibility(View.VISIBLE);
					holder.photosNum.setText(pics.length + "");
				} else {
					holder.photosNum.setText("");
					holder.photosNum.setVisibility(View.GONE);
				}
				// A string made only of commas splits into an empty array, which takes the else
				// branch and hides the picture.
				if (pics.length > 0) {
					picView.setImageResource(R.drawable.imgLoadingBgColor);
					// Placeholder square used until the real size is known: with mImageWidth 160
					// each side is 160 * 2 / 3 + 8 = 114 px.
					picLayout.setLayoutParams(new LinearLayout.LayoutParams(mImageWidth * 2 / 3 + 8, mImageWidth * 2 / 3 + 8));
					picLayout.setPadding(1, 1, 1, 1);
					picView.setPadding(3, 3, 3, 3);
					picLayout.setVisibility(View.VISIBLE);
					// An empty tag marks the picture as not loaded yet. onLoaded in loadImage sets
					// it to "loaded".
					picLayout.setTag("");
					picProgress.setPadding(mImageWidth / 8, 0, mImageWidth / 8, 0);
					String url = pics[0];
					// Inserts "_thumb" before the last dot, so "p/a.jpg" becomes "p/a_thumb.jpg".
					// An empty URL, or one whose last dot is missing or at index 0, is used
					// unchanged.
					final String imageUri = (TextUtils.isEmpty(url) || url.lastIndexOf(".") <= 0) ? url : url.substring(0, url.lastIndexOf(".")) + "_thumb" + url.substring(url.lastIndexOf("."));

					// 省流量模式，点击时加载图片或打开单条说说
					if (mIsSaveLiuliang) {
						picLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if ("loaded".equals((String) picLayout.getTag())) { // 该图片加载过了，打开单条说说
									// popoLayout carries the row position as its tag, which is set
									// further down in this same getView call.
									openSingleShuo(popoLayout);
								} else { // 该图片没有加载过
									// Loading starts from a tap only while the size tip is
									// showing, and this is the call that passes true as the last
									// argument.
									if (picTip.isShown()) loadImage(picLayout, picView, picTip, picProgress, imageUri, true);
								}
							}
						});
					}
					// Both indicators start hidden, and loadImage's state callbacks show the tip
					// or the progress bar as needed.
					picTip.setVisibility(View.GONE);
					picProgress.setVisibility(View.GONE);
					loadImage(picLayout, picView, picTip, picProgress, imageUri, false);
				} else picLayout.setVisibility(View.GONE);
			} else picLayout.setVisibility(View.GONE);

			/*--------------------------------------------------------------跳转-------------------------------------------------------------------*/
			final int userId = f.getUserId();
			holder.logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ACUserInfo.class);
					Bundle bundle = new Bundle();
					bundle.putString("userId", userId + "");
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 从非Activity的Context启动，需要新task
					mContext.startActivity(intent);
				}
			});
			// openSingleShuo reads this tag back to find the post.
			holder.popo.setTag(position);
			holder.popo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSingleShuo(v);
				}
			});
		}
		return view;
	}

	private void openSingleShuo(View v) {
		Intent intent = new Intent(mContext, ACSingleShuoshuo.class);
		Bundle bundle = new Bundle();
		// The tag is an Integer position. It goes through toString and parseInt, and the post id
		// is then taken from the current data at that position.
		int position = Integer.parseInt(v.getTag().toString());
		int shuoshuoId = mData.get(position).getShuoshuoId();
		bundle.putString("shuoshuoId", shuoshuoId + "");
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 从非Activity的Context启动，需要新task
		mContext.startActivity(intent);
	}

	/**
	 * Loads one picture through ImageManager and drives the tip, progress bar and layout size of
	 * one row from its callbacks.
	 */
	private void loadImage(final LinearLayout picLayout, final ImageView picView, final TextView picTip, final ProgressBar picProgress, final String picUri, boolean isup) {
		ImageManager.setOnLoadDrawable(picUri, false, isup, null, new ImageManager.ImageCallback() {
			@Override
			public void onLoadState(int state, int allSize) {
				// 2: 未加载，显示图片大小提示；1: 开始加载；0: 加载结束
				if (state == ImageManager.IMAGE_STATE_SIZE) {
					picTip.setText(mContext.getString(R.string.list_item_news_pic_tip, Utils.getSizeByInt(allSize)));
					picTip.setVisibility(View.VISIBLE);
				} else if (state == ImageManager.IMAGE_STATE_PREPARE) {
					picTip.setVisibility(View.GONE);
					picProgress.setVisibility(View.VISIBLE);
				} else if (state == ImageManager.IMAGE_STATE_FINISH) {
					picProgress.setVisibility(View.GONE);
				}
			}

			@Override
			public void onProgress(int all, int current) {
				// The total is reset on each update because progress arrives as a total and a
				// current amount.
				picProgress.setMax(all);
				picProgress.setProgress(current);
			}

			@Override
			public void onLoaded(BitmapDrawable image, String url) {
				if (image != null && image.getBitmap() != null) {
					Bitmap bm = image.getBitmap();
					int w = mImageWidth;
					// The height is scaled to keep the bitmap's aspect ratio at width mImageWidth.
					// A 320x240 bitmap at width 160 gives 240 * 160 / 320 = 120, so the layout
					// becomes 114 x 88.
					int h = bm.getHeight() * w / bm.getWidth();
					picLayout.setLayoutParams(new LinearLayout.LayoutParams(w * 2 / 3 + 8, h * 2 / 3 + 8));
					picView.setImageDrawable(image);
					picLayout.setVisibility(View.VISIBLE);
					picLayout.setTag("loaded");
				} else {
					picView.setImageResource(R.drawable.imgLoadingBgColor);
				}
			}
		});
	}

	/**
	 * Caches the row's child views so that findViewById runs only when a row is inflated.
	 */
	private static class ViewHolder {
		public ImageView logo;
		public LinearLayout logoBg;
		public LinearLayout piclayout;
		public ImageView pic;
		public TextView picTip;
		public ProgressBar picProgress;
		public TextView nick_time;
		public TextView body;
		public TextView address_distance;
		public LinearLayout popo;
		public TextView commentsNum;
		public TextView photosNum;

		public ViewHolder(View view) {
			logo = (ImageView) view.findViewById(R.id.logo);
			logoBg = (LinearLayout) view.findViewById(R.id.logoBg);
			piclayout = (LinearLayout) view.findViewById(R.id.piclayout);
			pic = (ImageView) view.findViewById(R.id.pic);
			picTip = (TextView) view.findViewById(R.id.picTip);
			picProgress = (ProgressBar) view.findViewById(R.id.picProgress);
			nick_time = (TextView) view.findViewById(R.id.nick_time);
			body = (TextView) view.findViewById(R.id.body);
			address_distance = (TextView) view.findViewById(R.id.address_distance);
			popo = (LinearLayout) view.findViewById(R.id.popo);
			commentsNum = (TextView) view.findViewById(R.id.commentsNum);
			photosNum = (TextView) view.findViewById(R.id.photosNum);
		}
	}
}
