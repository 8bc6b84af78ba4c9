/*
 * Account bean, filled through setters, that MainerApplication keeps as the single current user
 * under CACHE_NAME_USER. It holds identity and login fields, profile text, qq, wx and wb accounts
 * with open ids and nicknames, invite and share links, and a position. Some fields have setters
 * but no getters here.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.smartcache.Cachable;

/**
 * 当前帐户 (普通, 第三方或匿名登录, 见 loginType). 以 userId 为缓存标识.
 */
public class User implements Cachable {
	/**
	 * Source of getIdentity, so two User objects with the same userId are one cache entry.
	 */
	private long userId;
	private String userName;
	private String userPass;
	/**
	 * Compared by MainerApplication.isCommonLogin, isThirdLogin and isAnonyLogin with
	 * USER_LOGIN_TYPE_COMMON, THIRD and ANONY. Any other value makes all three false.
	 */
	private int loginType;
	private String userType;
	private String roleName;
	private String pyshortName;
	private String realName;
	private String nickName;
	private String mobilePhone;
	private String headFile;
	private String gender;
	private int creditCnt;
	private boolean needChgpass;
	private String qrCode;
	private String qq;
	private String wx;
	private String wb;
	/**
	 * The open id and nickname come as a pair for each of qq, wx and wb. Each setter touches one
	 * field, so updating a linked account means calling both setters.
	 */
	private String qqOpenId;
	private String qqNickName;
	private String wxOpenId;
	private String wxNickName;
	private String wbOpenId;
	private String wbNickName;
	private boolean pub;
	private String email;
	private String introduce;
	private String schoolName;
	private String inviteCodeUrl;
	private String appShareUrl;
	private String myInviteCode;
	/**
	 * The id and display name are set separately, so change them together to keep them consistent.
	 */
	private int positionId;
	private String positionName;

	/**
	 * Starts with userId 0, loginType 0, every boolean false and every String null; callers fill
	 * it through the setters.
	 */
	public User() {
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setPyshortName(String pyshortName) {
		this.pyshortName = pyshortName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getHeadFile() {
		return headFile;
	}

	public void setHeadFile(String headFile) {
		this.headFile = headFile;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setCreditCnt(int creditCnt) {
		this.creditCnt = creditCnt;
	}

	public void setNeedChgpass(boolean needChgpass) {
		this.needChgpass = needChgpass;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWx() {
		return wx;
	}

	public void setWx(String wx) {
		this.wx = wx;
	}

	public void setWb(String wb) {
		this.wb = wb;
	}

	public String getQqOpenId() {
		return qqOpenId;
	}

	public void setQqOpenId(String qqOpenId) {
		this.qqOpenId = qqOpenId;
	}

	public String getQqNickName() {
		return qqNickName;
	}

	public void setQqNickName(String qqNickName) {
		this.qqNickName = qqNickName;
	}

	public String getWxOpenId() {
		return wxOpenId;
	}

	public void setWxOpenId(String wxOpenId) {
		this.wxOpenId = wxOpenId;
	}

	public String getWxNickName() {
		return wxNickName;
	}

	public void setWxNickName(String wxNickName) {
		this.wxNickName = wxNickName;
	}

	public String getWbOpenId() {
		return wbOpenId;
	}

	public void setWbOpenId(String wbOpenId) {
		this.wbOpenId = wbOpenId;
	}

	public String getWbNickName() {
		return wbNickName;
	}

	public void setWbNickName(String wbNickName) {
		this.wbNickName = wbNickName;
	}

	public boolean isPub() {
		return pub;
	}

	public void setPub(boolean pub) {
		this.pub = pub;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public void setInviteCodeUrl(String inviteCodeUrl) {
		this.inviteCodeUrl = inviteCodeUrl;
	}

	public void setAppShareUrl(String appShareUrl) {
		this.appShareUrl = appShareUrl;
	}

	public void setMyInviteCode(String myInviteCode) {
		this.myInviteCode = myInviteCode;
	}

	public int getPositionId() {
		return positionId;
	}

	public void setPositionId(int positionId) {
		this.positionId = positionId;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	@Override
	public String getIdentity() {
		// String.valueOf on the long id: 42 gives "42". A user whose id was never set yields "0",
		// shared by every such bean.
		return String.valueOf(userId);
	}
}
