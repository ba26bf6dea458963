/*
 * Holder for the optional parts of a user profile. Text fields default to empty and numbers to
 * zero, and the setters store values without checks.
 */
package com.belvenor.lbs.entity;

/**
 * 用户资料的扩展部分；birthday 是秒数
 */
public class UserExtraInfo {
	private String mark = "";
	/**
	 * Converting to java.util.Date needs a factor of 1000: a birthday of 86400 seconds is new
	 * Date(86400000L). The default 0 is also the epoch itself.
	 */
	private double birthday = 0;
	private boolean birthdayType = false;
	/**
	 * All photo references share this one string; this class does no splitting.
	 */
	private String photos = "";
	private String nativePlace = "";
	private String address = "";
	private String profession = "";
	private String purpose = "";
	private String interest = "";
	private String honour = "";
	private String cover = "";
	private String character = "";
	/**
	 * 0 is the default; this class sets no unit.
	 */
	private int height = 0;
	private String education = "";
	/**
	 * The default here is 0, not the -1 that Daren and Event use for an unset id.
	 */
	private int loverId = 0;

	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getMark() {
		return this.mark;
	}
	public void setBirthday(double birthday) {
		this.birthday = birthday;
	}
	public double getBirthday() {
		return this.birthday;
	}
	public void setBirthdayType(boolean birthdayType) {
		this.birthdayType = birthdayType;
	}
	public void setPhotos(String photos) {
		this.photos = photos;
	}
	public String getPhotos() {
		return this.photos;
	}
	public void setNativePlace(String nativePlace) {
		this.nativePlace = nativePlace;
	}
	public String getNativePlace() {
		return this.nativePlace;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddress() {
		return this.address;
	}
	public void setProfession(String profession) {
		this.profession = profession;
	}
	public String getProfession() {
		return this.profession;
	}
	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}
	public String getPurpose() {
		return this.purpose;
	}
	public void setInterest(String interest) {
		this.interest = interest;
	}
	public String getInterest() {
		return this.interest;
	}
	public void setHonour(String honour) {
		this.honour = honour;
	}
	public String getHonour() {
		return this.honour;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getCover() {
		return this.cover;
	}
	public void setCharacter(String character) {
		this.character = character;
	}
	public String getCharacter() {
		return this.character;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getHeight() {
		return this.height;
	}
	public void setEducation(String education) {
		this.education = education;
	}
	public String getEducation() {
		return this.education;
	}
	public void setLoverId(int loverId) {
		this.loverId = loverId;
	}
	public int getLoverId() {
		return this.loverId;
	}
}
