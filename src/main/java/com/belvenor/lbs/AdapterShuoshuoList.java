/*
 * Adapts a list of Shuoshuo posts into list_item_shuoshuo rows showing body, comment count and
 * creation time, with alternating row backgrounds. A delete button appears only when the host id
 * given to setHostId equals Config.user_id, and it carries the row position as its tag for the
 * listener set through setBtnDelOnclick.
 */
package com.belvenor.lbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belvenor.lbs.entity.Shuoshuo;

import java.util.List;

public class AdapterShuoshuoList extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Shuoshuo> mData;
	private View.OnClickListener btnDelOnclick;
	
	private int mHostId;
	
	private static class ViewHolder {
		public TextView body;
		public TextView commentsNum;
		public TextView createTime;
		public Button btnDel;
		
		public ViewHolder(View view) {
			body = (TextView) view.findViewById(R.id.body);
			commentsNum = (TextView) view.findViewById(R.id.commentsNum);
			createTime = (TextView) view.findViewById(R.id.createTime);
			btnDel = (Button)view.findViewById(R.id.btnDel);
		}
	}
	
	public AdapterShuoshuoList(Context context, List<Shuoshuo> data) {
		this.mContext = context;
		this.mData = data;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setHostId(String hostId) {
		// Throws NumberFormatException for a non-numeric id; until this is called the host id is
		// 0.
		mHostId = Integer.parseInt(hostId);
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
		return mData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_item_shuoshuo, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)convertView.getTag();
		}
		
		if (mData.size() > 0) {
			Shuoshuo ss = mData.get(position);
			// The shared delete listener reads this tag to know which post was tapped.
			holder.btnDel.setTag(position);
			holder.body.setText(ss.getBody());
			// Concatenating with an empty string passes text, since setText with an int would be
			// read as a string resource id.
			holder.commentsNum.setText(""+ss.getCommentsNum());
			holder.createTime.setText(ss.getCreateTime());
			
			// Odd positions use rowBgColor and even ones rowBgColor_, so position 0 gets
			// rowBgColor_ and position 1 gets rowBgColor.
			if (position % 2 == 1) {
				view.setBackgroundResource(R.drawable.rowBgColor);
			} else {
				view.setBackgroundResource(R.drawable.rowBgColor_);
			}
			
			if (mHostId == Config.user_id) {
				holder.btnDel.setVisibility(View.VISIBLE);
				holder.btnDel.setOnClickListener(btnDelOnclick);
			} else {
				holder.btnDel.setVisibility(View.GONE);
			}
		}
		
		
		return view;
	}
	
	
	public void setBtnDelOnclick(View.OnClickListener clickListener) {
		this.btnDelOnclick = clickListener;
	}
	
}
