/*
 * Groups session data into nested sections: init status, DDNS address and ports, directory paths,
 * language with per-feature backup strings, and user details. Each section is a static nested
 * class with plain getters and setters. No accessor validates, copies or defaults anything, so
 * every object or string field is null and every number is 0 until its setter runs. Callers reach
 * nested values through chains such as getLanguageinfo().getMobileinfo(), and any link in the
 * chain may be null.
 */
package com.wellelia.cloud.domain;

public class ArsCloudSessionBean {

	/**
	 * Each section object is held by reference, so changes made through a returned section show up
	 * in this session.
	 */
	private InitinfoBean initinfo;
	private String user_session;
	/**
	 * Kept as a string; no parsing or format check happens here.
	 */
	private String inittime;
	private DDNSInfo ddnsinfo;
	private DirinfoBean dirinfo;
	private LanguageinfoBean languageinfo;
	private UserinfoBean userinfo;

	public InitinfoBean getInitinfo() {
		return initinfo;
	}

	public void setInitinfo(InitinfoBean initinfo) {
		this.initinfo = initinfo;
	}

	public String getUser_session() {
		return user_session;
	}

	public void setUser_session(String user_session) {
		this.user_session = user_session;
	}

	public String getInittime() {
		return inittime;
	}

	public void setInittime(String inittime) {
		this.inittime = inittime;
	}

	public DDNSInfo getDdnsinfo() {
		return ddnsinfo;
	}

	public void setDdnsinfo(DDNSInfo ddnsinfo) {
		this.ddnsinfo = ddnsinfo;
	}

	public DirinfoBean getDirinfo() {
		return dirinfo;
	}

	public void setDirinfo(DirinfoBean dirinfo) {
		this.dirinfo = dirinfo;
	}

	public LanguageinfoBean getLanguageinfo() {
		return languageinfo;
	}

	public void setLanguageinfo(LanguageinfoBean languageinfo) {
		this.languageinfo = languageinfo;
	}

	public UserinfoBean getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(UserinfoBean userinfo) {
		this.userinfo = userinfo;
	}

	/**
	 * code and progress are primitives, so an unset value reads as 0 and cannot be told apart from
	 * a real 0.
	 */
	public static class InitinfoBean {

		private int code;
		private double progress;
		private String mode;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public double getProgress() {
			return progress;
		}

		public void setProgress(double progress) {
			this.progress = progress;
		}

		public String getMode() {
			return mode;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}
	}

	/**
	 * Both port values are ints that read as 0 when unset; no range is enforced here.
	 */
	public static class DDNSInfo {

		private String ddns;
		private int port;
		private int upnport;

		public String getDdns() {
			return ddns;
		}

		public void setDdns(String ddns) {
			this.ddns = ddns;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getUpnport() {
			return upnport;
		}

		public void setUpnport(int upnport) {
			this.upnport = upnport;
		}
	}

	/**
	 * Both directory entries are plain strings with no path normalisation.
	 */
	public static class DirinfoBean {

		private String user_home;
		private String family_circle;

		public String getUser_home() {
			return user_home;
		}

		public void setUser_home(String user_home) {
			this.user_home = user_home;
		}

		public String getFamily_circle() {
			return family_circle;
		}

		public void setFamily_circle(String family_circle) {
			this.family_circle = family_circle;
		}
	}

	/**
	 * Holds a language string and a nested MobileinfoBean of four backup strings; the nested
	 * object is null until setMobileinfo runs.
	 */
	public static class LanguageinfoBean {

		private String lang;
		private MobileinfoBean mobileinfo;

		public String getLang() {
			return lang;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public MobileinfoBean getMobileinfo() {
			return mobileinfo;
		}

		public void setMobileinfo(MobileinfoBean mobileinfo) {
			this.mobileinfo = mobileinfo;
		}

		public static class MobileinfoBean {

			private String album_backup;
			private String music_backup;
			private String file_backup;
			private String mobile_backup;

			public String getAlbum_backup() {
				return album_backup;
			}

			public void setAlbum_backup(String album_backup) {
				this.album_backup = album_backup;
			}

			public String getMusic_backup() {
				return music_backup;
			}

			public void setMusic_backup(String music_backup) {
				this.music_backup = music_backup;
			}

			public String getFile_backup() {
				return file_backup;
			}

			public void setFile_backup(String file_backup) {
				this.file_backup = file_backup;
			}

			public String getMobile_backup() {
				return mobile_backup;
			}

			public void setMobile_backup(String mobile_backup) {
				this.mobile_backup = mobile_backup;
			}
		}
	}

	/**
	 * Every user field, including id and reg_time, is a string, so no numeric or date conversion
	 * happens in this class.
	 */
	public static class UserinfoBean {

		private String id;
		private String reg_time;
		private String caccount;
		private String nickname;
		private String username;
		private String sex;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getReg_time() {
			return reg_time;
		}

		public void setReg_time(String reg_time) {
			this.reg_time = reg_time;
		}

		public String getCaccount() {
			return caccount;
		}

		public void setCaccount(String caccount) {
			this.caccount = caccount;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getSex() {
			return sex;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}
	}
}
