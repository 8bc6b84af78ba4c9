/*
 * Holds the full detail of one resource as a Result. Its data collects counters, status codes,
 * text and link fields, author details, and category and tag lists. It also holds pictures typed
 * as Resource.PicItem and child entries in subdocs that use this same Data type, so a resource can
 * nest others to any depth. Every accessor stores or returns the value as given, with nothing
 * computed, validated or copied. Numbers stay 0, booleans false and references null until set.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * Only the implicit constructor exists, so this reply cannot be built with a status and message in
 * one step as PskbCatalog and ResourceItem can.
 */
public class ResourceSpecial extends Result {

    /**
     * Null until setData runs, and every field below is reached only through it.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        /**
         * Ids and counters, all ints and 0 until set; none is derived from another field, so
         * flowercnt does not change when myflowerid does.
         */
        private int resid, authoruserid, myfavorid, myflowerid, flowercnt, commentcnt, readcnt, favorcnt;
        /**
         * Status and flag codes kept as raw ints; nothing here maps them to named values or checks
         * their range.
         */
        private int srctype, videocnt, sharecnt, poststatus, qualitystatus, viplevel, chargeflag, showstyle;
        /**
         * Text fields, including weburl, shareurl and redirect, are kept as raw strings with no
         * parsing or checking; resobjid is a String while resid is an int.
         */
        private String iconfile, type, title, brief, format, weburl, shareurl, content, redirect, poststatusmsg, resobjid;
        /**
         * Read through issubscribed() and written through setIssubscribed; false until set.
         */
        private boolean issubscribed;
        /**
         * Author fields sit flat on Data beside authoruserid rather than in a separate object, so
         * each is set on its own.
         */
        private String authorname, authordescription, authoriconfile, authorschool;//作者信息
        /**
         * Plain string lists, null until set and returned as the stored lists themselves.
         */
        private List<String> allcats, alltags;
        /**
         * Picture entries reuse the PicItem type nested in Resource, so this reply and Resource
         * share one picture shape.
         */
        private List<Resource.PicItem> pictures;
        /**
         * Child entries are typed as Data itself, so each child carries all these fields and may
         * hold its own subdocs; code that walks them has to recurse and treat null as having no
         * children.
         */
        private List<Data> subdocs;
        /**
         * Held as a long, unlike the other numeric fields, and stored as given with no conversion.
         */
        private long updatetime;//更新时间
        /**
         * doctype is separate from the String type field and from srctype, and nothing here keeps
         * them in agreement.
         */
        private int doctype;

        public int getResid() {
            return resid;
        }

        public void setResid(int resid) {
            this.resid = resid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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

        public List<String> getAlltags() {
            return alltags;
        }

        public void setAlltags(List<String> alltags) {
            this.alltags = alltags;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getWeburl() {
            return weburl;
        }

        public void setWeburl(String weburl) {
            this.weburl = weburl;
        }

        public String getShareurl() {
            return shareurl;
        }

        public void setShareurl(String shareurl) {
            this.shareurl = shareurl;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getIconfile() {
            return iconfile;
        }

        public void setIconfile(String iconfile) {
            this.iconfile = iconfile;
        }

        public long getUpdatetime() {
            return updatetime;
        }

        public void setUpdatetime(long updatetime) {
            this.updatetime = updatetime;
        }

        public List<Resource.PicItem> getPictures() {
            return pictures;
        }

        public void setPictures(List<Resource.PicItem> pictures) {
            this.pictures = pictures;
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

        /**
         * Returns the stored list itself, so a caller adding to it changes this entry's children.
         */
        public List<Data> getSubdocs() {
            return subdocs;
        }

        public void setSubdocs(List<Data> subdocs) {
            this.subdocs = subdocs;
        }

        public String getRedirect() {
            return redirect;
        }

        public void setRedirect(String redirect) {
            this.redirect = redirect;
        }

        public int getAuthoruserid() {
            return authoruserid;
        }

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

        public boolean issubscribed() {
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

        public int getSrctype() {
            return srctype;
        }

        public void setSrctype(int srctype) {
            this.srctype = srctype;
        }

        public int getSharecnt() {
            return sharecnt;
        }

        public void setSharecnt(int sharecnt) {
            this.sharecnt = sharecnt;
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

        public int getQualitystatus() {
            return qualitystatus;
        }

        public void setQualitystatus(int qualitystatus) {
            this.qualitystatus = qualitystatus;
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
    }
}
