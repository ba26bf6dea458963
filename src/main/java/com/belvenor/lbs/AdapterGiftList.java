/*
 * Binds a list of Gift entries to list_item_gift_list rows, reusing inflated rows through a
 * ViewHolder stored in each row's tag. Each row starts an asynchronous logo load through
 * ImageManager. The logo ImageView is tagged with its URL, so a late result cannot land on a row
 * that has since been recycled. The sender nick is shown only when Config.user_id equals the host
 * id passed to the constructor; otherwise a fixed placeholder text appears.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Gift;
import com.belvenor.lbs.util.Utils;

import java.util.List;

public class AdapterGiftList extends BaseAdapter {
    /** The context. */
    private Context mContext;
    /** The data. */
    private List<Gift> mData;

    private LayoutInflater mInflater;

    /**
     * Owner of the gift list, compared with Config.user_id to decide whether sender nicks are
     * shown.
     */
    private int mHostId = 0;

    public AdapterGiftList(Context c, List<Gift> data, int hostId) {
        this.mContext = c;
        this.mData = data;
        this.mHostId = hostId;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        // Row ids are gift ids rather than positions.
        return mData.get(position).getGiftId();
    }

    /**
     * Caches the four child views, so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private class ViewHolder {
        public ImageView gift_logo;
        public TextView gift_name;
        public TextView from_name;
        public TextView gift_time;
        

        public ViewHolder(View view) {
            gift_logo = (ImageView) view.findViewById(R.id.gift_logo);
            gift_name = (TextView) view.findViewById(R.id.gift_name);
            from_name = (TextView) view.findViewById(R.id.from_name);
            gift_time = (TextView) view.findViewById(R.id.gift_time);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View theView = null;
        ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view; recycled rows must
        // carry the ViewHolder tag set here.
        if (convertView == null) {
            theView = mInflater.inflate(R.layout.list_item_gift_list, null);
            holder = new ViewHolder(theView);
            theView.setTag(holder);

        } else {
            theView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        if (mData.size() > 0) {
            Gift gift = mData.get(position);
            final String currUrl = gift.getGiftLogo();
            final ImageView pic = holder.gift_logo;
            // The tag records which URL this row currently wants, and the callback compares
            // against it.
            pic.setTag(currUrl);
            if (!currUrl.equals("")) {
                try {
                    pic.setVisibility(View.VISIBLE);
                    ImageManager.setOnLoadDrawable(currUrl, true, true, null, new ImageManager.ImageCallback() {
                        @Override
                        public void onLoaded(BitmapDrawable value, String url) {
                            // If the row was recycled for another gift before the load finished,
                            // the stale image is dropped.
                            if (!currUrl.equals(pic.getTag())) {
                                return;
                            }
                            if (value == null || value.getBitmap() == null) {
                                // A failed load shows the loading_mid placeholder instead of
                                // leaving the previous gift's logo.
                                pic.setImageResource(R.drawable.loading_mid);
                                return;
                            }

                            pic.setImageDrawable(value);
                        }

                        @Override
                        public void onProgress(int maxBytes, int curBytes) {
                        }

                        @Override
                        public void onLoadState(int type, int msg) {
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Gifts with an empty logo URL hide the image view entirely.
                pic.setVisibility(View.GONE);
            }

            holder.gift_name.setText(gift.getGiftName());

            // The font tag is parsed by Html.fromHtml below into a colored span around the nick or
            // the placeholder.
            String nickName = mContext.getString(R.string.ac_mygiftlist_from_who,
                    (Config.user_id == mHostId) ? "<font color=\"#07ACBD\">" + gift.getSenderNick() + "</font>" : "<font color=\"#07ACBD\">某人</font>");

            holder.from_name.setText(Html.fromHtml(nickName, null, null));

            final String createTime = gift.getCreateTime();
            String resultTime = Utils.getDateByCreateTime(mContext, createTime);
            // The whole time string is highlighted, from index 0 to its length.
            holder.gift_time.setText(Utils.highlight(mContext, resultTime, 0, resultTime.length(), R.drawable.fontColor));
        }
        return theView;
    }
}
