package com.belvenor.lbs.entity;

/**
 * 游戏列表中的一个游戏
 */
public class Game {
	private int gameId = -1;
	private String gameLogo = "";

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}
	public int getGameId() {
		return this.gameId;
	}
	public void setGameLogo(String gameLogo) {
		this.gameLogo = gameLogo;
	}
	public String getGameLogo() {
		return this.gameLogo;
	}
}
