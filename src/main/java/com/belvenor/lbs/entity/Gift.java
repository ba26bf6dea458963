/*
 * Holds one gift record: its id, the sender's id and nick, a daoju id, the creation time, a logo
 * and a name, each with a getter and setter. The string constants give key names for every field
 * except the gift id.
 */
package com.belvenor.lbs.entity;

public class Gift {
	private static final long serialVersionUID = 10L;
	public static final String GIFT_SENDER_ID = "senderId";
	public static final String GIFT_SENDER_NICK = "senderNick";
	public static final String GIFT_DAOJU_ID = "daojuId";
	public static final String GIFT_CREATE_TIME = "createTime";
	public static final String GIFT_LOGO = "giftLogo";
	public static final String GIFT_NAME = "giftName";
	
	/**
	 * Ids start at -1 and text fields at empty strings until they are set.
	 */
	private int giftId = -1;
	private int giftSenderId = -1;
	private String giftSenderNick = "";
	private int giftDaojuId = -1;
	private String giftCreateTime = "";
	private String giftLogo = "";
	private String giftName = "";
	
	public void setGiftId(int giftId) {
		this.giftId = giftId;
	}
	public int getGiftId()
	{
		return this.giftId;
	}
	public void setSenderId(int senderId)
	{
		this.giftSenderId = senderId;
	}
	public int getSenderId()
	{
		return this.giftSenderId;
	}
	public void setSenderNick(String senderNick)
	{
		this.giftSenderNick = senderNick;
	}
	public String getSenderNick()
	{
		return this.giftSenderNick;
	}
	/**
	 * These accessors read and write giftDaojuId, the field whose key is GIFT_DAOJU_ID.
	 */
	public void setDaojuId(int daojuId)
	{
		this.giftDaojuId = daojuId;
	}
	public int getDaojuId()
	{
		return this.giftDaojuId;
	}
	public void setCreateTime(String createTime)
	{
		this.giftCreateTime = createTime;
	}
	public String getCreateTime()
	{
		return this.giftCreateTime;
	}
	public void setGiftLogo(String logo)
	{
		this.giftLogo = logo;
	}
	public String getGiftLogo()
	{
		return this.giftLogo;
	}
	public void setGiftName(String name)
	{
		this.giftName = name;
	}
	public String getGiftName()
	{
		return this.giftName;
	}
}
