/*
 * CursorAdapter that lists blacklisted users from a content-provider query. newView inflates a row
 * and stores its child views in a ViewHolder tag. bindView fills the nick and loads the logo
 * through ImageManager, using the image view's tag to drop results meant for an earlier row.
 * runQueryOnBackgroundThread supplies the cursor when filtering, and getMsgIdByIndex reads
 * black_id at a row index.
 */
package com.belvenor.lbs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.util.Utils;

public class AdapterBlackList extends CursorAdapter {
	/**
	 * bindView reads black_logo and black_name by name from this projection, and getMsgIdByIndex
	 * reads black_id.
	 */
	public static final String[] BLACK_PROJECTION = new String[] { "_id", "black_id",
		"black_name", "black_logo" };
	
	private Context mContext;
	private ContentResolver mContentResolver;

	public AdapterBlackList(Context context,
			Cursor cursor) {
		super(context, cursor);
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view != null && cursor != null) {
			// A view without a ViewHolder tag is left unbound.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null) {
				String imageUrl= cursor.getString(cursor.getColumnIndex("black_logo"));
				final ImageView imageView = holder.logo;
				// The tag records which URL this recycled view now wants, and the load callback
				// compares against it.
				imageView.setTag(imageUrl);
				// An empty logo URL hides the image view entirely.
				if (!imageUrl.equals("")) {
					try {
						imageView.setVisibility(View.VISIBLE);
						ImageManager.ImageCallback imageCallback=new ImageManager.ImageCallback() {
							@Override
							public void onLoadState(int nowPage, int allPage) {}
							@Override
							public void onProgress(int all, int now) {}
							
							@Override
							public void onLoaded(BitmapDrawable bitmapDrawable, String imageUrl) {
								// Skip results for a URL this view no longer shows.
								if (imageUrl != null && !imageUrl.equals(imageView.getTag())) {
									return;
								}
								if(bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
									imageView.setImageDrawable(bitmapDrawable);
								} else {
									// A failed or empty load falls back to the loading_mid
									// drawable.
									imageView.setImageResource(R.drawable.loading_mid);
								}
								
							}
						};
						ImageManager.setOnLoadDrawable(imageUrl, true, true, null, imageCallback);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					imageView.setVisibility(View.GONE);
				}
				
				String name = cursor
				.getString(cursor.getColumnIndex("black_name"));
				holder.nick.setText(name);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater lif = LayoutInflater.from(context);
		View view = lif.inflate(R.layout.list_item_blacklist, parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Utils.log(1, "runQueryOnBackgroundThread: " + constraint);
		// 过滤器不为空，使用过滤器查询
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		return mContentResolver.query(Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "black_all"), BLACK_PROJECTION, null, null, "_id desc");
	}

	@Override
	public int getCount() {
		Cursor mCursor=this.getCursor();
		// A missing or closed cursor counts as empty, so the list never reads from a closed
		// cursor.
		if (mCursor==null || mCursor.isClosed())
			return 0;
		return super.getCount();
	}

	private class ViewHolder {
		public ImageView logo;
		public TextView nick;
		public TextView relation;

		public ViewHolder(View v) {
			logo = (ImageView) v.findViewById(R.id.logo);
			nick = (TextView) v.findViewById(R.id.nick);
			relation = (TextView) v.findViewById(R.id.relation);
		}
	}
	
	public String getMsgIdByIndex(int i){
		String s = "";
		Cursor mCursor = this.getCursor();
		if (mCursor == null || mCursor.isClosed()) {
			return s;
		}
		// Returns "" for an index past the last row.
		if (i >= mCursor.getCount()) {
			return s;
		}
		// This moves the adapter's own cursor, so the cursor is left at this row afterwards.
		mCursor.moveToPosition(i);
		s = mCursor.getString(mCursor.getColumnIndex("black_id"));
		return s;
		 
	}
}
