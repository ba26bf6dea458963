/*
 * Holds one comment: its author (user id, nick, logo), text, creation time, parent id, like and
 * hate counts and a grade, each with a getter and setter. The string constants give a key name for
 * every field except grade. Equality and the hash code both rest on the comment id alone.
 */
package com.belvenor.lbs.entity;

public class Comment {
	private static final long serialVersionUID = 10L;
	public static final String USER_ID = "userId";
	public static final String COMMENT_ID = "id";
	public static final String NICK = "nick";
	public static final String LOGO = "logo";
	public static final String BODY = "body";
	public static final String CREATE_TIME = "createTime";
	public static final String PARENT_ID = "parent";
	public static final String LIKENUM = "likeNum";
	public static final String HATENUM = "hateNum";
	
	/**
	 * Ids and counts start at -1 and text fields at empty strings until set, while commentId
	 * starts at 0 and grade at 1.
	 */
	private int userId = -1;
	private int commentId;
	private String nick = "";
	private String logo = "";
	private String body = "";
	private String createTime = "";
	private int parentId = -1;
	private int likeNum = -1;
	private int hateNum = -1;
	private int grade = 1;
	
	public void setUserId(int userId)
	{
		this.userId = userId;
	}
	
	public int getUserId()
	{
		return this.userId;
	}
	public void setCommentId(int commentId)
	{
		this.commentId = commentId;
	}
	
	public int getCommentId()
	{
		return this.commentId;
	}

	public void setNick(String nick)
	{
		this.nick = nick;
	}
	
	public String getNick()
	{
		return this.nick;
	}
	
	public void setLogo(String logo)
	{
		this.logo = logo;
	}
	
	public String getLogo()
	{
		return this.logo;
	}
	
	public void setBody(String body)
	{
		this.body = body;
	}
	
	public String getBody()
	{
		return this.body;
	}
	
	public void setCreateTime(String createTime)
	{
		this.createTime = createTime;
	}
	
	public String getCreateTime()
	{
		return this.createTime;
	}
	
	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}
	
	public int getParentId()
	{
		return this.parentId;
	}
	
	public void setLikeNum(int likeNum)
	{
		this.likeNum = likeNum;
	}
	
	public int getLikeNum()
	{
		return this.likeNum;
	}
	
	public void setHateNum(int hateNum)
	{
		this.hateNum = hateNum;
	}
	
	public int getHateNum()
	{
		return this.hateNum;
	}
	
	/**
	 * Two comments with the same id are equal whatever their other fields hold, so a set or map
	 * keeps only one of them.
	 */
	@Override
	public boolean equals(Object o)
	{
		Comment comment = (Comment) o;
		if (commentId == comment.getCommentId())
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	/**
	 * The hash is the id itself, which agrees with equals: equal comments always hash alike.
	 */
	@Override
	public int hashCode()
	{
		return commentId;
	}
	
	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}
}
