/*
 * Mutable profile of one user: ids, contact numbers, location, profile attributes, counters, a
 * photo list and a relation code. equals and hashCode both use only userId, so hash-based
 * collections treat users with the same id as one entry, and Mycomparator sorts by that same id.
 * The string constants are field keys, and the RELATION_* codes are the values meant for relation.
 */
package com.belvenor.lbs.entity;

import com.belvenor.lbs.Config;

import org.json.JSONArray;

public class User
{
	/**
	 * CONCERN_ID maps to "id" while USER_ID is "userId", and the class keeps concernId and userId
	 * as separate fields.
	 */
	public static final String CONCERN_ID = "id";
	public static final String USER_ID = "userId";
	public static final String NICK = "nick";
	public static final String IMEI = "imei";
	public static final String MOBILE = "mobile";
	public static final String SIMMOBILE = "simMobile";
	public static final String CREATE_TIME = "createTime";
	public static final String LAST_LOCATE_TIME = "lastLocateTime";
	public static final String RESULT = "result";
	public static final String LOGO = "logo";
	public static final String LAT = "lat";
	public static final String LNG = "lng";
	public static final String SEX = "sex";
	public static final String ADDRESS = "address";
	public static final String SHUOSHUO = "shuoshuo";
	public static final String SHUOSHUO_ID = "shuoshuoId";
	public static final String SHUOSHUO_PIC = "shuoshuoPic";
	public static final String FANSNUM = "fansNum";
	public static final String GIFTNUM = "giftNum";
	public static final String HEIGHT = "he";
	public static final String CHARACTER = "ch";
	public static final String EDUCATION = "ed";
	public static final String CODE = "code";
	public static final String ISDELETED = "isDeleted";
	public static final String RELATION = "relation";
	
	/**
	 * Relation codes run from 0 to 3. relation starts at RELATION_NONE, and setRelation stores any
	 * int without checking the range.
	 */
	public static final int RELATION_NONE= 0;
	public static final int RELATION_CONCERN_FANS = 1;
	public static final int RELATION_CONCERN = 2;
	public static final int RELATION_FANS = 3;
	private static final long serialVersionUID = 10L;
	
	/**
	 * -1 marks an unset id. equals and hashCode read userId even while it is still -1, so all
	 * users with an unset userId are equal to each other.
	 */
	private int concernId = -1;
	private int userId = -1;
	private int shuoshuoId = -1;
	private int fansNum=0;
	private int grade=1;
	private int giftNum=0;
	private String nick = "";
	private String imei = "";
	private String info = "";
	private String date = "";
	private String distance = "";
	private String address = "";
	private String mobile = "";
	private String simMobile = "";
	private String logo = "";
	/**
	 * Starts as an empty JSONArray, so getImageList returns non-null until setImageList runs.
	 * setImageList stores the given reference itself, which may be null, and the caller and this
	 * object then share that array.
	 */
	private JSONArray imageList = new JSONArray();
	/**
	 * Coordinates default to the Config Beijing values rather than zero.
	 */
	private double lat = Config.LAT_BEIJING;
	private double lon = Config.LNG_BEIJING;
	/**
	 * A boxed Boolean, so setSex can store null, and code that unboxes the result of getSex would
	 * then throw NullPointerException.
	 */
	private Boolean sex = false;
	private boolean isOnline = false;
	
	private int mHeight = 0;
	private String mCharacter = "";
	private String mEducation = "";

	private String shuoshuoPic = "";
	
	/**
	 * Holds one of the RELATION_* codes, starting at RELATION_NONE.
	 */
	private int relation = RELATION_NONE;
	
	/**
	 * Only stored and returned by the accessors below; it does not change the address field.
	 */
	private boolean isHideAddress = false;

	public void setConcernId(int id)
	{
		this.concernId = id;
	}
	public int getConcernId()
	{
		return concernId;
	}
	public void setUserId(int userId)
	{
		this.userId = userId;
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
	
	public void setHeight(int h)
	{
	    mHeight = h;
	}
	
	public int getHeight()
	{
	    return mHeight;
	}
	
	public void setCharacter(String c)
	{
	    mCharacter = c;
	}
	public String getCharacter()
	{
	    return mCharacter;
	}

	public void setEducation(String e)
	{
	    mEducation = e;
	}
	public String getEducation()
	{
	    return mEducation;
	}

	
	public void setIMEI (String imei)
	{
		this.imei =imei;
	}
	public String getIMEI ()
	{
		return imei;
	}
	public void setShuoshuoId(int id)
	{
		this.shuoshuoId = id;
	}
	public int getShuoshuoId()
	{
		return shuoshuoId;
	}
	public void setInfo(String i)
	{
		this.info = i;
	}
	public String getInfo()
	{
		return info;
	}
	public void setDate(String d)
	{
		this.date = d;
	}
	public String getDate()
	{
		return date;
	}
	public void setDistance(String d)
	{
		this.distance = d;
	}
	public String getDistance()
	{
		return distance;
	}
	public void setAddress(String a)
	{
		this.address = a;
	}
	public String getAddress()
	{
		return address;
	}
	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}
	public String getMobile()
	{
		return mobile;
	}
	public void setLogo(String logo)
	{
		this.logo = logo;
	}
	public String getLogo()
	{
		return logo;
	}
	public void setImageList(JSONArray imageList)
	{
	    this.imageList = imageList;
	}
	public JSONArray getImageList()
	{
	    return imageList;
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
	public void setSex(Boolean sex)
	{
		this.sex = sex;
	}
	public Boolean getSex()
	{
		return sex;
	}
	public void setOnline(boolean online)
	{
		isOnline = online;
	}
	public boolean isOnline()
	{
		return isOnline;
	}
	
	public void setRelation(int relation)
	{
	    this.relation = relation;
	}
	
	public int getRelation()
	{
	    return relation;
	}
	
	/**
	 * Casts without a check, so a null or non-User argument throws rather than returning false.
	 */
	public boolean equals(Object o)  
    {	
		User g=(User)o;
        return (userId == g.getUserId());
    }
	/**
	 * Returns userId directly, matching equals, so equal users always give the same hash code.
	 */
	public int hashCode()
	{
		return userId;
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
	public void setGiftNum(int n)
	{
		this.giftNum = n;
	}
	public int getGiftNum()
	{
		return giftNum;
	}
	
	public void setSimMobile(String simMobile)
    {
        this.simMobile = simMobile;
    }
    
    public String getSimMobile()
    {
        return simMobile;
    }
    public int getGrade()
    {
    	return grade;
    }
    public void setGrade(int grade)
    {
    	this.grade = grade;
    }
    public void setHideAddress(boolean isHide)
    {
        isHideAddress = isHide;
    }
    
    public boolean getHideAddress()
    {
        return isHideAddress;
    }
	
}
