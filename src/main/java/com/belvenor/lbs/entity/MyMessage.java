/*
 * Mutable record of one message, keyed by a numeric id; a "data:"-tagged body is unwrapped through
 * Msg when it is set. The string constants name the record's fields.
 */
package com.belvenor.lbs.entity;

import android.text.TextUtils;

public class MyMessage
{
    public static final String BODY = "body";
    public static final String ID = "id";
    public static final String LOGO = "userLogo";
    public static final String NICK = "userNick";
    public static final String PARENTID = "parent";
    public static final String CREATE_TIME = "createTime";
    public static final String TOID = "toId";
    public static final String HOSTID = "hostId";
    public static final String TYPE = "type";
    public static final String FROMUSERID = "fromUserId";
    public static final String ISREAD = "isRead";
    
	private static final long serialVersionUID = 10L;
	
	/**
	 * Starts at -1 until setId is called, and equals compares this value alone.
	 */
	private long id = -1;
	private String userLogo = "";
	private String userNick = "";
	private String body = "";
	private long parentId = 0;
	/**
	 * Unlike the other strings this starts as null, so getCreateTime returns null until a time is
	 * set.
	 */
	private String createTime;
	private long toId;
	private int hostId = 0;
	private int type;
	private int fromUserId = 0;
	private boolean isRead = false;

	public void setId(long id)
	{
		this.id = id;
	}
	public long getId()
	{
		return id;
	}
	
	public void setLogo(String url)
	{
		userLogo = url;
	}
	public String getLogo()
	{
		return userLogo;
	}

	public void setToId(long id)
	{
	    this.toId = id;
	}
	
	public long getToId()
	{
	    return toId;
	}
	
    public void setType(int t)
    {
        this.type = t;
    }

    public int getType()
    {
        return type;
    }
	
	/**
	 * Casts without a type check, so a null argument throws NullPointerException and a
	 * non-MyMessage argument throws ClassCastException instead of returning false. Two messages
	 * with the same id are equal whatever their bodies hold.
	 */
	public boolean equals(Object o)  
    {
		MyMessage g=(MyMessage)o;
        return (id == g.getId());
    }
	
	public void setBody(String b)
	{
	    // A tagged string is parsed by Msg and only its body part is kept:
	    // "data:type:1,;msg_body:hi" stores "hi". Any other value, including null or empty, is
	    // stored unchanged.
	    if(!TextUtils.isEmpty(b) && b.startsWith(Msg.TAG_DATA))
        {
	        Msg msg = new Msg(b);
	        b = msg.getBody();
        }
		body = b;
	}
	public String getBody()
	{
		return body;
	}
	public void setNick(String n)
	{
		userNick = n;
	}
	public String getNick()
	{
		return userNick;
	}
	
    public void setCreateTime(String time)
    {
        createTime = time;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setParentId(long pId)
    {
        parentId = pId;
    }

    public long getParentId()
    {
        return parentId;
    }

    public void setHostId(int hostId)
    {
        this.hostId = hostId;
    }

    public int getHostId()
    {
        return hostId;
    }

    public void setFromUserId(int fromUserId)
    {
        this.fromUserId = fromUserId;
    }

    public int getFromUserId()
    {
        return fromUserId;
    }

    public void setRead(boolean isRead)
    {
        this.isRead = isRead;
    }

    public boolean isRead()
    {
        return isRead;
    }
 
}
