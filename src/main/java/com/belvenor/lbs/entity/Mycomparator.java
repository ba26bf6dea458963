/*
 * Orders User objects by descending user id; any argument that is not a User throws
 * ClassCastException.
 */
package com.belvenor.lbs.entity;

import java.util.Comparator;

public class Mycomparator implements Comparator
{
	@Override
	public int compare(Object object1, Object object2)// 实现接口中的方法
	{
		User p1 = (User) object1; // 强制转换
		User p2 = (User) object2;
		// Example: ids 3 and 5 give 1, so the user with id 5 sorts first.
		return p1.getUserId() < p2.getUserId() ? 1 : (p1.getUserId() > p2.getUserId() ? -1 : 0);
	}
}
