/*
 * Mutable record of one picture with id, URL, ratio and count; equality depends on the picture id
 * alone.
 */
package com.belvenor.lbs.entity;

public class Pics
{
    public static final String PIC_ID = "id";
	public static final String URL = "url";
	public static final String RATIO = "ratio";
	public static final String NUM = "num";
	
	private static final long serialVersionUID = 10L;
	
	private int userId = -1;
	private int picId = -1;
	private String url = "";
	/**
	 * Ratio defaults to 1 rather than 0.
	 */
	private double ratio = 1;
	private int num = 0;
	
	public void setPicId(int id)
	{
		this.picId = id;
	}
	public int getPicId()
	{
		return picId;
	}
	public void setUrl(String u)
	{
		url = u;
	}

	public String getUrl()
	{
		return url;
	}
	public void setRatio(double r)
	{
		ratio = r;
	}
	public double getRatio()
	{
		return ratio;
	}
	
	public void setNum(int n)
	{
		num = n;
	}
	public int getNum()
	{
		return num;
	}
	
	
	/**
	 * Casts without a check, so a null or non-Pics argument throws; two objects with the same
	 * picture id are equal.
	 */
	public boolean equals(Object o)  
    {	
		Pics g=(Pics)o;
        return (picId == g.getPicId());
    }
}
