/*
 * Mutable record for one device bound to an account, mirroring a pcs_list row: its 29 fields and
 * the long constructor follow the table's column order. Beyond getters and setters it defines
 * value identity: two instances are equal when both hardwareId and account match, and hashCode is
 * built from the same two fields, so it can serve as a HashMap or HashSet key.
 */
package com.wellelia.cloud.cache.db;

/**
 * 资料库所有实体设备信息
 *
 */
public class PcsInfo {
	/**
	 * Has a setter but no getter here; it is read only by equals and hashCode, and maps to
	 * pcs_account.
	 */
	private String account;
	private String session;//Pcs会话
	/**
	 * Maps to pcs_id, which together with pcs_account forms the table's unique key, whereas equals
	 * below compares hardwareId instead of this id.
	 */
	private String id;//PCS身份号
	private String hardwareId;//硬件ID
	private String alias;//Pcs别名
	private String domain;//Pcs访问域名
	private String deviceOwner;//真实拥有者
	private String deviceGrantee;//设备使用人
	private String ip;
	private String port;
	private String inip;
	private String loip;
	private String loport;
	private String sysinfo;
	private String processor;
	private String devType;//设备类型
	/**
	 * Held as text rather than a boolean, as are userIsAdmin and userIsForbidden; whatever text is
	 * stored is passed through unchanged.
	 */
	private String isForbidden;//是否禁止
	private String mac;
	private String hardwareVersion;//硬件和控制中心的版本号
	private String ocloudVersion;
	private String pubkey;//非对称加密公钥
	private String prikey;//非对称加密私钥
	private String keyVersion;
	private String regTime;//注册时间
	private String upTime;//更新时间
	private String userDeviceName;//绑定者名称和权限信息
	private String userName;
	private String userIsAdmin;
	private String userIsForbidden;
	
	/**
	 * Leaves every field null; equals and hashCode throw on such an object until hardwareId and
	 * account are set.
	 */
	public PcsInfo() {
	}
	
	/**
	 * Values are stored as given without checks; arguments line up by position with the pcs_list
	 * columns from pcs_account to pcs_user_is_forbidden, so swapping two adjacent String arguments
	 * still compiles but misplaces data.
	 */
	public PcsInfo(String account, String session, String id, String hardwareId,
			String alias, String domain, String deviceOwner,String deviceGrantee, String ip, String port,
			String inip, String loip, String loport, String sysinfo,
			String processor, String devType, String isForbidden, String mac,String hardwareVersion,String ocloudVersion,
			String pubkey, String prikey,String keyVersion, String regTime, String upTime,String userDeviceName,
			String userName,String userIsAdmin,String userIsForbidden) {
		this.account = account;
		this.session = session;
		this.id = id;
		this.hardwareId = hardwareId;
		this.alias = alias;
		this.domain = domain;
		this.deviceOwner = deviceOwner;
		this.deviceGrantee = deviceGrantee;
		this.ip = ip;
		this.port = port;
		this.inip = inip;
		this.loip = loip;
		this.loport = loport;
		this.sysinfo = sysinfo;
		this.processor = processor;
		this.devType = devType;
		this.isForbidden = isForbidden;
		this.mac = mac;
		this.hardwareVersion = hardwareVersion;
		this.ocloudVersion = ocloudVersion;
		this.pubkey = pubkey;
		this.prikey = prikey;
		this.keyVersion = keyVersion;
		this.regTime = regTime;
		this.upTime = upTime;
		this.userDeviceName = userDeviceName;
		this.userName = userName;
		this.userIsAdmin = userIsAdmin;
		this.userIsForbidden = userIsForbidden;
	}
	
	public String getSession() {
		return session;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	
	public String getId() {
		return id;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getDomain() {
		return domain;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDeviceOwner() {
		return deviceOwner;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getDeviceGrantee() {
		return deviceGrantee;
	}

	public void setDeviceOwner(String deviceOwner) {
		this.deviceOwner = deviceOwner;
	}
	public void setDeviceGrantee(String deviceGrantee) {
		this.deviceGrantee = deviceGrantee;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getInip() {
		return inip;
	}

	public void setInip(String inip) {
		this.inip = inip;
	}

	public String getLoip() {
		return loip;
	}

	public void setLoip(String loip) {
		this.loip = loip;
	}

	public String getLoport() {
		return loport;
	}

	public void setLoport(String loport) {
		this.loport = loport;
	}

	public String getSysinfo() {
		return sysinfo;
	}

	public void setSysinfo(String sysinfo) {
		this.sysinfo = sysinfo;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	//是否禁止访问
	public String getIsForbidden() {	
		return isForbidden;
	}

	public void setIsForbidden(String isForbidden) {
		this.isForbidden = isForbidden;
	}

	public String getMac() {
		return mac;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
	
	public String getOcloudVersion() {
		return ocloudVersion;
	}

	public void setOcloudVersion(String ocloudVersion) {
		this.ocloudVersion = ocloudVersion;
	}

	public String getPubkey() {
		return pubkey;
	}

	public void setPubkey(String pubkey) {
		this.pubkey = pubkey;
	}

	public String getPrikey() {
		return prikey;
	}
	
	public void setPrikey(String prikey) {
		this.prikey = prikey;
	}
	
	public String getKeyVersion() {
		return keyVersion;
	}

	public void setKeyVersion(String keyVersion) {
		this.keyVersion = keyVersion;
	}

	public String getRegTime() {
		return regTime;
	}

	public void setRegTime(String regTime) {
		this.regTime = regTime;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
	
	public String getUserDeviceName() {
		return userDeviceName;
	}

	public void setUserDeviceName(String userDeviceName) {
		this.userDeviceName = userDeviceName;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserIsAdmin() {
		return userIsAdmin;
	}

	public void setUserIsAdmin(String userIsAdmin) {
		this.userIsAdmin = userIsAdmin;
	}
	
	public String getUserIsForbidden() {
		return userIsForbidden;
	}

	public void setUserIsForbidden(String userIsForbidden) {
		this.userIsForbidden = userIsForbidden;
	}

	@Override
	public boolean equals(Object o) {
		// The same-reference case returns true before any field is read, so even an object with
		// null fields equals itself.
		if (this == o) {
			return true;
		}
		
		// instanceof also rejects null, so equals(null) returns false without reaching the field
		// checks.
		if (! (o instanceof PcsInfo)) {
			return false;
		}
		
		PcsInfo pcs = (PcsInfo) o;
		// Precondition: hardwareId and account must be non-null on this object, or a
		// NullPointerException is thrown; a null on the other object just makes the result false.
		if (!hardwareId.equals(pcs.hardwareId)) {
			return false;
		}
		
		if (!account.equals(pcs.account)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines only the two fields equals compares, so equal objects get equal hashes; e.g.
		// hardwareId "a" (hash 97) and account "b" (hash 98) give 31*97+98 = 3105. Overflow wraps
		// in int arithmetic, and a null field throws just as in equals.
		return 31 * hardwareId.hashCode() + account.hashCode();
	}
	
	
}
