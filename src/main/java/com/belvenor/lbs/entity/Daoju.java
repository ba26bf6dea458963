/*
 * Holds one daoju item, with its id, logo, name, price, type, detail and an extra integer, each
 * with a getter and setter. The string constants name a key for each of these fields, plus
 * DAOJU_FLAG. The int constants are type codes and fixed item ids that callers can compare with
 * getDaojuType and getDaojuId.
 */
package com.belvenor.lbs.entity;

public class Daoju {
	private static final long serialVersionUID = 10L;
	public static final String DAOJU_LOGO = "logo";
	public static final String DAOJU_NAME = "name";
	public static final String DAOJU_PRICE = "price";
	public static final String DAOJU_TYPE = "type";
	public static final String DAOJU_ID = "id";
	public static final String DAOJU_DETAIL = "detail";
	public static final String DAOJU_EXTRASINT = "extrasInt";
	public static final String DAOJU_FLAG = "isDaoju";

	/**
	 * Type codes; no code 2 is defined here.
	 */
	public static final int DAOJUTYPE_SYSTEM_TOOL = 0;
	public static final int DAOJUTYPE_FLOWERS = 1;
	public static final int DAOJUTYPE_APPLE_DRESS = 3;

	/**
	 * Fixed item ids: 8 is not defined, and the flower ids jump from 15 to 31 and then run from 39
	 * to 44.
	 */
	public static final int DAOJU_ID_CHANGE_NICK = 1;
	public static final int DAOJU_ID_CHANGE_MOBILE = 2;
	public static final int DAOJU_ID_CHANGE_SEX = 3;
	public static final int DAOJU_ID_SEND_MONEY = 4;
	public static final int DAOJU_ID_NO_AD = 5;
	public static final int DAOJU_ID_BIG_PHOTO = 6;
	public static final int DAOJU_ID_BIGBIG_PHOTO = 7;
	public static final int DAOJU_ID_DIVORCE = 9;
	public static final int DAOJU_ID_VISITANT = 10;
	public static final int DAOJU_ID_FLOWER_11 = 11;
	public static final int DAOJU_ID_FLOWER_12 = 12;
	public static final int DAOJU_ID_FLOWER_13 = 13;
	public static final int DAOJU_ID_FLOWER_14 = 14;
	public static final int DAOJU_ID_FLOWER_15 = 15;
	public static final int DAOJU_ID_FLOWER_31 = 31;
	public static final int DAOJU_ID_FLOWER_39 = 39;
	public static final int DAOJU_ID_FLOWER_40 = 40;
	public static final int DAOJU_ID_FLOWER_41 = 41;
	public static final int DAOJU_ID_FLOWER_42 = 42;
	public static final int DAOJU_ID_FLOWER_43 = 43;
	public static final int DAOJU_ID_FLOWER_44 = 44;
	

	/**
	 * The id starts at -1, text at empty strings and numbers at 0; daojuType has no initializer,
	 * so it also starts at 0, the same value as DAOJUTYPE_SYSTEM_TOOL.
	 */
	private int daojuId = -1;
	private String daojuLogo = "";
	private String daojuName = "";
	private int daojuPrice = 0;
	private int daojuType;
	private String daojuDetail = "";
	private int extrasInt = 0;

	public void setDaojuId(int daojuId) {
		this.daojuId = daojuId;
	}

	public int getDaojuId() {
		return this.daojuId;
	}

	public void setDaojuType(int type) {
		this.daojuType = type;
	}

	public int getDaojuType() {
		return this.daojuType;
	}

	public void setDaojuLogo(String daojuLogo) {
		this.daojuLogo = daojuLogo;
	}

	public String getDaojuLogo() {
		return this.daojuLogo;
	}

	public void setDaojuName(String daojuName) {
		this.daojuName = daojuName;
	}

	public String getDaojuName() {
		return this.daojuName;
	}

	/**
	 * The price accessors are spelled with a lowercase d (setdaojuPrice and getdaojuPrice), unlike
	 * the other accessors, so callers must use those exact names.
	 */
	public void setdaojuPrice(int price) {
		this.daojuPrice = price;
	}

	public int getdaojuPrice() {
		return this.daojuPrice;
	}

	public void setDaojuDetail(String daojuDetail) {
		this.daojuDetail = daojuDetail;
	}

	public String getDaojuDetail() {
		return this.daojuDetail;
	}

	public void setExtrasInt(int extras) {
		this.extrasInt = extras;
	}

	public int getExtrasInt() {
		return this.extrasInt;
	}
}
