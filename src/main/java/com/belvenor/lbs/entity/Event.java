/*
 * Data holder for one feed event: poster, text, picture, place and time. Strings default to empty
 * and numbers to zero, with hostId at -1, so an unfilled field reads as empty rather than null.
 */
package com.belvenor.lbs.entity;

/**
 * 动态列表中的一条事件
 */
public class Event {
	private int hostId = -1;
	private boolean hideAddress = false;
	private int grade = 0;
	private String nick = "";
	/**
	 * The getter for top is isTop, unlike the get-style getHideAddress.
	 */
	private boolean top = false;
	private long toId = 0;
	private String body = "";
	/**
	 * lat and lon default to 0, the same as a real point at 0,0, so a zero pair cannot tell an
	 * unset place from that spot.
	 */
	private double lat = 0;
	private double lon = 0;
	private String address = "";
	private int eventType = 0;
	private String logo = "";
	private String createTime = "";
	/**
	 * distance and createTime are kept as display strings, so this class does no arithmetic or
	 * parsing on them.
	 */
	private String distance = "";
	private String pic = "";

	public void setHostId(int hostId) {
		this.hostId = hostId;
	}
	public int getHostId() {
		return this.hostId;
	}
	public void setHideAddress(boolean hideAddress) {
		this.hideAddress = hideAddress;
	}
	public boolean getHideAddress() {
		return this.hideAddress;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public int getGrade() {
		return this.grade;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getNick() {
		return this.nick;
	}
	public void setTop(boolean top) {
		this.top = top;
	}
	public boolean isTop() {
		return this.top;
	}
	public void setToId(long toId) {
		this.toId = toId;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getBody() {
		return this.body;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLat() {
		return this.lat;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getLon() {
		return this.lon;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress() {
		return this.address;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getLogo() {
		return this.logo;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateTime() {
		return this.createTime;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getDistance() {
		return this.distance;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getPic() {
		return this.pic;
	}
}
