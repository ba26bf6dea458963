/*
 * Mutable record of one feed entry, tying a user to a shuoshuo post with nick, info, position,
 * address, coordinates, picture, counters, top flag and grade. Equality depends on the user id
 * alone.
 */
package com.belvenor.lbs.entity;

import com.belvenor.lbs.Config;

public class News
{
	private static final long serialVersionUID = 10L;
	
	/**
	 * -1 means the id is not yet set. equals compares only this value, so two entries from one
	 * user are equal even when their shuoshuo ids differ.
	 */
	private int userId = -1;
	private int shuoshuoId = -1;
	private String nick = "";
	private String info = "";
	private String position = "";
	private String address = "";
	private String logo = "";
	/**
	 * Coordinates default to Config.LAT_BEIJING and Config.LNG_BEIJING rather than zero until
	 * setLat and setLon run.
	 */
	private double lat = Config.LAT_BEIJING;
	private double lon = Config.LNG_BEIJING;
	private String shuoshuoPic = "";
	private int fansNum=0;
	private int commentsNum=0;
	private boolean isTop = false;
	/**
	 * Grade starts at 1, not 0.
	 */
	private int grade = 1;

	public void setUserId(int id)
	{
		this.userId = id;
	}
	public int getUserId()
	{
		return userId;
	}
	public void setNick(String n)
	{
		this.nick = n;
	}
	public String getNick()
	{
		return nick;
	}
	public void setShuoshuoId(int id)
	{
		this.shuoshuoId = id;
	}
	public int getShuoshuoId()
	{
		return shuoshuoId;
	}
	public void setInfo(String info)
	{
		this.info = info;
	}
	public String getInfo()
	{
		return info;
	}
	public void setPosition(String p)
	{
		this.position = p;
	}
	public String getPosition()
	{
		return position;
	}
	public void setAddress(String a)
	{
		this.address = a;
	}
	public String getAddress()
	{
		return address;
	}
	public void setLogo(String logo)
	{
		this.logo = logo;
	}
	public String getLogo()
	{
		return logo;
	}
	public void setLat(double lat)
	{
		this.lat = lat;
	}
	public double getLat()
	{
		return lat;
	}
	public void setLon(double lon)
	{
		this.lon = lon;
	}
	public double getLon()
	{
		return lon;
	}
	/**
	 * Casts without a check, so a null or non-News argument throws instead of returning false.
	 */
	public boolean equals(Object o)
	{
	    News g=(News)o;
	    return (userId == g.getUserId());
	}
	public void setShuoshuoPic(String url)
	{
		shuoshuoPic = url;
	}
	public String getShuoshuoPic()
	{
		return shuoshuoPic;
	}
	public void setFansNum(int n)
	{
		this.fansNum = n;
	}
	public int getFansNum()
	{
		return fansNum;
	}
	public void setCommentsNum(int n)
	{
		this.commentsNum = n;
	}
	public int getCommentsNum()
	{
		return commentsNum;
	}

    public boolean isTop()
    {
        return isTop;
    }
    public void setTop(boolean isTop)
    {
        this.isTop = isTop;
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
