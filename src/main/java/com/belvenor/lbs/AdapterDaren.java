/*
 * Feeds a two-column ranking list. Each row shows one entry from the first half of mData on the
 * left and the matching entry from the second half on the right, with rank, nick, avatar and a
 * fans or coins count. Rows are recycled through a ViewHolder, and getView only tags each avatar
 * with its URL and shows a placeholder. Images load later: showAllImage gathers the avatars of the
 * rows attached to the view given to setParentView, and a Handler shows them one at a time.
 * cleanAllImage and stopAllImage cancel that sequence.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.control.MyDarenImageItem;
import com.belvenor.lbs.entity.Daren;

import java.util.ArrayList;
import java.util.List;

/*
 * 自定义粉丝、金币榜单	的Adapter
 */
public class AdapterDaren extends BaseAdapter
{
    /**
     * mData holds two lists of the same length back to back: the fans column, then the coin
     * column. Row i shows mData[i] on the left and mData[i + size / 2] on the right.
     */
    private List<Daren>              mData;
    private Context                 mContext;
    private Resources               mRes;
    private LayoutInflater          mInflater;
    /**
     * The list view whose attached rows showAllImage reads. It is null until setParentView is
     * called, and showAllImage does nothing while it is null.
     */
    private AbsListView             mParentView;
    /**
     * Rows per column at most.
     */
    private final int               mItemCount     = 5 * 5;
    /**
     * Avatars of the gathered rows in display order, left then right for each row. The Handler
     * walks this list by index.
     */
    private ArrayList<MyDarenImageItem> mImageList;
    
    /**
     * Message code for one step of the delayed image sequence; arg1 carries the index into
     * mImageList.
     */
    private final static int        SCROLL_CHANGED = 10;
    private Handler                 mHandler;
    /**
     * Ranks 1 to 10 are written with two digits; later ranks use the plain number.
     */
    private String[]                ranks          = { "01", "02", "03", "04","05", "06", "07", "08", "09", "10" };
    private int                     mColsWidth     = 0;
    /**
     * Set when getView inflates a fresh row and cleared once images are gathered or cleaned. This
     * way setParentView restarts the image sequence only after new rows were built.
     */
    private boolean                 mInitAllImage  = false;
    
    
    public AdapterDaren(Context context, List<Daren> data) 
    {
    	mContext           = context;
        mRes               = mContext.getResources();
        mData              = data;
        mInflater          = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each of the two columns gets half the screen width, for example 240 px each on a 480 px
        // screen.
        mColsWidth         = Config.SCREEN_WIDTH / 2;
        
        if (mImageList == null) mImageList = new ArrayList<MyDarenImageItem>();
        mInitAllImage = false;
        
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) 
            {
                //判断消息来自
                switch (msg.what)
                {
                    case SCROLL_CHANGED:
                    {
                        int index = msg.arg1;
                        // Each step shows the avatar at arg1 if its tagged URL is non-empty, then
                        // queues the next index 80 ms later, so empty URLs are skipped but still
                        // advance the chain. The chain ends at the first index past the list.
                        // Example: 4 gathered rows give 8 avatars, shown about 100, 180 and so on
                        // up to 660 ms after showAllImage, and the step for index 8 ends it.
                        if (index < mImageList.size())
                        {
                            MyDarenImageItem image = mImageList.get(index);
                            String url = (String)image.getTag();
                            if (!url.equals(""))
                            {
                                image.show(url);
                            }
                            Message m = new Message ();
                            m.arg1= index + 1;
                            m.what = SCROLL_CHANGED;
                            mHandler.sendMessageDelayed(m, 80);
                        }
                    }
                    break;
                }
            }
        };
    }

    /**
     * Example: 50 entries give 25 rows and 18 give 9. 0 entries give 0.
     */
    public int getCount() 
    {
        return Math.min(mData.size() / 2, mItemCount);
    }

    public Object getItem(int position) 
    {
        // getCount keeps positions below mItemCount, so the modulo leaves them unchanged; a
        // position such as 27 would read entry 2.
        position = position % mItemCount;
        return mData.get(position);
    }

    public long getItemId(int position) 
    {
        position = position % mItemCount;
        return mData.get(position).getUserId();
    }

    public View getView(int pos, View convertView, ViewGroup parent) 
    {
        View r;
        ViewHolder holder;
        // A fresh row fixes both columns to mColsWidth and sets mInitAllImage. A recycled row
        // reuses its holder, whose views are rewritten below.
        if (convertView == null)
        {
            r = mInflater.inflate(R.layout.list_item_daren, null);
            LinearLayout ll = (LinearLayout) r.findViewById(R.id.listItem1);
            ll.setLayoutParams(new LinearLayout.LayoutParams (mColsWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout ll1 = (LinearLayout) r.findViewById(R.id.listItem2);
            ll1.setLayoutParams(new LinearLayout.LayoutParams (mColsWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder = new ViewHolder (r);
            mInitAllImage = true;
            r.setTag(holder);
        }
        else {
            r = convertView;
            holder = (ViewHolder)convertView.getTag();
        }
       
        // index picks the left entry and the rank. With at most 25 rows it equals pos.
        int index = pos % mItemCount;
        final Daren fans = mData.get(index);
        if (fans == null) r = null;
        else
        {           
 
        	//fans
            String imageUrl = fans.getLogo();
            final MyDarenImageItem imageView = holder.fans_logo;
            imageView.setTag(imageUrl);
            // The placeholder replaces whatever a recycled row showed until the image sequence
            // reaches this avatar. The URL tag is what that sequence later loads.
            imageView.setImageResource(R.drawable.imgLoadingBgColor);
            // Count text is written only when the left entry's type is 1; the right column does
            // the same for type 2.
            if (fans.getType() == 1) holder.fans_num.setText(" " + fans.getNum() + "粉丝");
            holder.fans_nick.setText(fans.getNick());

            // Indexes 0 to 2, the top three rows, get onlineColor for the rank text and every
            // later row gets offlineColor.
            if (index <= 2) holder.fans_rank.setTextColor(mRes.getColor(R.drawable.onlineColor));
            else            holder.fans_rank.setTextColor(mRes.getColor(R.drawable.offlineColor));
            
            String rank ;
            // Example: index 0 gives "01", index 9 gives "10" and index 12 gives "13".
            if (index < 10) rank = ranks[index];
            else rank = "" + (index + 1);
            holder.fans_rank.setText(Html.fromHtml("<strong><i>" + rank + "</i> </strong>"));
    
            // Tapping an avatar opens ACUserInfo with the entry's user ID as a string extra.
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            holder.fans_logo.setOnClickListener(new android.view.View.OnClickListener() {                    
                @Override
                public void onClick(View v) 
                {
                    Intent _intent = new Intent ();
                    _intent.setClass(mContext, ACUserInfo.class);
                    
                    Bundle _bundle = new Bundle ();
                    _bundle.putString("userId", "" + fans.getUserId());
                    _intent.putExtras(_bundle);
                    _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(_intent);
                }
            });
            
            //shuoshuo
            final Daren shuo = mData.get(index + mData.size() / 2);
            // The right column reads the same row half the list further on, so with 50 entries
            // row 3 pairs mData[3] with mData[28].
            if (shuo == null) r = null;
            else
            {
                imageUrl = shuo.getLogo();
                final MyDarenImageItem imageView2 = holder.shuo_logo;
                imageView2.setTag(imageUrl);
                imageView2.setImageResource(R.drawable.imgLoadingBgColor);
                if (shuo.getType() == 2) holder.shuo_num.setText(" " + shuo.getNum() + "金币");
                
                holder.shuo_nick.setText(shuo.getNick());
                
                if (index <= 2 )holder.shuo_rank.setTextColor(mRes.getColor(R.drawable.onlineColor));
                else holder.shuo_rank.setTextColor(mRes.getColor(R.drawable.offlineColor));
                
                // Both entries share the row, so the right column reuses the rank text worked out
                // for the left.
                holder.shuo_rank.setText(Html.fromHtml("<strong><i>" + rank + "</i> </strong>"));
                holder.shuo_logo.setOnClickListener(new android.view.View.OnClickListener() {                    
                    @Override
                    public void onClick(View v) 
                    {
                        Intent _intent = new Intent ();
                        _intent.setClass(mContext, ACUserInfo.class);
                        
                        Bundle _bundle = new Bundle ();
                        _bundle.putString("userId", "" + shuo.getUserId());
                        _intent.putExtras(_bundle);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(_intent);
                    }
                });
                
                //图像动画
                setImageAnimation(r);
            }
        }
    
        return r;
    }
    
    /**
     * Fades the row from 10% to full opacity over 500 ms, once, starting right away each time
     * getView binds it.
     */
    private void setImageAnimation (View v)
    {
        Animation am = new AlphaAnimation(0.1f,1.0f);
        am.setDuration(500);
        am.setRepeatCount(0);
        v.setAnimation(am);
        am.startNow();
    }
    
    //设置AbsListView
    public void setParentView (AbsListView view)
    {
        // Restarts the image sequence only if getView built new rows since the last gather;
        // otherwise the view is just stored for a later showAllImage.
        mParentView = view;
        if (mInitAllImage)
        {
            cleanAllImage();
            showAllImage();
        }
    }
    
    //清除所有图像项
    public void cleanAllImage ()
    {
        if (mImageList!= null )
        {
            // Removing pending steps first stops the chain before the list it indexes is emptied.
            if (mHandler.hasMessages(SCROLL_CHANGED)) mHandler.removeMessages(SCROLL_CHANGED);
            mImageList.clear();
            mInitAllImage = false;
        }
    }
    
    //停止显示图像
    public void stopAllImage ()
    {
        if ( mImageList != null )
        {
            // Only the pending step is cancelled. Unlike cleanAllImage, this keeps the gathered
            // avatars and mInitAllImage as they are.
            if (mHandler.hasMessages(SCROLL_CHANGED)) mHandler.removeMessages(SCROLL_CHANGED);
        }
    }
    
    //显示列表在显示范围内的图像
    public void showAllImage ()
    {
        if (mImageList!= null  && mParentView != null)
        {
            // Any running chain is cancelled first, so only the new chain walks the rebuilt list.
            if (mHandler.hasMessages(SCROLL_CHANGED)) mHandler.removeMessages(SCROLL_CHANGED);
            
            synchronized (mParentView)
            {
                mImageList.clear();
                // Only children attached to the list view are gathered. When every child has a
                // holder, child k adds its left avatar at index 2k and its right avatar at 2k+1.
                for (int i = 0;i<mParentView.getChildCount();i++)
                {
                    View v = mParentView.getChildAt(i);
                    if (v!= null)
                    {
                        ViewHolder holder = (ViewHolder)v.getTag();
                        if (holder != null)	
                        {
                            mImageList.add(holder.fans_logo);
                            mImageList.add(holder.shuo_logo);
                        }
                    }
                }
            }
            
            mInitAllImage = false;
            Message m = new Message ();
            m.arg1= 0;
            m.what = SCROLL_CHANGED;
            // The first step, for index 0, runs 100 ms later on the Handler's thread.
            mHandler.sendMessageDelayed(m,100);
        }
    }
 
    //自定义ViewHolder
    private class ViewHolder
    {
        /**
         * The fans_ fields hold the left column's views and the shuo_ fields the right column's.
         */
        public MyDarenImageItem  fans_logo;
        public TextView          fans_nick;
        public TextView          fans_rank;
        public TextView          fans_num;
        public MyDarenImageItem  shuo_logo;
        public TextView          shuo_nick;
        public TextView          shuo_rank;
        public TextView          shuo_num;
        public ViewHolder (View v)
        {
            fans_logo   = (MyDarenImageItem)v.findViewById(R.id.fans_logo);
            fans_nick   = (TextView)v.findViewById(R.id.fans_nick);
            fans_rank   = (TextView)v.findViewById(R.id.fans_rank);
            fans_num    = (TextView)v.findViewById(R.id.fans_num);
            shuo_logo   = (MyDarenImageItem)v.findViewById(R.id.shuo_logo);
            shuo_nick   = (TextView)v.findViewById(R.id.shuo_nick);
            shuo_rank   = (TextView)v.findViewById(R.id.shuo_rank);
            shuo_num    = (TextView)v.findViewById(R.id.shuo_num);
        }
    }
}
