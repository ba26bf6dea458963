/*
 * Builds one row view per comment and appends it directly into a given LinearLayout, instead of
 * handing rows to a list view. Each row is inflated from a right-hand layout when the commenter's
 * user ID equals the post author's ID, and from a left-hand layout otherwise. The row is then
 * filled with the avatar, a header made of nick, time and floor number, and the body text with
 * face codes turned into drawables. notifyDataSetChanged appends a row for every comment and
 * addSingleView appends one. The popo tap listener comes from setPopoOnclick and is read as each
 * row is built.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Comment;
import com.belvenor.lbs.util.Utils;

import java.util.List;

/*
 * 自定义ComemntsAdapter
 */
public class AdapterComments
{
    private List<Comment>                mData;
    private Context                      mContext;
    private Resources                    mRes;
    private LayoutInflater               mInflater;
    /**
     * Turns each img source in a comment body into the drawable resource of the same name in this
     * app's package.
     */
    private android.text.Html.ImageGetter mImageGetter;
    private Boolean                      mIsNewWindow;
    /**
     * Receives every built row as a child, at full width and wrapped height.
     */
    private LinearLayout                 mListLayout;
    /**
     * Compared with each comment's user ID to choose between the right-hand and left-hand row
     * layout.
     */
    private long                         mShuoshuoHostId;     //说说作者ID
    
    public AdapterComments(Context context, List<Comment> data, LinearLayout listLayout, long shuoshuoHostId) 
    {
        // mData is stored by reference, so entries the caller adds to its list later are seen by
        // getCount, notifyDataSetChanged and addSingleView.
        mContext    = context;
        mRes        = mContext.getResources();
        mData       = data;
                
        // Html表情代码解析器
        mImageGetter = new Html.ImageGetter() 
        {
            public Drawable getDrawable(String source) 
            {
                //将资源名转换为drawable资源ID
                int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, so an unknown face code
                // yields null rather than reaching getDrawable with ID 0, which would throw.
                if (id == 0) {
                    return null;
                }
                
                Drawable d = mRes.getDrawable(id);
                // Html draws an image at its bounds, so every face is fixed to a 16 dp square
                // whatever the drawable's own size.
                d.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
                
                return d;
            }
        };
        mListLayout      = listLayout;
        mShuoshuoHostId  = shuoshuoHostId;
        mInflater        = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() 
    {
        return mData.size();
    }

    public Object getItem(int position) 
    {
        return mData.get(position);
    }

    public long getItemId(int position) 
    {
        // The ID is the comment's own ID, not its position in mData.
        return mData.get(position).getCommentId();
    }
    
    public void notifyDataSetChanged()
    {
        // Each call adds one new row per comment, in list order, after whatever rows mListLayout
        // already holds.
        for (int i = 0;i<mData.size();i++)
        {
            View v = getView(i);
            if (v != null)
            {
                bindView(v);
            }
        }
    }
    
    /**
     * position indexes mData and also sets the floor number shown, so position 4 appears as #5.
     */
    public void addSingleView(int position)
    {
        View v = getView (position);
        if (v!= null)
        {
            bindView(v);
        }
    }
    
    private void bindView (View v)
    {
        if (v != null)
        {
            // FILL_PARENT width with WRAP_CONTENT height lets each row span the layout and grow to
            // fit its body text.
            mListLayout.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
 
    private View getView (int positon)
    {
        View r;
        // A null entry yields no row, and both callers skip null views.
        final Comment com = mData.get(positon);
        if (com == null) r = null;
        else
        {
            // Example: with mShuoshuoHostId 42, a comment by user 42 gets the right-hand layout
            // and a comment by user 7 gets the left-hand one.
            if (com.getUserId() == mShuoshuoHostId) r = mInflater.inflate(R.layout.list_item_comment_right, null);
            else r = mInflater.inflate(R.layout.list_item_comment_left, null);
            ViewHolder holder = new ViewHolder (r);
            r.setTag(holder);
            
            String imageUrl = com.getLogo();
            final ImageView _logo = holder.logo;
            final LinearLayout _logoBg = holder.logoBg;
            
            // An empty logo URL hides the avatar view. Otherwise the image is requested through
            // ImageManager and set only when it arrives.
            if (!imageUrl.equals(""))
            {
                _logo.setVisibility(View.VISIBLE);
                ImageManager.ImageCallback callback = new ImageManager.ImageCallback() {
                 
                    public void onLoadState(int intLoadState, int fileLength) 
                    {}
                
                    public void onProgress(int percent, int fileLength) 
                    {}
                
                    // The frame call and setImageDrawable run only when a bitmap actually came
                    // back, so a failed load leaves the avatar as it was inflated.
                    public void onLoaded(BitmapDrawable bitmapDrawable,
                            String imageUrl) 
                    {
                        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null)
                        {
                            Utils.geRahmen(com.getGrade(), _logoBg, _logo, 8);
                            _logo.setImageDrawable(bitmapDrawable);
                        }
                    }
                };
                
                ImageManager.setOnLoadDrawable (imageUrl,true,true,null,callback);
            }
            else _logo.setVisibility(View.GONE);
            
            // Example: nick Ann and time 10:00 at position 0 give "Ann 10:00#1" followed by the
            // floor string. Highlighting then runs from index 3, the first space, to the end, so
            // only the nick stays plain. If the nick itself holds a space, the span starts inside
            // the nick.
            String str = new StringBuilder(String.valueOf(com.getNick())).append(" ").append(com.getCreateTime())
                                .append("#").append(positon + 1).append(mContext.getString(R.string.list_item_floor)).toString();            
            holder.nick_time.setText(Utils.highlight(mContext, str, str.indexOf(" "), str.length(),R.drawable.tipColor));
            
            // The body goes through Utils.renderFace before Html parsing, and mImageGetter
            // resolves any img tags in the result.
            holder.body.setText(Html.fromHtml(Utils.renderFace(com.getBody()), mImageGetter, null));
            
            holder.logo.setOnClickListener(new android.view.View.OnClickListener() {                    
                    @Override
                    public void onClick(View v) 
                    {
                        Intent _intent = new Intent ();
                        _intent.setClass(mContext, ACUserInfo.class);
                        
                        Bundle _bundle = new Bundle ();
                        _bundle.putString("userId", "" + com.getUserId());
                        _intent.putExtras(_bundle);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an
                        // Activity.
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(_intent);
                    }
                });
            
            // The row's position is stored on popo, so the shared listener can tell which comment
            // was tapped.
            holder.popo.setTag(positon);
            holder.popo.setOnClickListener(popoOnclick);
        }
        
        return r;
    }
    
    /**
     * This single listener is shared by all rows and is null until setPopoOnclick is called. Each
     * row keeps whatever value the field held when that row was built.
     */
    private View.OnClickListener popoOnclick;
    
    public void setPopoOnclick(View.OnClickListener clickListener)
    {
        popoOnclick = clickListener;
    }
    
    /**
     * Caches the five views found in one inflated row. Both row layouts are looked up with the
     * same IDs.
     */
    private class ViewHolder
    {
        public ImageView logo;
        public LinearLayout logoBg;
        public TextView nick_time;
        public TextView body;
        public LinearLayout  popo;
        public ViewHolder (View v)
        {
            logo         = (ImageView)v.findViewById(R.id.logo);
            logoBg       = (LinearLayout)v.findViewById(R.id.logoBg);
            nick_time    = (TextView)v.findViewById(R.id.nick_time);
            body         = (TextView)v.findViewById(R.id.body);
            popo         = (LinearLayout)v.findViewById(R.id.popo);
        }
    }
}
