/*
 * Binds a list of Shuoshuo entries to list_item_shuoshuo rows, showing the body, comment count and
 * creation time. Rows are reused through a static ViewHolder kept in each view's tag. Row
 * backgrounds alternate by position parity.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvenor.lbs.entity.Shuoshuo;

import java.util.List;

public class AdapterMyCommentList extends BaseAdapter {

    /** The context. */
    private Context mContext;
    /** The data. */
    private List<Shuoshuo> mData;

    private LayoutInflater mInflater;

    private int mHostId;

    public AdapterMyCommentList(Context c, List<Shuoshuo> Data) {
        super();
        this.mContext = c;
        this.mData = Data;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setHostId(String hostId) {
        // parseInt throws NumberFormatException when hostId is null or not an integer.
        this.mHostId = Integer.parseInt(hostId);
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        // Row ids come from the entity id, not the list position.
        return mData.get(position).getId();
    }

    /**
     * Being static, the holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        public TextView body;
        public TextView commentsNum;
        public TextView createTime;

        public ViewHolder(View view) {
            this.body = (TextView) view.findViewById(R.id.body);
            this.commentsNum = (TextView) view.findViewById(R.id.commentsNum);
            this.createTime = (TextView) view.findViewById(R.id.createTime);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View theView = null;
        ViewHolder holder;
        if (convertView == null) {
            theView = mInflater.inflate(R.layout.list_item_shuoshuo, null);
            holder = new ViewHolder(theView);
            theView.setTag(holder);

        } else {
            theView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding is skipped when the list is empty, so the row is returned as inflated or
        // recycled.
        if (mData.size() > 0) {
            final Shuoshuo shuoshuo = mData.get(position);

            holder.body.setText(shuoshuo.getBody());

            int count = shuoshuo.getCommentsNum();
            // Concatenating with "" makes a String; setText(int) would treat the count as a
            // resource id.
            holder.commentsNum.setText("" + count);

            holder.createTime.setText(shuoshuo.getCreateTime());
            // The background is set on every bind because recycled rows may come from the other
            // parity; odd positions get rowBgColor, even ones rowBgColor_.
            if (position % 2 == 1) {
                theView.setBackgroundResource(R.drawable.rowBgColor);
            } else {
                theView.setBackgroundResource(R.drawable.rowBgColor_);
            }
        }

        return theView;
    }

}
