package com.belvenor.lbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;

/**
 * 表情面板: each element of faces is ["faceName","drawableName"]. A tap inserts [faceName] at
 * the cursor of the target box; Utils.renderFace later turns it into the image.
 */
public class AdapterFace extends BaseAdapter {

	private Context mContext;
	private JSONArray mFaces;
	private LayoutInflater mInflater;
	private EditText mTarget;

	public AdapterFace(Context c, JSONArray faces, GridView grid, EditText target) {
		mContext = c;
		mFaces = faces;
		mTarget = target;
		mInflater = LayoutInflater.from(c);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String face = "[" + mFaces.optJSONArray(position).optString(0) + "]";
				// Without a cursor the face goes to the end of the text.
				int start = mTarget.getSelectionStart();
				mTarget.getText().insert(start < 0 ? mTarget.length() : start, face);
			}
		});
	}

	@Override
	public int getCount() {
		return mFaces.length();
	}

	@Override
	public Object getItem(int position) {
		return mFaces.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.list_item_face, null);
		ImageView img = (ImageView) view.findViewById(R.id.imgFace);
		img.setImageResource(mContext.getResources().getIdentifier(
				mFaces.optJSONArray(position).optString(1), "drawable", mContext.getPackageName()));
		return view;
	}
}
