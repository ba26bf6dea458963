/*
 * Mutable record of one shuoshuo entry: author nick, logo and sex, body, picture, create time,
 * parent link, like, hate and comment counts, a deletion flag and a grade. The string constants
 * are field keys, several of them in short form such as "cr" or "ln". Equality depends on the id
 * alone.
 */
package com.belvenor.lbs.entity;

public class Shuoshuo
{
	public static final String ID = "id";
	public static final String PIC = "pic";
	public static final String CREATE_TIME = "cr";
	public static final String LOGO = "lo";
	public static final String NICK = "ni";
	public static final String SEX = "se";
	public static final String BODY = "body";
	public static final String LIKENUM = "ln";
	public static final String HATENUM = "hn";
	public static final String COMMENTSNUM = "commentsNum";
	
	private static final long serialVersionUID = 10L;
	
	/**
	 * -1 until setId is called; equals compares only this value.
	 */
	private long id = -1;
	/**
	 * A plain boolean that defaults to false, read back through isSex.
	 */
	private boolean sex = false;
	private String pic = "";
	private String createTime = "";
	private String logo = "";
	private String nick = "";
	private String body = "";
	/**
	 * hostId has no initializer, so it reads 0 until it is set.
	 */
	private int hostId;
	/**
	 * The deletion flag is only stored and returned here; setting it changes no other field.
	 */
	private boolean isDeleted = false;
	/**
	 * Parent id defaults to 0; setParent links this entry to another entry's id.
	 */
	private long parent = 0;
	private int likeNum = 0;
	private int hateNum = 0;
	private int commentsNum=0;
	/**
	 * Grade starts at 1, not 0.
	 */
	private int grade=1;

	public void setCreateTime(String date)
	{
		createTime = date;
	}
	public String getCreateTime()
	{
		return createTime;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	public long getId()
	{
		return id;
	}
	
	public void setPic(String shuoshuoPic)
	{
		pic = shuoshuoPic;
	}
	public String getPic()
	{
		return pic;
	}
	
	/**
	 * Casts without a check, so a null or non-Shuoshuo argument throws rather than returning
	 * false.
	 */
	public boolean equals(Object o)  
    {
		Shuoshuo g=(Shuoshuo)o;
        return (id == g.getId());
    }
	
	public void setBody(String b)
	{
		body = b;
	}
	public String getBody()
	{
		return body;
	}
	

    public void setParent(long id)
    {
        parent = id;
    }
    public long getParent()
    {
        return parent;
    }
	
	public void setLikeNum(int n)
	{
	    likeNum = n;
	}
	
	public int getLikeNum()
	{
	    return likeNum;
	}
	public void setHateNum(int n)
	{
	    hateNum = n;
	}
	
	public int getHateNum()
	{
	    return hateNum;
	}

    public void setHostId(int userId)
    {
        this.hostId = userId;
    }

    public int getHostId() 
    {
        return hostId;
    }

    public void setDeleted(boolean ifdeleted)
    {
        this.isDeleted = ifdeleted;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }
    
    public void setCommentsNum(int n)
    {
        commentsNum = n;
    }
    
    public int getCommentsNum()
    {
        return commentsNum;
    }
    public void setSex(boolean sex)
    {
        this.sex = sex;
    }
    public boolean isSex()
    {
        return sex;
    }
    
    public void setLogo(String logo)
    {
        this.logo = logo;
    }
    
    public String getLogo()
    {
        return logo;
    }

    public void setNick(String nick)
    {
        this.nick = nick;
    }

    public String getNick()
    {
        return nick;
    }
	public int getGrade()
	{
		return grade;
	}
	public void setGrade(int grade)
	{
		this.grade = grade;
	}
    
}
