/*
 * Holds one friend profile: sex as a boolean, age, height, section, character and education as
 * text, and a state flag. The constructor sets sex to true and each text field to an empty string.
 */
package com.belvenor.lbs.entity;

public class Friend {
	public final static int STATE_NONE = 0;
	public final static int STATE_WRITED = 1;
	private boolean mSex;
	private String mAge, mHeight, mSection, mCharacter, mEducation;
	/**
	 * The constructor leaves this unset, so it starts at 0, which is STATE_NONE; STATE_WRITED is
	 * 1.
	 */
	private int mState;

	public Friend() {
		mSex = true;
		mAge = "";
		mHeight = "";
		mSection = "";
		mCharacter = "";
		mEducation = "";
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setSex(boolean sex) {
		mSex = sex;
	}

	public boolean getSex() {
		return mSex;
	}

	public void setAge(String age) {
		mAge = age;
	}

	public String getAge() {
		return mAge;
	}

	public void setHeight(String height) {
		mHeight = height;
	}

	public String getHeight() {
		return mHeight;
	}

	public void setSection(String section) {
		mSection = section;
	}

	public String getSection() {
		return mSection;
	}

	public void setCharacter(String character) {
		mCharacter = character;
	}

	public String getCharacter() {
		return mCharacter;
	}

	public void setEducation(String education) {
		mEducation = education;
	}

	public String getEducation() {
		return mEducation;
	}
}
