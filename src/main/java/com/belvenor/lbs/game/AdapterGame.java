/*
 * Supplies game cells to a GridView, reusing inflated views through a ViewHolder stored as the
 * view's tag. Each cell's logo ImageView is tagged with its URL before ImageManager loads it
 * asynchronously. The callback then finds the target with findViewWithTag, so an image lands only
 * in a cell still showing that URL.
 */
package com.belvenor.lbs.game;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvenor.lbs.R;
import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Game;
import com.belvenor.lbs.util.Utils;

import java.util.List;

public class AdapterGame extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
    private List<Game> mData;
    private GridView mListView;
	
	public AdapterGame(Context context, List<Game> data, GridView listView) {
		mContext = context;
        mData = data;
        mListView=listView;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {// 数据总数
		return mData.size();
	}

	@Override
	public Object getItem(int position) {// 根据位置取得该条数据
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {// 根据位置取得该条数据的id
		// Uses the game's id as the row id.
		return mData.get(position).getGameId();
	}

	// 取得对应位置的view，convertView表示view
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.list_item_game, null);
			holder = new ViewHolder(v);				
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Guards an empty list; the view is then returned without its logo being set up.
		if (mData.size() >0) {
			Game g=mData.get(position);
			// 设置logo
			String imageUrl = g.getGameLogo();
			ImageView imageView = holder.logo;
	        // The URL tag is how the async callback finds the right view after recycling.
	        imageView.setTag(imageUrl);
			
	        // An empty URL hides the logo instead of loading it.
	        if (!imageUrl.equals("")) {
	        	imageView.setVisibility(View.VISIBLE);
	        	
				ImageManager.setOnLoadDrawable(imageUrl, false, true, null,
					new ImageManager.ImageCallback() {
						public void onLoaded(BitmapDrawable imageDrawable, String imgUrl) {
							// Returns null once the cell has been recycled for another URL, and
							// the result is then dropped.
							ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imgUrl);
							if (imageViewByTag != null) {
								if (imageDrawable != null && imageDrawable.getBitmap() != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
									// 动态调整高度
									imageViewByTag.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT, imageDrawable.getBitmap().getHeight() - Utils.Dip2Px(20)));
								} else {
									// 默认图片（加载失败时）
									imageViewByTag.setImageResource(R.drawable.loading_mid);
								}
							}
						}
	
						public void onLoadState(int loadState, int lLoadSize) {
						}
	
						public void onProgress(int allSize, int progress) {
						}
					});
		    } else {
		    	imageView.setVisibility(View.GONE);
		    }
		}
		
		return v;
	}

	/**
	 * Caches the logo lookup so recycled views skip findViewById.
	 */
	private class ViewHolder {
		public ImageView logo;

		public ViewHolder(View base) {
			logo = (ImageView) base.findViewById(R.id.imgGameLogo);
		}
	}
}
