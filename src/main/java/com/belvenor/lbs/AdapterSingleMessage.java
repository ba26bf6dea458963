/*
 * Renders a one-to-one conversation from a message provider cursor as primsg_item rows, each
 * holding a left bubble for received messages and a right bubble for sent ones. bindView picks the
 * side from msg_direction, loads the avatar through setLogoImageView, joins the name with a
 * formatted time and turns the body into HTML whose images resolve through mImageGetter. Binding a
 * received message that is not yet read marks it read in the local store and sends a read-state
 * message through MessageManager. runQueryOnBackgroundThread re-queries by filter and, once per
 * handler given to setParentHandle, asks the parent to scroll to the bottom; the index helpers
 * move the adapter's shared cursor.
 */
package com.belvenor.lbs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.io.Http;
import com.belvenor.lbs.message.MessageManager;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSingleMessage extends CursorAdapter {

	/**
	 * Columns requested by the filter query; bindView, fillMsgInfo and the index helpers look them
	 * up by name, so each must stay in this list.
	 */
	public static final String[] MSG_PROJECTION = new String[] {
		"_id",
		"msg_id",
		"msg_name",
		"msg_logo",
		"msg_time",
		"msg_body",
		"msg_direction",
		"msg_state"
	};

	public static final int MOVE_TO_BOTTOM = 11;
	
	private Html.ImageGetter mImageGetter;
	private ContentResolver mContentResolver;
	private Resources mRes;
	private Context mContext;
	private Handler mHandler;
	private String mUserLogo;

	private class ViewHolder {
		public LinearLayout layout;
		// 左边
		public RelativeLayout left_popo;
		public ImageView left_logo;
		public TextView left_body;
		public TextView left_nick_time;
		// 右边
		public RelativeLayout right_popo;
		public ImageView right_logo;
		public TextView right_body;
		public TextView right_nick_time;

		public ViewHolder(View view) {
			layout = (LinearLayout) view.findViewById(R.id.msg_list_item);
			// 左边
			left_popo = (RelativeLayout) view.findViewById(R.id.left_listItem);
			left_logo = (ImageView) view.findViewById(R.id.left_logo);
			left_body = (TextView) view.findViewById(R.id.left_body);
			left_nick_time = (TextView) view.findViewById(R.id.left_nick_time);
			// 右边
			right_popo = (RelativeLayout) view
					.findViewById(R.id.right_listItem);
			right_logo = (ImageView) view.findViewById(R.id.right_logo);
			right_body = (TextView) view.findViewById(R.id.right_body);
			right_nick_time = (TextView) view
					.findViewById(R.id.right_nick_time);

		}

	}

	public AdapterSingleMessage(Context context, Cursor cursor) {
		super(context, cursor);
		// The application context is kept, so opening ACUserInfo from an avatar needs
		// FLAG_ACTIVITY_NEW_TASK.
		mContext = context.getApplicationContext();
		mContentResolver = mContext.getContentResolver();
		mRes = mContext.getResources();
		// Resolves an HTML image source name to a drawable resource in this package with square
		// bounds of Utils.Dip2Px(16), or null when no resource has that name.
		mImageGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				int id = mRes.getIdentifier(source, "drawable",
						mContext.getPackageName());
				if (id == 0) {
					return null;
				}
				Drawable drawable = mRes.getDrawable(id);
				drawable.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
				return drawable;
			}
		};
	}

	/**
	 * 绑定视图和数据
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder != null) {
			int direction = cursor.getInt(cursor
					.getColumnIndex("msg_direction"));
			// Any direction other than receive is drawn on the right with the current user's name
			// and avatar.
			if (direction == Msg.MSG_DIRECTION_RECEIVE) {
				// 清掉右边的图像
				holder.right_logo.setImageDrawable(null);
				// Clearing the hidden side's avatar and toggling both bubbles is needed because a
				// reused view may have shown the other direction.
				holder.layout.setGravity(Gravity.LEFT);
				holder.left_popo.setVisibility(View.VISIBLE);
				holder.right_popo.setVisibility(View.GONE);
				
				// 设置头像
				String logouri = "";
				// A logo given through setUserLogo overrides the per-row msg_logo column.
				if (!TextUtils.isEmpty(mUserLogo)) {
					logouri = mUserLogo;
				} else {
					logouri = cursor.getString(cursor.getColumnIndex("msg_logo"));
				}
				String user_id = cursor.getString(cursor.getColumnIndex("msg_id"));
				logouri = Utils.getThumbLogo(logouri);
				setLogoImageView(holder.left_logo, logouri, user_id);

				// 设置昵称和时间
				String str = cursor.getString(cursor.getColumnIndex("msg_name"));
				String time = cursor.getString(cursor.getColumnIndex("msg_time"));
				// msg_time is parsed as a long and divided by 1000 before formatting; for example
				// 1500000000123 becomes 1500000000, and a non-numeric value throws
				// NumberFormatException.
				Long ctime = Long.parseLong(time) / 1000;
				
				str = str + " " + Utils.getDateByCreateTime(mContext, ctime+"");
				// The highlighted span runs from the first space to the end of the string,
				// covering the time appended after the name.
				holder.left_nick_time.setText(Utils.highlight(mContext,str,
						str.indexOf(" "), str.length(), R.drawable.fontColor));

				int state = cursor
						.getInt(cursor.getColumnIndex("msg_state"));
				str = cursor.getString(cursor.getColumnIndex("msg_body"));
				// makeBody with 1 substitutes the ac_message_concerned text when the body is
				// empty.
				holder.left_body.setText(Html.fromHtml(Utils.renderFace(makeBody(1, str)),mImageGetter, null));
				
				// 更新消息状态
				if (state != Msg.MSG_STATE_READED) {
					// 处理已读的信息
					Msg m = MessageManager.getFallbackMsgBody("MSG_STATE_READED");
					m.setOwnerId(""+Config.user_id);
					m.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
					m.setCreatTime(cursor.getString(cursor.getColumnIndex("msg_time")));
					m.setMsgGroup(Msg.MSG_GROUP_NORMAL);
					m.setDirection(Msg.MSG_DIRECTION_RECEIVE);
					m.setState(Msg.MSG_STATE_READED);
					WPManager.updateMsgState(mContext, m);
					
					// 发布状态到服务器
					m.setName(Config.user_nick);
					m.setLogo(Config.user_logo);
					sendFallbackToPushServer(m);
				}
				
			} else {
				holder.left_logo.setImageDrawable(null);
				holder.layout.setGravity(Gravity.RIGHT);
				holder.left_popo.setVisibility(View.GONE);
				holder.right_popo.setVisibility(View.VISIBLE);
				
				// 设置头像
				String logouri = Utils.getThumbLogo(Config.user_logo);
				// The right avatar is tagged with the current user's id, so tapping it opens that
				// user's profile.
				setLogoImageView(holder.right_logo, logouri, Config.user_id+"");
				
				// 设置昵称和时间
				String str = context.getString(R.string.ac_single_message_me);
				String time = cursor.getString(cursor.getColumnIndex("msg_time"));
				Long ctime = Long.parseLong(time) / 1000;
				
				str = str + " " + Utils.getDateByCreateTime(mContext, ctime+"");				
				holder.right_nick_time.setText(Utils.highlight(mContext, str,str.indexOf(" "),
						str.length(), R.drawable.fontColor));
				
				// 设置消息体
				int state = cursor.getInt(cursor.getColumnIndex("msg_state"));
				// The text returned for msg_state is placed before the rendered body in the same
				// HTML string.
				String strstate = Utils.getTitleByState(mContext, state);
				str = cursor.getString(cursor.getColumnIndex("msg_body"));
				holder.right_body.setText(Html.fromHtml(
						strstate + Utils.renderFace(makeBody(1, str)),mImageGetter, null));
			}

		}
	}

	private void setLogoImageView(final ImageView imageView, String imageUrl,
			String tag) {
		// The tag holds the user id as a string; the click handler opens ACUserInfo only when it
		// is non-empty.
		imageView.setTag(tag);
		if (!imageUrl.equals("")) {
			try {
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String uid = (String) v.getTag();
						if (!TextUtils.isEmpty(uid)) {
							Intent intent = new Intent(mContext,
									ACUserInfo.class);
							Bundle bundle = new Bundle();
							bundle.putString("userId", uid);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}

					}
				});
				ImageManager.setOnLoadDrawable(imageUrl, true, true, null,
						new ImageManager.ImageCallback() {

							@Override
							public void onProgress(int allSize, int currentSize) {
							}

							@Override
							public void onLoadState(int state, int type) {
							}

							@Override
							public void onLoaded(BitmapDrawable image, String url) {
								if (image != null && image.getBitmap() != null) {
									imageView.setImageDrawable(image);
								} else {
									imageView
											.setImageResource(R.drawable.loading_mid);
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 创建视图
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating against the parent with attachToRoot false applies the parent's layout params
		// while leaving attachment to the list.
		View view = LayoutInflater.from(context).inflate(R.layout.primsg_item,
				parent, false);
		ViewHolder holder = new ViewHolder(view);
		view.setTag(holder);
		return view;
	}

	/**
	 * 此处重写是在背景线程里操作cursor
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Utils.log(1, "runQueryOnBackgroundThread: " + constraint);
		Cursor allCursor;
		// A FilterQueryProvider, when set, replaces the built-in query, and then no scroll message
		// is sent.
		if (getFilterQueryProvider() != null) {
			allCursor = getFilterQueryProvider().runQuery(constraint);
		} else {
			String selection = "msg_group=?";
			String[] selectionArgs =new String[] {"0"};
			// The constraint is appended to the path, so constraint 123 queries msg_filter/123,
			// restricted to msg_group 0 and ordered by ascending _id.
			Uri uri = Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_filter/" + constraint);
			allCursor = mContentResolver.query(uri,MSG_PROJECTION,selection,selectionArgs, "_id asc");
			Utils.log(1, "allCursor: " + allCursor.getCount());
			// The handler is cleared after one delayed MOVE_TO_BOTTOM, so later filters do not
			// scroll again until setParentHandle is called once more; the message is delivered on
			// the handler's own thread.
			if (mHandler != null) {
				Message message = new Message();
				message.what = MOVE_TO_BOTTOM;
				mHandler.sendMessageDelayed(message, 300);
				mHandler = null;
			}
		}
		return allCursor;
	}

	public void setUserLogo(String logo) {
		mUserLogo = logo;
	}

	public void setParentHandle(Handler pHandler) {
		mHandler = pHandler;
	}

	@Override
	public int getCount() {
		Cursor c = getCursor();
		// A null or closed cursor reports zero rows so the list never reads from it.
		if(c != null && !c.isClosed()){
			return super.getCount();
		} else {
			return 0;
		}
	}

	public void fillMsgInfo(Msg msg) {
		if (msg != null) {
			Cursor cursor = getCursor();
			// Copies the peer's id, name and logo from the first row; with no rows or no usable
			// cursor the message is left unchanged, and the cursor is left on row 0.
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				msg.setMsgId(cursor.getString(cursor
						.getColumnIndex("msg_id")));
				msg.setName(cursor.getString(cursor
						.getColumnIndex("msg_name")));
				msg.setLogo(cursor.getString(cursor
						.getColumnIndex("msg_logo")));
			}

		}
	}

	private String makeBody(int nick, String body) {
		String ctx = "";
		// Selector 1 gives the ac_message_concerned text, 2 the ac_message_commented text and any
		// other value an empty string; a non-empty body replaces it, so makeBody(1, "hi") returns
		// hi.
		switch (nick) {
		case 1:
			ctx = mContext.getString(R.string.ac_message_concerned);
			break;
		case 2:
			ctx = mContext.getString(R.string.ac_message_commented);
			break;
		}
		if (!TextUtils.isEmpty(body)) {
			ctx = body;
		}
		return ctx;

	}

	public int getIDByIndex(int index) {
		// Returns -1 when the index is past the end or the cursor is null or closed; otherwise the
		// shared cursor is left at the requested row.
		int id = -1;
		if (index < getCount()) {
			Cursor cursor = getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToPosition(index);
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			}
		}
		return id;
	}

	public String getBodyByIndex(int index) {
		String body = "";
		if (index < getCount()) {
			Cursor cursor = getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.moveToPosition(index);
				body = cursor.getString(cursor
						.getColumnIndex("msg_body"));
			}
		}
		return body;
	}
	
	private void sendFallbackToPushServer(Msg msg) {
		String username = ""+Config.user_id;
		if (!TextUtils.isEmpty(username)) {
			MessageManager.sendSingleMsg(mContext.getApplicationContext(), username, msg.getMsgId(), msg.toMsgBodyString(), new Http.HttpCallback() {
				@Override
				public void onLoaded(JSONObject response) {
					if (response != null) {
						try {
							// A code of 1 is logged as success and any other code is logged with
							// its value; a null response is ignored and a missing code is logged
							// through Utils.log.
							switch (response.getInt("code")) {
							case 1:
								Utils.log(1, "sendFallbackToPushServer ok " + 1);
								break;
							default:
								Utils.log(1, "sendFallbackToPushServer error: " + response.getInt("code"));
								break;
							}
						} catch (JSONException e) {
							Utils.log(4, e.toString());
						}
					}
				}
			});
		}
	}
}
