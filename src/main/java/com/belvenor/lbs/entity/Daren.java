/*
 * Plain holder for one leaderboard entry, where type decides what num counts. userId defaults to
 * -1, num and type to 0, and the strings to empty, so an unset field never reads as null.
 */
package com.belvenor.lbs.entity;

/**
 * 排行榜上的达人：type 1 为粉丝榜（num 是粉丝数），type 2 为财富榜（num 是金币）
 */
public class Daren {
	private int userId = -1;
	private int num = 0;
	private String nick = "";
	private String logo = "";
	private int type = 0;

	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getUserId() {
		return this.userId;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getNum() {
		return this.num;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getNick() {
		return this.nick;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getLogo() {
		return this.logo;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return this.type;
	}
}
