/*
 * Hands out one shared MD5Code, created on the first request and reused afterwards.
 */
package com.belvenor.lbs.message;

public class MD5Tool {
	private static MD5Code tool = null;
	private MD5Tool(){}
	public static MD5Code getInstance() {
		if(tool == null){
			tool = new MD5Code();
		}
		return tool;
	}
}
