/*
 * Mutable holder for one user account's profile and session strings, with no validation or
 * behaviour beyond plain get and set. Its eleven fields line up one-to-one, in the same order,
 * with the data columns of the ccs_user table that DatabaseHelper creates.
 */
package com.wellelia.cloud.cache.db;

public class CcsUser {
	/**
	 * Maps to ccs_account, the table's unique key: saving another row with the same account
	 * replaces the old one.
	 */
	private String account;//账号
	private String pwd;//密码
	private String avatar;
	private String session;
	private String defaultPcsId;
	private String uid;//用户ID
	private String nickName;//昵称
	/**
	 * Kept as text, like every other field here, including regTime and sex; no parsing or format
	 * check happens in this class.
	 */
	private String regTime;
	private String sex;
	private String hxUserName;
	private String hxUserSession;
	
	public CcsUser() {
	}
	
	/**
	 * Arguments are stored as given, nulls included; their order follows the ccs_user column
	 * order.
	 */
	public CcsUser(String account, String pwd, String avatar, 
			String session, String defaultPcsId,
			String uid, String nickName, String regTime, String sex,
			String hxUserName, String hxUserSession) {
		this.account = account;
		this.pwd = pwd;
		this.avatar = avatar;
		this.session = session;
		this.defaultPcsId = defaultPcsId;
		this.uid = uid;
		this.nickName = nickName;
		this.regTime = regTime;
		this.sex = sex;
		this.hxUserName = hxUserName;
		this.hxUserSession = hxUserSession;
	}
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getSession() {
		return session;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getDefaultPcsId() {
		return defaultPcsId;
	}
	public void setSession(String session) {
		this.session = session;
	}
	public String getUid() {
		return uid;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getNickName() {
		return nickName;
	}
	public void setDefaultPcsId(String defaultPcsId) {
		this.defaultPcsId = defaultPcsId;
	}
	public String getRegTime() {
		return regTime;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getSex() {
		return sex;
	}
	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}

	public String getHxUserName() {
		return hxUserName;
	}

	public void setHxUserName(String hxUserName) {
		this.hxUserName = hxUserName;
	}

	public String getHxUserSession() {
		return hxUserSession;
	}

	public void setHxUserSession(String hxUserSession) {
		this.hxUserSession = hxUserSession;
	}
}
