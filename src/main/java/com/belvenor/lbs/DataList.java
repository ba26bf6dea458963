package com.belvenor.lbs;

import java.util.ArrayList;

import com.belvenor.lbs.entity.User;

/** Lists shared between screens: the users I follow (filled by ACConcern). */
public class DataList {

	public static ArrayList<User> mMyConcernUsers = new ArrayList<User>();

	public static boolean inConcernList(int userId) {
		synchronized (mMyConcernUsers) {
			for (User u : mMyConcernUsers) {
				if (u.getUserId() == userId) {
					return true;
				}
			}
		}
		return false;
	}
}
