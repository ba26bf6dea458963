/*
 * Cursor-backed adapter for message rows from the content provider's msg_all path. newView
 * inflates each row once with a ViewHolder, and bindView fills it. bindView loads the sender logo
 * asynchronously and builds a "To:" or "From:" line with a highlighted time. It renders the body
 * as HTML, with face images resolved through mImageGetter. The mIsPrivate flag fixed at
 * construction selects the filter query (msg_group 0, or groups 1 and 2) and the row behavior.
 * Private rows open ACUserInfo when the logo is clicked; non-private rows of the SHUOSHUO group
 * show a message count instead of the body.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenor.lbs.cache.ImageManager;
import com.belvenor.lbs.entity.Msg;
import com.belvenor.lbs.provider.WPManager;
import com.belvenor.lbs.util.Utils;

/**
 * Messages list adapter base on cursor
 *
 */
public class AdapterMessage extends CursorAdapter {
    /**
     * Columns queried by runQueryOnBackgroundThread; bindView and getMsgByUserId look them up by
     * name through getColumnIndex.
     */
    public static final String[] MSG_PROJECTION = new String[] { "_id", "msg_id", "msg_name", "msg_logo",
            "msg_group", "msg_time", "msg_body", "msg_direction", "msg_state" };

    /** The context. */
    private Context mContext;

    private ContentResolver mContentResolver;

    /**
     * Read by the image getter to resolve <img> sources to drawable ids.
     */
    private Resources mRes;

    /**
     * Support inner image getter
     */
    private Html.ImageGetter mImageGetter;

    /** 是否为私信 */
    private boolean mIsPrivate = false;

    /** The view holder. */
    private class ViewHolder {
        public ImageView logo;
        public LinearLayout popo;
        public TextView body;
        public TextView nick_time;

        public ViewHolder(View view) {
            this.logo = (ImageView) view.findViewById(R.id.logo);
            this.popo = (LinearLayout) view.findViewById(R.id.popo);
            this.body = (TextView) view.findViewById(R.id.body);
            this.nick_time = (TextView) view.findViewById(R.id.nick_time);
        }
    }

    /**
     * @param context
     *            The context where the ListView associated with this adapter is running
     * @param c
     *            The cursor from which to get the data.
     * @param isPrivate
     *            是否为私信
     */
    public AdapterMessage(Context context, Cursor c, boolean isPrivate) {
        // The two-argument CursorAdapter constructor enables automatic requery when the cursor's
        // content changes.
        super(context, c);
        mIsPrivate = isPrivate;
        // init must run before any bind, because bindView and the image getter rely on mContext
        // and mRes.
        init(context);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Delegates to CursorAdapter, which also closes the previous cursor.
        super.changeCursor(cursor);
    }

    /**
     * Init context and resources
     * 
     * @param context
     *            The context where the ListView associated with this adapter is running
     */
    private void init(Context context) {
        this.mContext = context;
        mContentResolver = mContext.getContentResolver();
        mRes = mContext.getResources();
        mImageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // Maps an <img> source name to a drawable in this package and sizes it to 16 dp
                // square. An unknown name gives id 0 and yields no drawable.
                int id = mRes.getIdentifier(source, "drawable", mContext.getPackageName());
                if (id == 0) {
                    return null;
                }
                Drawable ds = mRes.getDrawable(id);
                ds.setBounds(0, 0, Utils.Dip2Px(16), Utils.Dip2Px(16));
                return ds;
            }
        };
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // Null views or cursors are skipped without binding.
        if (view == null || cursor == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        // Views not created by newView carry no ViewHolder and are left unbound.
        if (holder == null) {
            return;
        }
        int direction = cursor.getInt(cursor.getColumnIndex("msg_direction"));
        final String currUrl = cursor.getString(cursor.getColumnIndex("msg_logo"));
        final ImageView logo = holder.logo;
        // The URL tag lets the async callback detect that this row was rebound to another message.
        logo.setTag(currUrl);
        logo.setImageDrawable(null);
        if (!currUrl.equals("")) {
            try {
                logo.setVisibility(View.VISIBLE);
                ImageManager.setOnLoadDrawable(currUrl, true, true, null, new ImageManager.ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable value, String url) {
                        // A stale result for a recycled row is discarded.
                        if (!currUrl.equals(logo.getTag())) {
                            return;
                        }
                        if (value == null || value.getBitmap() == null) {
                            // A failed load shows the loading_mid placeholder.
                            logo.setImageResource(R.drawable.loading_mid);
                            return;
                        }
                        logo.setImageDrawable(value);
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
            logo.setVisibility(View.GONE);
        }
        String nicktime = "";
        if (direction == Msg.MSG_DIRECTION_SEND) {
            nicktime = "To: ";
        } else {
            nicktime = "From: ";
        }
        // The prefix already ends with a space, so the line reads "From:  name" with two spaces.
        nicktime += " " + cursor.getString(cursor.getColumnIndex("msg_name"));
        // msg_time is stored in milliseconds and converted to seconds, for example "1234567000"
        // becomes 1234567; a non-numeric value makes parseLong throw.
        Long mil = Long.parseLong(cursor.getString(cursor.getColumnIndex("msg_time"))) / 1000L;
        // statIdx and endIdx bracket only the appended time text, so the nick and prefix stay
        // unhighlighted.
        int statIdx = nicktime.length();
        nicktime += " " + Utils.getDateByCreateTime(mContext, mil.toString());
        int endIdx = nicktime.length();
        holder.nick_time.setText(Utils.highlight(mContext, nicktime, statIdx, endIdx, R.drawable.fontColor));

        int state = cursor.getInt(cursor.getColumnIndex("msg_state"));
        String strstate = Utils.getTitleByState(mContext, state);
        String bd = cursor.getString(cursor.getColumnIndex("msg_body"));
        // makeBody(1, bd) returns bd when it is non-empty, else the default text; faces are
        // rendered and the state title is prefixed before HTML parsing.
        holder.body.setText(Html.fromHtml(strstate + Utils.renderFace(makeBody(1, bd)), mImageGetter, null));
        // The body is capped at two lines and ends with an ellipsis when cut.
        holder.body.setMaxLines(2);
        holder.body.setEllipsize(TextUtils.TruncateAt.END);
        final String userId = cursor.getString(cursor.getColumnIndex("msg_id"));
        int msgGroup = cursor.getInt(cursor.getColumnIndex("msg_group"));
        if (mIsPrivate) {
            holder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPrivate) {
                        Intent _intent = new Intent(mContext, ACUserInfo.class);
                        Bundle _bundle = new Bundle();
                        _bundle.putString("userId", "" + userId);
                        _intent.putExtras(_bundle);
                        // NEW_TASK lets startActivity work when mContext is not an Activity.
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(_intent);
                    }
                }
            });
        } else {
            // 动态消息，显示该消息的条数
            if (msgGroup == Msg.MSG_GROUP_SHUOSHUO) {
                // The count is looked up by msg_id and replaces the body text set above for this
                // row.
                long count = WPManager.getSysMsgCountById(mContext, userId);
                String text = mContext.getString(R.string.ac_single_shuoshuo_morebody, count);
                holder.body.setText(Html.fromHtml(strstate + Utils.renderFace(makeBody(1, text)), mImageGetter, null));
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with false gives the row its layout params without attaching it;
        // CursorAdapter adds it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_comment_left, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Utils.log(1, "runQueryOnBackgroundThread: " + constraint);
        Cursor c = null;
        // A filter query provider set on the adapter takes precedence over the built-in query.
        if (getFilterQueryProvider() != null) {
            c = getFilterQueryProvider().runQuery(constraint);
        } else {
            String selection = "";
            String[] selectionArgs = null;

            // Private lists read group 0; other lists read groups 1 and 2, newest first by _id.
            if (mIsPrivate) {
                selection = "msg_group=?";
                selectionArgs = new String[] { "0" };
            } else {
                selection = "msg_group=? OR msg_group=?";
                selectionArgs = new String[] { "1", "2" };
            }
            c = mContentResolver.query(Uri.withAppendedPath(Msg.MsgColumns.CONTENT_URI, "msg_all"), MSG_PROJECTION, selection, selectionArgs,
                    "_id desc");
        }
        return c;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#getCount()
     */
    @Override
    public int getCount() {
        // A missing or closed cursor reports zero rows instead of letting super read it.
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            return super.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Get message by position
     */
    public Msg getMsgByUserId(int addPosition) {
        Msg msg = null;
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // Positions at or past the cursor's row count return null.
            if (addPosition < cursor.getCount()) {
                msg = new Msg();
                // This moves the adapter's shared cursor, so code that follows must not rely on
                // its earlier position.
                cursor.moveToPosition(addPosition);

                String str = cursor.getString(cursor.getColumnIndex("msg_id"));
                msg.setMsgId(str);

                str = cursor.getString(cursor.getColumnIndex("msg_name"));
                msg.setName(str);

                // 消息分组
                int group = cursor.getInt(cursor.getColumnIndex("msg_group"));
                msg.setMsgGroup(group);

                str = cursor.getString(cursor.getColumnIndex("msg_time"));
                msg.setCreatTime(str);

                str = cursor.getString(cursor.getColumnIndex("msg_logo"));
                msg.setLogo(str);
            }
        }
        return msg;
    }

    /**
     * @param msgGroup
     *            消息类型
     * @param nick
     *            消息内容，不为空时代替默认内容
     * @return the body text to show
     */
    private String makeBody(int msgGroup, String nick) {
        String msgBody = "";
        // Group 1 gives the concerned text, group 2 the commented text, and any other group an
        // empty string; a non-empty nick replaces the default. Every call in this adapter passes
        // group 1.
        switch (msgGroup) {
        case 1:
            msgBody = mContext.getString(R.string.ac_message_concerned);
            break;
        case 2:
            msgBody = mContext.getString(R.string.ac_message_commented);
            break;
        default:
            break;
        }
        if (!TextUtils.isEmpty(nick)) {
            msgBody = nick;
        }
        return msgBody;
    }
}
