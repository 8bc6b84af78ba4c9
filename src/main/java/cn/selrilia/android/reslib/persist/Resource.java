/*
 * Mutable record of one resource: counters, text and link fields, tag and category lists, author
 * details, picture items, posting and audit status, and price fields. Its identity is resid alone:
 * equals, hashCode and getIdentity all derive from it, so two objects with the same resid count as
 * the same resource whatever their other fields hold. The two constructors fill overlapping
 * subsets of the fields, the longer one by delegating to the shorter, and several fields are
 * reachable only through setters.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.smartcache.Cachable;

import java.util.List;

public class Resource implements Cachable {

  private int readcnt;
  private int favorcnt;
  /**
   * Sole key for equality, hashing and identity; a Resource from the no-argument constructor has
   * resid 0, so all such objects equal each other until setResid is called.
   */
  private int resid;
  private List<String> alltags;
  /**
   * Set by neither constructor, unlike authorschool, so it changes only through its setter.
   */
  private String schoolname;
  private int flowercnt;
  private int commentcnt;
  private int sharecnt;
  private String title;
  private long updatetime;
  private String weburl;
  private String brief;
  private List<String> allcats;
  private String iconfile;
  private String format;
  private String content;
  private int myfavorid;
  private int myflowerid;
  private String type;
  private String shareurl;
  private int doctype;
  private String redirect;
  private int showstyle;
  private long authoruserid;
  private String authorname;
  private String authordescription;
  private String authoriconfile;
  private boolean issubscribed;
  /**
   * This list and the two string lists are stored as the references passed in, so changes made
   * through those lists show up in this object.
   */
  private List<PicItem> pictures;
  private String authorschool;
  private int videocnt;
  private int srctype;

  /**
   * These five fields, along with viplevel and chargeflag, are filled only by the longer
   * constructor; the shorter one leaves them null, 0 or false.
   */
  private String resobjid;
  private int poststatus;
  private String poststatusmsg;
  private String postauditmsg;
  private int qualitystatus;

  private int chargeflag;

  /**
   * Set by no constructor; these start at 0, null or false and change only through setters, as
   * does ismine below.
   */
  private int creditprice;
  private int rmbprice;
  private int mybuyid;
  private String goodsbrief;
  private int viplevel;
  private boolean ismine;

  /**
   * Leaves every field at its Java default, resid 0 included.
   */
  public Resource() {
  }

  /**
   * Sets 31 fields in parameter order without checks. readcnt, favorcnt and resid are three
   * adjacent ints, so swapped arguments still compile and silently change the identity.
   */
  public Resource(int readcnt, int favorcnt, int resid, List<String> alltags, int flowercnt,
                  int commentcnt,
                  int sharecnt, String title, long updatetime, String weburl, String brief,
                  List<String> allcats, String iconfile, String format, String content,
                  int myfavorid,
                  int myflowerid, String type, String shareurl, int doctype, String redirect,
                  int showstyle, long authoruserid, String authorname, String authordescription,
                  String authoriconfile, boolean issubscribed, List<PicItem> pictures, String
                      authorschool, int videocnt, int srctype) {
    this.readcnt = readcnt;
    this.favorcnt = favorcnt;
    this.resid = resid;
    this.alltags = alltags;
    this.flowercnt = flowercnt;
    this.commentcnt = commentcnt;
    this.sharecnt = sharecnt;
    this.title = title;
    this.updatetime = updatetime;
    this.weburl = weburl;
    this.brief = brief;
    this.allcats = allcats;
    this.iconfile = iconfile;
    this.format = format;
    this.content = content;
    this.myfavorid = myfavorid;
    this.myflowerid = myflowerid;
    this.type = type;
    this.shareurl = shareurl;
    this.doctype = doctype;
    this.redirect = redirect;
    this.showstyle = showstyle;
    this.authoruserid = authoruserid;
    this.authorname = authorname;
    this.authordescription = authordescription;
    this.authoriconfile = authoriconfile;
    this.issubscribed = issubscribed;
    this.pictures = pictures;
    this.authorschool = authorschool;
    this.videocnt = videocnt;
    this.srctype = srctype;
  }


  /**
   * Takes the same 31 values plus seven more. The last two come as viplevel then chargeflag, the
   * reverse of their field order, and both are ints, so a swap compiles.
   */
  public Resource(int readcnt, int favorcnt, int resid, List<String> alltags, int flowercnt,
                  int commentcnt,
                  int sharecnt, String title, long updatetime, String weburl, String brief,
                  List<String> allcats, String iconfile, String format, String content,
                  int myfavorid,
                  int myflowerid, String type, String shareurl, int doctype, String redirect,
                  int showstyle, long authoruserid, String authorname, String authordescription,
                  String authoriconfile, boolean issubscribed, List<PicItem> pictures, String
                      authorschool, int videocnt, int srctype
      , String resobjid, int poststatus, String poststatusmsg, String postauditmsg, int
                      qualitystatus, int viplevel, int chargeflag) {
    // Delegation has to be the first statement, so the seven extra fields are assigned after the
    // shorter constructor has filled the rest.
    this(readcnt, favorcnt, resid, alltags, flowercnt, commentcnt, sharecnt, title, updatetime,
        weburl,
        brief, allcats, iconfile, format, content, myfavorid, myflowerid, type, shareurl,
        doctype, redirect,
        showstyle, authoruserid, authorname, authordescription, authoriconfile, issubscribed,
        pictures, authorschool, videocnt, srctype);
    this.resobjid = resobjid;
    this.poststatus = poststatus;
    this.poststatusmsg = poststatusmsg;
    this.postauditmsg = postauditmsg;
    this.qualitystatus = qualitystatus;
    this.viplevel = viplevel;
    this.chargeflag = chargeflag;
  }


  public int getResid() {
    return resid;
  }

  /**
   * Changing resid changes equals, hashCode and getIdentity at once; an object already held in a
   * hash-based set or map is then no longer found under its old hash.
   */
  public void setResid(int resid) {
    this.resid = resid;
  }

  public List<String> getAlltags() {
    return alltags;
  }

  public void setAlltags(List<String> alltags) {
    this.alltags = alltags;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public long getUpdatetime() {
    return updatetime;
  }

  public void setUpdatetime(long updatetime) {
    this.updatetime = updatetime;
  }

  public String getWeburl() {
    return weburl;
  }

  public void setWeburl(String weburl) {
    this.weburl = weburl;
  }

  public String getBrief() {
    return brief;
  }

  public void setBrief(String brief) {
    this.brief = brief;
  }

  public List<String> getAllcats() {
    return allcats;
  }

  public void setAllcats(List<String> allcats) {
    this.allcats = allcats;
  }

  public String getIconfile() {
    return iconfile;
  }

  public void setIconfile(String iconfile) {
    this.iconfile = iconfile;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public int getMyfavorid() {
    return myfavorid;
  }

  public void setMyfavorid(int myfavorid) {
    this.myfavorid = myfavorid;
  }

  public int getMyflowerid() {
    return myflowerid;
  }

  public void setMyflowerid(int myflowerid) {
    this.myflowerid = myflowerid;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getShareurl() {
    return shareurl;
  }

  public void setShareurl(String shareurl) {
    this.shareurl = shareurl;
  }

  public int getDoctype() {
    return doctype;
  }

  public void setDoctype(int doctype) {
    this.doctype = doctype;
  }

  public String getRedirect() {
    return redirect;
  }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  public int getShowstyle() {
    return showstyle;
  }

  public void setShowstyle(int showstyle) {
    this.showstyle = showstyle;
  }

  public long getAuthoruserid() {
    return authoruserid;
  }

  public void setAuthoruserid(long authoruserid) {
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

  public boolean issubscribed() {
    return issubscribed;
  }

  public void setIssubscribed(boolean issubscribed) {
    this.issubscribed = issubscribed;
  }

  public List<PicItem> getPictures() {
    return pictures;
  }

  public void setPictures(List<PicItem> pictures) {
    this.pictures = pictures;
  }

  public String getAuthorschool() {
    return authorschool;
  }

  public void setAuthorschool(String authorschool) {
    this.authorschool = authorschool;
  }

  public String getSchoolname() {
    return schoolname;
  }

  public void setSchoolname(String schoolname) {
    this.schoolname = schoolname;
  }

  public int getVideocnt() {
    return videocnt;
  }

  public void setVideocnt(int videocnt) {
    this.videocnt = videocnt;
  }

  public int getSrctype() {
    return srctype;
  }

  public void setSrctype(int srctype) {
    this.srctype = srctype;
  }

  public String getResobjid() {
    return resobjid;
  }

  public void setResobjid(String resobjid) {
    this.resobjid = resobjid;
  }

  public int getPoststatus() {
    return poststatus;
  }

  public void setPoststatus(int poststatus) {
    this.poststatus = poststatus;
  }

  public String getPoststatusmsg() {
    return poststatusmsg;
  }

  public void setPoststatusmsg(String poststatusmsg) {
    this.poststatusmsg = poststatusmsg;
  }

  public String getPostauditmsg() {
    return postauditmsg;
  }

  public void setPostauditmsg(String postauditmsg) {
    this.postauditmsg = postauditmsg;
  }


  public int getQualitystatus() {
    return qualitystatus;
  }

  public void setQualitystatus(int qualitystatus) {
    this.qualitystatus = qualitystatus;
  }

  /**
   * Picture entry for the pictures list: a file string and a brief text, with only the implicit
   * no-argument constructor, so both start null.
   */
  public static class PicItem {
    private String picfile;
    private String brief;

    public String getPicfile() {
      return picfile;
    }

    public void setPicfile(String picfile) {
      this.picfile = picfile;
    }

    public String getBrief() {
      return brief;
    }

    public void setBrief(String brief) {
      this.brief = brief;
    }
  }

  public int getReadcnt() {
    return readcnt;
  }

  public void setReadcnt(int readcnt) {
    this.readcnt = readcnt;
  }

  public int getFavorcnt() {
    return favorcnt;
  }

  public void setFavorcnt(int favorcnt) {
    this.favorcnt = favorcnt;
  }

  public int getFlowercnt() {
    return flowercnt;
  }

  public void setFlowercnt(int flowercnt) {
    this.flowercnt = flowercnt;
  }

  public int getCommentcnt() {
    return commentcnt;
  }

  public void setCommentcnt(int commentcnt) {
    this.commentcnt = commentcnt;
  }

  public int getSharecnt() {
    return sharecnt;
  }

  public void setSharecnt(int sharecnt) {
    this.sharecnt = sharecnt;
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

  public int getViplevel() {
    return viplevel;
  }

  public void setViplevel(int viplevel) {
    this.viplevel = viplevel;
  }

  public boolean ismine() {
    return ismine;
  }

  public void setIsmine(boolean ismine) {
    this.ismine = ismine;
  }

  /**
   * Returns resid as a decimal string, for example 42 gives "42", so this identity agrees with
   * equals and hashCode.
   */
  @Override
  public String getIdentity() {
    return String.valueOf(this.resid);
  }

  /**
   * Returns resid unchanged, negative values and 0 included; equal resids give equal hashes, as
   * equals requires.
   */
  @Override
  public int hashCode() {
    return this.resid;
  }

  /**
   * Compares only resid. instanceof accepts subclasses, so a subclass instance with the same resid
   * equals a Resource; null and other types give false.
   */
  @Override
  public boolean equals(Object o) {
    if (o != null && o instanceof Resource) {
      Resource res = (Resource) o;
      return this.resid == res.resid;
    }

    return false;
  }

}
