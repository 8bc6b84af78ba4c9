/*
 * Data model for one saved item with its title, links, counters, pictures, author details and
 * pricing fields, carried through getters and setters. Identity is defined only by id: equals and
 * hashCode ignore every other field, so two instances with the same id count as the same item in
 * collections. The all-field constructor fills everything at once, while the no-argument one
 * leaves defaults for the setters to fill.
 */
package cn.selrilia.android.reslib.persist;

import java.util.ArrayList;
import java.util.List;

public class Favorite {

	private long id;
	private String topLevel;
	private String otherLevel;
	private String imgUrl;
	private String title;
	private long time;
	private int readedNum;
	private int favoriteNum;
	/**
	 * Read through isFavorite and written through setFavorite; it is separate from favoriteNum,
	 * which is not adjusted when this flag changes.
	 */
	private boolean isFavorite;
	private String webUrl;
	private String formate;
	private int favoriteId;
	private int flowerId;
	private String content;
	private String shareUrl;
	/**
	 * Starts as an empty list, so the no-argument constructor leaves pics non-null; the full
	 * constructor replaces it with whatever list is passed, including null.
	 */
	private List<Resource.PicItem> pics = new ArrayList<Resource.PicItem>();
	private int showstyle;
	private int doctype;
	private String type;
	private String redirect;
	private long authoruserid;
	private String authorname;
	private String authordescription;
	private String authoriconfile;
	private boolean issubscribed;
	private String authorschool;
	private int videocnt;
	/**
	 * Like isFavorite, this flag uses the accessor isDir() and the setter setDir.
	 */
	private boolean isDir;
	private int doccount;

	private int viplevel;
	/**
	 * Nothing here ties rmbprice or creditprice to chargeflag, so callers must read these pricing
	 * fields together.
	 */
	private int chargeflag;
	private int creditprice;
	private int rmbprice;
	private int mybuyid;
	private String goodsbrief;

	public Favorite() {

	}

	/**
	 * Parameters follow the field declaration order. id arrives as an int and is widened to the
	 * long field, so an id above Integer.MAX_VALUE cannot be passed here and needs setId.
	 */
	public Favorite(int id, String topLevel, String otherLevel, String imgUrl,
			String title, long time, int readedNum, int favoriteNum,
			boolean isFavorite, String webUrl, String formate, int favoriteId,
			int flowerId, String content, String shareUrl, List<Resource.PicItem> pics,
			int showstyle, int doctype, String type, String redirect,
			long authoruserid, String authorname, String authordescription,
			String authoriconfile, boolean issubscribed, String authorschool,
			int videocnt, boolean isDir, int doccount, int viplevel,
			int chargeflag, int creditprice, int rmbprice, int mybuyid,
			String goodsbrief) {
		super();
		this.id = id;
		this.topLevel = topLevel;
		this.otherLevel = otherLevel;
		this.imgUrl = imgUrl;
		this.title = title;
		this.time = time;
		this.readedNum = readedNum;
		this.favoriteNum = favoriteNum;
		this.isFavorite = isFavorite;
		this.webUrl = webUrl;
		this.formate = formate;
		this.favoriteId = favoriteId;
		this.flowerId = flowerId;
		this.content = content;
		this.shareUrl = shareUrl;
		// Keeps the caller's list reference without copying it, so later changes to that list show
		// up in this Favorite.
		this.pics = pics;
		this.showstyle = showstyle;
		this.doctype = doctype;
		this.type = type;
		this.redirect = redirect;
		this.authoruserid = authoruserid;
		this.authorname = authorname;
		this.authordescription = authordescription;
		this.authoriconfile = authoriconfile;
		this.issubscribed = issubscribed;
		this.authorschool = authorschool;
		this.videocnt = videocnt;
		this.isDir = isDir;
		this.doccount = doccount;
		this.viplevel = viplevel;
		this.chargeflag = chargeflag;
		this.creditprice = creditprice;
		this.rmbprice = rmbprice;
		this.mybuyid = mybuyid;
		this.goodsbrief = goodsbrief;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTopLevel() {
		return topLevel;
	}

	public void setTopLevel(String topLevel) {
		this.topLevel = topLevel;
	}

	public String getOtherLevel() {
		return otherLevel;
	}

	public void setOtherLevel(String otherLevel) {
		this.otherLevel = otherLevel;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getReadedNum() {
		return readedNum;
	}

	public void setReadedNum(int readedNum) {
		this.readedNum = readedNum;
	}

	public int getFavoriteNum() {
		return favoriteNum;
	}

	public void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getFormate() {
		return formate;
	}

	public void setFormate(String formate) {
		this.formate = formate;
	}

	public int getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(int favoriteId) {
		this.favoriteId = favoriteId;
	}

	public int getFlowerId() {
		return flowerId;
	}

	public void setFlowerId(int flowerId) {
		this.flowerId = flowerId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public List<Resource.PicItem> getPics() {
		return pics;
	}

	/**
	 * Same reference semantics as the constructor: the stored list is the very one passed in.
	 */
	public void setPics(List<Resource.PicItem> pics) {
		this.pics = pics;
	}

	public int getShowstyle() {
		return showstyle;
	}

	public void setShowstyle(int showstyle) {
		this.showstyle = showstyle;
	}

	public int getDoctype() {
		return doctype;
	}

	public void setDoctype(int doctype) {
		this.doctype = doctype;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public long getAuthoruserid() {
		return authoruserid;
	}

	/**
	 * Takes an int although the field is long, so the value is widened; an author id outside int
	 * range can only arrive through the constructor.
	 */
	public void setAuthoruserid(int authoruserid) {
		this.authoruserid = authoruserid;
	}

	public String getAuthorname() {
		return authorname;
	}

	public void setAuthorname(String authorname) {
		this.authorname = authorname;
	}

	public String getAuthordescription() {
		return authordescription;
	}

	public void setAuthordescription(String authordescription) {
		this.authordescription = authordescription;
	}

	public String getAuthoriconfile() {
		return authoriconfile;
	}

	public void setAuthoriconfile(String authoriconfile) {
		this.authoriconfile = authoriconfile;
	}

	public boolean isIssubscribed() {
		return issubscribed;
	}

	public void setIssubscribed(boolean issubscribed) {
		this.issubscribed = issubscribed;
	}

	public String getAuthorschool() {
		return authorschool;
	}

	public void setAuthorschool(String authorschool) {
		this.authorschool = authorschool;
	}

	public int getVideocnt() {
		return videocnt;
	}

	public void setVideocnt(int videocnt) {
		this.videocnt = videocnt;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public int getDoccount() {
		return doccount;
	}

	public void setDoccount(int doccount) {
		this.doccount = doccount;
	}

	public int getViplevel() {
		return viplevel;
	}

	public void setViplevel(int viplevel) {
		this.viplevel = viplevel;
	}

	public int getChargeflag() {
		return chargeflag;
	}

	public void setChargeflag(int chargeflag) {
		this.chargeflag = chargeflag;
	}

	public int getCreditprice() {
		return creditprice;
	}

	public void setCreditprice(int creditprice) {
		this.creditprice = creditprice;
	}

	public int getRmbprice() {
		return rmbprice;
	}

	public void setRmbprice(int rmbprice) {
		this.rmbprice = rmbprice;
	}

	public int getMybuyid() {
		return mybuyid;
	}

	public void setMybuyid(int mybuyid) {
		this.mybuyid = mybuyid;
	}

	public String getGoodsbrief() {
		return goodsbrief;
	}

	public void setGoodsbrief(String goodsbrief) {
		this.goodsbrief = goodsbrief;
	}

	/**
	 * Casts id to int, which keeps only its low 32 bits, so id 1 and id 4294967297 both hash to 1.
	 * Equal ids always give equal hashes, so the contract with equals holds; collisions between
	 * distinct ids only cost lookup speed.
	 */
	@Override
	public int hashCode() {
		return (int) id;
	}

	/**
	 * Compares only id, so a Favorite with id 5 and title A equals one with id 5 and title B.
	 * Because id has a setter, changing it while the object sits in a HashSet or serves as a
	 * HashMap key leaves it in the wrong bucket.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Favorite) {
			Favorite res = (Favorite) o;
			return (this.id == res.id);
		}
		return false;
	}
}
