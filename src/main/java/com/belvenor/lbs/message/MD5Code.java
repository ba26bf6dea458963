/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 uppercase hex characters.
 */
package com.belvenor.lbs.message;

import java.security.MessageDigest;

public class MD5Code {
	public MD5Code() {
	}

	/**
	 * 返回 UTF-8 字节的 MD5，大写十六进制
	 */
	public String getMD5ofStr(String in) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns a signed byte such as -1 into 255, which prints as FF.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
