/*
 * Mutable record of one group-chat message: sender fields, a message type and body, an optional
 * resource reference, a command code with its target, an extension string, a creation time, a send
 * status and a read flag. The int constants give status values 0 to 3 and type values 1 to 6, but
 * no setter checks that a value falls in those ranges. Identity rests on id alone: equals and
 * hashCode ignore every other field.
 */
package cn.selrilia.android.reslib.persist;

/**
 * @description 群聊消息
 */
public class ForumMsg {

  /**
   * Status codes for the status field. The no-argument constructor leaves status at 0, which
   * equals MSG_STATE_CREATE; setStatus accepts any int.
   */
  public static final int MSG_STATE_CREATE = 0;
  public static final int MSG_STATE_SENDING = 1;
  public static final int MSG_STATE_SUCCESS = 2;
  public static final int MSG_STATE_FAIL = 3;

  /**
   * Type codes for msgtype start at 1, so a message built with the no-argument constructor has
   * msgtype 0 and matches none of them.
   */
  public static final int MSG_TYPE_TXT = 1;
  public static final int MSG_TYPE_IMG = 2;
  public static final int MSG_TYPE_VOICE = 3;
  public static final int MSG_TYPE_VIDEO = 4;
  public static final int MSG_TYPE_MANANGER = 5;
  public static final int MSG_TYPE_RES = 6;


  private long id;
  private long forumid;
  private long snduserid;
  private String sndnickname;
  private String sndheadfile;
  private int msgtype;
  private String msgtxt;
  private int length;
  private String filename;
  private int restype;
  private long resid;

  /**
   * The three cmd fields are plain values; nothing here ties them to msgtype, so callers decide
   * when they carry meaning.
   */
  private int cmdcode;
  private int cmdtargettype;
  private long cmdtargetid;

  private String jsonext;
  private long createtime;
  private int status;
  private boolean isReaded;

  public ForumMsg() {
  }

  /**
   * Assigns all eighteen fields in parameter order with no checks, and strings may be null. Since
   * cmdcode and cmdtargettype are adjacent ints, swapping those two arguments still compiles.
   */
  public ForumMsg(long id, long forumid, long snduserid, String sndnickname, String sndheadfile,
                  int msgtype, String msgtxt, int length, String filename, int restype, long resid
      , int cmdcode, int cmdtargettype, long cmdtargetid, String jsonext, long createtime,
                  int status, boolean isReaded) {

    this.id = id;
    this.forumid = forumid;
    this.snduserid = snduserid;
    this.sndnickname = sndnickname;
    this.sndheadfile = sndheadfile;
    this.msgtype = msgtype;
    this.msgtxt = msgtxt;
    this.length = length;
    this.filename = filename;
    this.restype = restype;
    this.resid = resid;
    this.cmdcode = cmdcode;
    this.cmdtargettype = cmdtargettype;
    this.cmdtargetid = cmdtargetid;
    this.jsonext = jsonext;
    this.createtime = createtime;
    this.status = status;
    this.isReaded = isReaded;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getForumid() {
    return forumid;
  }

  public void setForumid(long forumid) {
    this.forumid = forumid;
  }

  public long getSnduserid() {
    return snduserid;
  }

  public void setSnduserid(long snduserid) {
    this.snduserid = snduserid;
  }

  public String getSndnickname() {
    return sndnickname;
  }

  public void setSndnickname(String sndnickname) {
    this.sndnickname = sndnickname;
  }

  public String getSndheadfile() {
    return sndheadfile;
  }

  public void setSndheadfile(String sndheadfile) {
    this.sndheadfile = sndheadfile;
  }

  public int getMsgtype() {
    return msgtype;
  }

  public void setMsgtype(int msgtype) {
    this.msgtype = msgtype;
  }

  public String getMsgtxt() {
    return msgtxt;
  }

  public void setMsgtxt(String msgtxt) {
    this.msgtxt = msgtxt;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public int getRestype() {
    return restype;
  }

  public void setRestype(int restype) {
    this.restype = restype;
  }

  public long getResid() {
    return resid;
  }

  public void setResid(long resid) {
    this.resid = resid;
  }

  public int getCmdcode() {
    return cmdcode;
  }

  public void setCmdcode(int cmdcode) {
    this.cmdcode = cmdcode;
  }

  public int getCmdtargettype() {
    return cmdtargettype;
  }

  public void setCmdtargettype(int cmdtargettype) {
    this.cmdtargettype = cmdtargettype;
  }

  public long getCmdtargetid() {
    return cmdtargetid;
  }

  public void setCmdtargetid(long cmdtargetid) {
    this.cmdtargetid = cmdtargetid;
  }

  public String getJsonext() {
    return jsonext;
  }

  public void setJsonext(String jsonext) {
    this.jsonext = jsonext;
  }

  public long getCreatetime() {
    return createtime;
  }

  public void setCreatetime(long createtime) {
    this.createtime = createtime;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public boolean isReaded() {
    return isReaded;
  }

  public void setReaded(boolean isReaded) {
    this.isReaded = isReaded;
  }

  /**
   * Two messages are equal when their ids match, even if status or text differ, so a copy with a
   * newer status still matches the old one in contains or indexOf. Using getClass rather than
   * instanceof means a subclass instance never equals a plain ForumMsg.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ForumMsg forumMsg = (ForumMsg) o;
    return id == forumMsg.id;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into 32 bits by xor of its high and low halves. Example: id 5 gives 5;
    // id 0x100000001 gives 1 xor 1 in the low word, so 0. Equal ids always give equal hashes, as
    // equals requires.
    return (int) (id ^ (id >>> 32));
  }


}
