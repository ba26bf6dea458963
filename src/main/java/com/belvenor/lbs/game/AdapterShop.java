/*
 * Binds a list of Daoju items into shop cells, each with a square icon, a price line and a name.
 * getView reuses cell views through the private ViewHolder kept in each view's tag, and wires
 * every icon so a tap opens a detail dialog. The dialog's buy button posts a USE_DAOJU message
 * carrying the item's position to the Handler given through setListHandler, so a purchase reaches
 * no one until that setter has been called.
 */
package com.belvenor.lbs.game;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.control.MyDaojuImageItem;
import com.belvenor.lbs.entity.Daoju;

import java.util.List;

public class AdapterShop extends BaseAdapter{
	/**
	 * Message what code sent to the list handler when buy is pressed; arg1 holds the adapter
	 * position of the chosen item.
	 */
	public final static int USE_DAOJU = 10;
	private Context mContext;
	private List<Daoju> mData;
	private LayoutInflater mInflater;
	private int mItemColWidth = 100;
	private Handler mPHandler;	
	public AdapterShop(Context context, List<Daoju> data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Square icon edge in pixels: with Config.SCREEN_WIDTH 720 this gives 692/3 - 40 = 190,
        // while screens 150 pixels wide or narrower give zero or less, which getView replaces.
        mItemColWidth = (Config.SCREEN_WIDTH - 28)/3 - 40;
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
		// Ids come from the item's daoju id, not from its position in the list.
		return mData.get(position).getDaojuId();
	}
	public void setListHandler(Handler mHandler){
		mPHandler = mHandler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The first use of a slot inflates the layout and caches its child views in the tag, so
		// later calls on a recycled view skip the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_shop_daoju, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(mData.size() > 0){
    		final Daoju daoju = mData.get(position);

    		String imageUrl = daoju.getDaojuLogo();
    		//道具图标
		    MyDaojuImageItem imShow = holder.logo;
		    // The click handler reads this position back, so the tag and the captured daoju both
		    // come from the same binding.
		    imShow.setTag(Integer.valueOf(position));
		    
		    if(mItemColWidth <= 0){
		    	// Four-column fallback, written back to the field so it is computed once: a
		    	// 140-pixel screen gives 112/3 - 40 = -3 above, then (140-26)/4 = 28 here.
		    	mItemColWidth = (Config.SCREEN_WIDTH - 26)/4;
		    }
			if (!imageUrl.equals("")) {
				imShow.setVisibility(View.VISIBLE);
				imShow.initImageFromFile(imageUrl, mItemColWidth, 0, true);
				imShow.setMinimumWidth(mItemColWidth);
				imShow.setMaxWidth(mItemColWidth);
				imShow.setMinimumHeight(mItemColWidth);
				imShow.setMaxHeight(mItemColWidth);
				imShow.show();
			}else{
				imShow.setVisibility(View.VISIBLE);	
				imShow.setMinimumWidth(mItemColWidth);
				imShow.setMaxWidth(mItemColWidth);
				imShow.setMinimumHeight(mItemColWidth);
				imShow.setMaxHeight(mItemColWidth);
				imShow.setImageDrawable(null);
				imShow.setBackgroundResource(R.drawable.map_man_bg_color);
			}

			// A new listener is set on every bind, so a recycled icon does not keep the previous
			// item's dialog.
			imShow.setOnClickListener(new View.OnClickListener() { 
                public void onClick(View v) { 
        			//显示道具详情，可购买
        			final int pos = (Integer) v.getTag();
        			MyAlertDialog.Builder builder = new MyAlertDialog.Builder(mContext);
        			LinearLayout dialogView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.daoju_detail, null);	        			
        			TextView mTxtDetail = (TextView)dialogView.findViewById(R.id.daoju_detail);
        			mTxtDetail.setText(daoju.getDaojuDetail());
        			builder.setIcon(R.drawable.find)
	        			   .setTitle(daoju.getDaojuName());
        			builder.setBodyView(dialogView);
        			builder.setPositiveButton(mContext.getString(R.string.daoju_buy),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// Without a registered handler the buy choice does nothing; otherwise
                        	// the position and USE_DAOJU reach the handler 200 ms later.
                        	if(mPHandler != null){
                        		Message message = new Message();
                        		message.arg1 = pos;
                            	message.what = USE_DAOJU;
                                mPHandler.sendMessageDelayed(message, 200);                                
                            }
                        }
                    });
        			builder.setNegativeButton(mContext.getString(R.string.main_cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
        			MyAlertDialog dia = builder.create();
        			dia.show();
                }
            });
			
			holder.score.setText(mContext.getString(R.string.daoju_score_count, daoju.getdaojuPrice()));
			holder.name.setText(daoju.getDaojuName());
		}
		return convertView;
	}

	private class ViewHolder {
		public LinearLayout logoBg; //图标背景
		public MyDaojuImageItem logo; //道具图标
		public TextView score; //道具价格
		public TextView name; //道具名称
		public ViewHolder(View vi){
			this.logoBg = (LinearLayout)vi.findViewById(R.id.daoju_logobg);
			this.logo = (MyDaojuImageItem)vi.findViewById(R.id.daoju_logo);
			this.score = (TextView)vi.findViewById(R.id.daoju_score);
			this.name = (TextView)vi.findViewById(R.id.daoju_name);
		}
	}
}
