/*
 * Holder for one game's id and logo, defaulting to -1 and empty.
 */
package com.belvenor.lbs.entity;

/**
 * 游戏列表中的一个游戏
 */
public class Game {
	private int gameId = -1;
	private String gameLogo = "";

	public int getGameId() {
		return this.gameId;
	}
	public String getGameLogo() {
		return this.gameLogo;
	}
}
