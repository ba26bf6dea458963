/*
 * Lays out User entries three to a list row, so list position p covers data indexes 3p, 3p+1 and
 * 3p+2. getView fills the three cells of a list_item_map row through a ViewHolder and hides cells
 * past the end of the data. Each cell gets a square avatar sized from the screen width, plus
 * distance, sex icon and nick. Clicking an avatar posts an OPEN_USERINFO message, carrying that
 * user's data index, to the handler given to setListHandler; with no handler set, clicks do
 * nothing. getItem and getItemId describe only the first user of a row.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.control.MyMapImageItem;
import com.belvenor.lbs.entity.User;

import java.util.List;

public class AdapterMap extends BaseAdapter {
    /** The Constant OPEN_USERINFO. */
    public static final int OPEN_USERINFO = 10;
    /** The handler. */
    private Handler mPHandler;

    private LayoutInflater mInflater;
    /** The context. */
    private Context mContext;
    /** The data. */
    private List<User> mData;

    /**
     * The default of 100 is replaced in the constructor by a width derived from the screen.
     */
    private int mItemColWidth = 100;

    public AdapterMap(Context context, List<User> Data) {
        this.mContext = context;
        this.mData = Data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Integer division; for example, a 720 px screen gives (720 - 32) / 3 = 229 px per cell.
        mItemColWidth = (Config.SCREEN_WIDTH - (16 * 2)) / 3;
    }

    public int getCount() {
        int recordLen = mData.size();
        // Ceiling division by three, for example 7 users give (7 - 1) / 3 + 1 = 3 rows and 6 users
        // give 2.
        return (recordLen == 0) ? 0 : (recordLen - 1) / 3 + 1;
    }

    public Object getItem(int position) {
        // Returns the first user of the row, or null when that index is past the data.
        int recPosition = position * 3;
        if (!(recPosition < mData.size())) {
            return null;
        }
        return mData.get(recPosition);
    }

    public void setListHandler(Handler pHandler) {
        this.mPHandler = pHandler;
    }

    /**
     * Holds the views of all three cells, with suffixes 0 to 2 matching the cell index i in
     * getView.
     */
    private class ViewHolder {
        public LinearLayout item0;
        public MyMapImageItem logo0;
        public TextView score0;
        public ImageView sex0;
        public TextView name0;

        public LinearLayout item1;
        public MyMapImageItem logo1;
        public TextView score1;
        public ImageView sex1;
        public TextView name1;

        public LinearLayout item2;
        public MyMapImageItem logo2;
        public TextView score2;
        public ImageView sex2;
        public TextView name2;

        public ViewHolder(View view) {
            this.item0 = (LinearLayout) view.findViewById(R.id.item0);
            this.logo0 = (MyMapImageItem) view.findViewById(R.id.daoju_logo0);
            this.score0 = (TextView) view.findViewById(R.id.daoju_score0);
            this.sex0 = (ImageView) view.findViewById(R.id.sex0);
            this.name0 = (TextView) view.findViewById(R.id.daoju_name0);

            this.item1 = (LinearLayout) view.findViewById(R.id.item1);
            this.logo1 = (MyMapImageItem) view.findViewById(R.id.daoju_logo1);
            this.score1 = (TextView) view.findViewById(R.id.daoju_score1);
            this.sex1 = (ImageView) view.findViewById(R.id.sex1);
            this.name1 = (TextView) view.findViewById(R.id.daoju_name1);

            this.item2 = (LinearLayout) view.findViewById(R.id.item2);
            this.logo2 = (MyMapImageItem) view.findViewById(R.id.daoju_logo2);
            this.score2 = (TextView) view.findViewById(R.id.daoju_score2);
            this.sex2 = (ImageView) view.findViewById(R.id.sex2);
            this.name2 = (TextView) view.findViewById(R.id.daoju_name2);
        }
    }

    public long getItemId(int position) {
        int recPosition = position * 3;
        if (!(recPosition < mData.size())) {
            // Rows with no first user report id 0.
            return 0;
        }
        return mData.get(recPosition).getUserId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View theView = null;
        ViewHolder holder;
        if (convertView == null) {
            theView = (LinearLayout) mInflater.inflate(R.layout.list_item_map, null);
            holder = new ViewHolder(theView);
            theView.setTag(holder);

        } else {
            theView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        if (mData.size() > 0) {
            // Picks each cell's views by index, then binds data index k to that cell.
            for (int i = 0; i < 3; i++) {
                LinearLayout layout;
                MyMapImageItem logo;
                TextView score;
                ImageView sex;
                TextView name;
                if (i == 0) {
                    layout = holder.item0;
                    logo = holder.logo0;
                    score = holder.score0;
                    sex = holder.sex0;
                    name = holder.name0;
                } else if (i == 1) {
                    layout = holder.item1;
                    logo = holder.logo1;
                    score = holder.score1;
                    sex = holder.sex1;
                    name = holder.name1;
                } else {
                    layout = holder.item2;
                    logo = holder.logo2;
                    score = holder.score2;
                    sex = holder.sex2;
                    name = holder.name2;
                }
                // For example, position 2 and cell 1 give k = 2 * 3 + 1 = 7.
                int k = position * 3 + i;
                if (k >= mData.size()) {
                    // INVISIBLE rather than GONE keeps the empty cell's space, so cells in a short
                    // last row stay in their columns; with 7 users, row 2 shows only cell 0.
                    layout.setVisibility(View.INVISIBLE);
                    continue;
                }
                layout.setVisibility(View.VISIBLE);
                User itemVO = mData.get(k);

                final String logoUrl = itemVO.getLogo();
                // 记录该栏对应的数据位置
                logo.setTag(k);
                // Clears any image left from the user this recycled view showed before.
                logo.setImageDrawable(null);
                if (!logoUrl.equals("")) {
                    logo.setVisibility(View.VISIBLE);
                    logo.initImageFromFile(logoUrl, mItemColWidth, 0, true);
                    logo.setMinimumWidth(mItemColWidth);
                    logo.setMaxWidth(mItemColWidth);
                    logo.setMinimumHeight(mItemColWidth);
                    logo.setMaxHeight(mItemColWidth);
                    // Sizes are fixed to a square of mItemColWidth before show is called.
                    logo.show();
                } else {
                    logo.setVisibility(View.VISIBLE);
                    logo.setMinimumWidth(mItemColWidth);
                    logo.setMaxWidth(mItemColWidth);
                    logo.setMinimumHeight(mItemColWidth);
                    logo.setMaxHeight(mItemColWidth);
                    // With no logo URL, the cell keeps the same square size and shows a background
                    // resource instead of an image.
                    logo.setBackgroundResource(R.drawable.map_man_bg_color);
                }
                // A new listener is set on every bind, replacing the one from the view's previous
                // use.
                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag(); // 在OnClick得到本ITEM位置
                        if (mPHandler != null) {
                            Message msg = new Message();
                            msg.arg1 = pos;
                            msg.what = OPEN_USERINFO;
                            // arg1 carries the data index read from the tag; delivery is delayed
                            // by 200 ms.
                            mPHandler.sendMessageDelayed(msg, 200);
                        }
                    }
                });
                String distance = mContext.getString(R.string.map_score_count, itemVO.getDistance());
                score.setText(distance);
                // A true sex value selects the male icon; false selects the female one.
                sex.setImageResource(itemVO.getSex() ? R.drawable.sex_male : R.drawable.sex_female);
                name.setText(itemVO.getNick());
            }
        }
        return theView;
    }
}
