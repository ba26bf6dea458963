/*
 * Holds one chat message as a mutable record and converts it to and from a single tagged string.
 * The String constructor first resets every field through initMsg, then lets splitString overwrite
 * the fields found in a "data:" header; everything after ";msg_body:" becomes the body.
 * toMsgBodyString writes the header back in the same tag format. The integer constants give the
 * direction, state, group and type codes, and MsgColumns names the storage columns and content
 * URI.
 */
package com.belvenor.lbs.entity;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.belvenor.lbs.Config;

public class Msg
{
    /**
     * 表示发送状态
     * */
    public static final int MSG_DIRECTION_SEND = 0;

    /**
     * 表示接收状态
     * */
    public static final int MSG_DIRECTION_RECEIVE = 1;


    /**
     * 未发送
     * */
    public static final int MSG_STATE_UNSEND = 0;

    /**
     * 已发送
     * */
    public static final int MSG_STATE_SENDED = 1;

    /**
     * 未读
     * */
    public static final int MSG_STATE_UNREAD = 2;

    /**
     * 已读
     * */
    public static final int MSG_STATE_READED = 3;

    /**
     * 正常组
     * */
    public static final int MSG_GROUP_NORMAL = 0;

    /**
     * 系统消息
     * */
    public static final int MSG_GROUP_SYSTEM = 1;

    /**
     * 说说
     * */
    public static final int MSG_GROUP_SHUOSHUO = 2;


    /**
     * 普通消息
     * */
    public static final int MSG_TYPE_NORMAL = 1;

    /**
     * 兼容消息
     * */
    public static final int MSG_TYPE_FALLBACK = 2;

    /**
     * 系统消息
     * */
    public static final int MSG_TYPE_SYSTEM = 3;

    /**
     * Holds one of the MSG_TYPE_* codes; only MSG_TYPE_NORMAL lets toMsgBodyString write the logo.
     */
    private int type; //消息类型

    private String owner_id; //消息属主id

    private String msg_id;

    private int direction; //消息方向

    private int state; //消息状态

    private String name; //名称

    private String logo; //头像

    private int msg_group; //消息组

    /**
     * Stays empty until it is set or until getCreatTime first runs, which fills it with the
     * current epoch milliseconds as text.
     */
    private String creatTime; //创建时间

    private String body; //消息体

    /**
     * Each TAG_* prefix marks one field in the tagged string. splitString recognizes a header
     * entry by the prefix it starts with, so the prefixes must stay distinct from one another.
     */
    public static final String TAG_MSG_ID = "msg_id:";
    public static final String TAG_TYPE = "type:";
    public static final String TAG_NAME = "msg_name:";
    public static final String TAG_LOGO = "msg_logo:";
    public static final String TAG_GROUP = "msg_group:";
    public static final String TAG_TIME = "msg_time:";
    public static final String TAG_BODY = "msg_body:";
    public static final String TAG_DATA = "data:";
    
    /**
     * Holds column names plus a content URI built from AUTHORITY; implementing BaseColumns also
     * brings in the standard _ID and _COUNT names.
     */
    public static final class MsgColumns implements BaseColumns
    {
        public static final String AUTHORITY = "provider.WruProvider";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        public static final String MSG_ID = "msg_id";
        
        public static final String MSG_OWNER_ID = "msg_owner_id";

        public static final String MSG_DIRECTION = "msg_direction";

        public static final String MSG_STATE = "msg_state";

        public static final String MSG_NAME = "msg_name";

        public static final String MSG_LOGO = "msg_logo";

        public static final String MSG_GROUP = "msg_group";

        public static final String MSG_TIME = "msg_time";

        public static final String MSG_BODY = "msg_body";

        public static final String BLACK_ID = "black_id";

        public static final String BLACK_OWNER_ID = "black_owner_id";

        public static final String BLACK_NAME = "black_name";

        public static final String BLACK_LOGO = "black_logo";
    }

    public Msg()
    {
        initMsg();
    }

    public Msg(String string)
    {
        // Defaults are set first, so any field absent from the header keeps its initMsg value. If
        // the input lacks the "data:" prefix, every field keeps its default.
        initMsg();
        splitString(string);
    }

    /**
     * 初始化消息
     * */
    private void initMsg()
    {
        type = MSG_TYPE_NORMAL;
        // Concatenating an empty string turns Config.user_id into text at construction time, so
        // later changes to Config.user_id do not reach this message.
        owner_id = Config.user_id + "";
        msg_id = "";
        direction = MSG_DIRECTION_SEND;
        state = MSG_STATE_UNSEND;
        name = "";
        logo = "";
        msg_group = MSG_GROUP_NORMAL;
        creatTime = "";
        body = "";
    }

    /**
     * 设置消息类型
     * */
    public void setType(int t)
    {
        type = t;
    }

    /**
     * 获取消息类型
     * */
    public int getType()
    {
        return type;
    }

    /**
     * 设置属主
     * */
    public void setOwnerId(String id)
    {
        owner_id = id;
    }

    /**
     * 获取属主
     * */
    public String getOwnerId()
    {
        return owner_id;
    }

    /**
     * 设置消息Id
     * */
    public void setMsgId(String id)
    {
        msg_id = id;
    }

    /**
     * 获取消息Id
     * */
    public String getMsgId()
    {
        return msg_id;
    }

    /**
     * 设置消息方向
     * */
    public void setDirection(int d)
    {
        direction = d;
    }

    /**
     * 获取消息方向
     * */
    public int getDirection()
    {
        return direction;
    }

    /**
     * 设置消息状态
     * */
    public void setState(int s)
    {
        state = s;
    }

    /**
     * 获取消息状态
     * */
    public int getState()
    {
        return state;
    }

    /**
     * 设置消息名称
     * */
    public void setName(String s)
    {
        name = s;
    }

    /**
     * 获取消息名称
     * */
    public String getName()
    {
        return name;
    }

    /**
     * 设置消息头像
     * */
    public void setLogo(String s)
    {
        logo = s;
    }

    /**
     * 获取消息头像
     * */
    public String getLogo()
    {
        return logo;
    }

    /**
     * 设置消息组
     * */
    public void setMsgGroup(int m)
    {
        msg_group = m;
    }

    /**
     * 获取消息组
     * */
    public int getMsgGroup()
    {
        return msg_group;
    }

    /**
     * 设置消息创建时间
     * */
    public void setCreatTime(String creat)
    {
        creatTime = creat;
    }

    /**
     * 获取消息创建时间
     * */
    public String getCreatTime()
    {
        // This getter has a side effect: the first call on an empty time stores the current
        // milliseconds, so later calls and toMsgBodyString all return that same value.
        if(TextUtils.isEmpty(creatTime))
        {
            creatTime = Long.toString(System.currentTimeMillis());
        }
        return creatTime;
    }

    /**
     * 设置消息体
     * */
    public void setBody(String s)
    {
        body = s;
    }

    /**
     * 获取消息体
     * */
    public String getBody()
    {
        return body;
    }

    /**
     * 获取消息体的数据
     * data:type:1,msg_id:2,msg_name:xx,msg_logo:xxxxx,;msg_body:xxxxx
     * @param msg 原始数据
     * 
     * */
    private void splitString(String msg)
    {
        if (!TextUtils.isEmpty(msg) && msg.startsWith(TAG_DATA))
        {
            // The first ";msg_body:" separates header from body, so the body may hold commas or
            // semicolons. If the marker is missing, indexOf gives -1 and the substring call below
            // throws StringIndexOutOfBoundsException.
            int indexOf = msg.indexOf(";" + TAG_BODY);

            // Example: for "data:type:1,msg_id:7,;msg_body:hi" the marker sits at index 21, so the
            // header is "type:1,msg_id:7,".
            String substring = msg.substring(TAG_DATA.length(), indexOf);
            if (!TextUtils.isEmpty(substring))
            {
                // Header values cannot contain commas. split drops the trailing empty piece after
                // the final comma, and the isEmpty check skips empty pieces such as those from
                // ",,".
                String[] splites = substring.split(",");
                for (int i = 0; i < splites.length; i++)
                {
                    String s = splites[i];
                    if (!TextUtils.isEmpty(s))
                    {
                        // Pieces are matched by prefix and unknown pieces are ignored. A
                        // non-numeric type or group value makes Integer.parseInt throw
                        // NumberFormatException.
                        if (s.startsWith(TAG_TYPE))
                        {
                            setType(Integer.parseInt(s.substring(TAG_TYPE.length())));
                        }
                        else if (s.startsWith(TAG_NAME))
                        {
                            setName(s.substring(TAG_NAME.length()));
                        }
                        else if (s.startsWith(TAG_LOGO))
                        {
                            setLogo(s.substring(TAG_LOGO.length()));
                        }
                        else if (s.startsWith(TAG_GROUP))
                        {
                            setMsgGroup(Integer.parseInt(s.substring(TAG_GROUP.length())));
                        }
                        else if (s.startsWith(TAG_TIME))
                        {
                            setCreatTime(s.substring(TAG_TIME.length()));
                        }
                        else if (s.startsWith(TAG_MSG_ID))
                        {
                            setMsgId(s.substring(TAG_MSG_ID.length()));
                        }
                    }
                }
            }
            // Skips the ";" and the 9 characters of "msg_body:". In the example 21 + 1 + 9 = 31,
            // which leaves "hi"; the body may also come out empty.
            substring = msg.substring(indexOf + 1 + TAG_BODY.length());
            setBody(substring);
        }
    }

    /**
     * 转化为可以保存的字符串
     * */
    public String toMsgBodyString()
    {
        // Type, group and time are always written, while direction and state are never written, so
        // a copy parsed back gets the initMsg defaults for those two.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(TAG_DATA);
        stringBuffer.append(TAG_TYPE + getType() + ",");
        // The owner id goes under the msg_id tag, so parsing the result fills msg_id with it.
        // Appending "" turns a null owner id into "null", so only an empty owner id skips the tag.
        if (!TextUtils.isEmpty(getOwnerId() + ""))
        {
            stringBuffer.append(TAG_MSG_ID + getOwnerId() + ",");
        }
        if (getType() == MSG_TYPE_NORMAL)
        {
            if (!TextUtils.isEmpty(getLogo()))
            {
                stringBuffer.append(TAG_LOGO + getLogo() + ",");
            }
        }
        stringBuffer.append(TAG_GROUP + getMsgGroup() + ",");
        // Calling getCreatTime here stamps the current time into a message whose time is still
        // unset.
        stringBuffer.append(TAG_TIME + getCreatTime() + ",");
        if (!TextUtils.isEmpty(getName()))
        {
            stringBuffer.append(TAG_NAME + getName() + ",");
        }
        // Every header entry ends with a comma, so the text reaches ",;msg_body:" before the body.
        // A comma inside the logo, name or time would split that value when it is parsed back.
        stringBuffer.append(";" + TAG_BODY + getBody());
        return stringBuffer.toString();
    }
}
