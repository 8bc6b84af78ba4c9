/*
 * Holds a batch of comments as a Result. Its data gives a total count, a myflowerid and a list of
 * CommItem. Each CommItem carries its own id, time, flower count and flag, an Owner and a list of
 * nested SubComItem entries. Only the implicit constructor exists, and all accessors store and
 * return references as given.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.persist.SubComItem;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;
import java.util.List;

public class ResourceCommentResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * totalcnt is independent of comments.size(), and both longs are 0 until set.
         */
        private long totalcnt, myflowerid;
        private List<CommItem> comments;

        public long getMyflowerid() {
            return myflowerid;
        }

        public void setMyflowerid(long myflowerid) {
            this.myflowerid = myflowerid;
        }

        public long getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(long totalcnt) {
            this.totalcnt = totalcnt;
        }

        /**
         * Returns the stored list itself, so edits through it change this reply.
         */
        public List<CommItem> getComments() {
            return comments;
        }

        public void setComments(List<CommItem> comments) {
            this.comments = comments;
        }
    }

    public static class CommItem {

        /**
         * This myflowerid is a separate field from Data.myflowerid, and setting one never updates
         * the other.
         */
        private long comid, createtime, flowercnt, myflowerid;
        private String content;
        /**
         * isflower and flowercnt are stored separately, and nothing here ties the flag to the
         * count.
         */
        private boolean isflower;
        private Owner ownuser;
        /**
         * Declared as ArrayList rather than List, so setSubcoms accepts only an ArrayList; null
         * until set.
         */
        private ArrayList<SubComItem> subcoms;

        public long getComid() {
            return comid;
        }

        public void setComid(long comid) {
            this.comid = comid;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }

        public boolean isflower() {
            return isflower;
        }

        public void setIsflower(boolean isflower) {
            this.isflower = isflower;
        }

        public Owner getOwnuser() {
            return ownuser;
        }

        public void setOwnuser(Owner ownuser) {
            this.ownuser = ownuser;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getFlowercnt() {
            return flowercnt;
        }

        public void setFlowercnt(long flowercnt) {
            this.flowercnt = flowercnt;
        }

        public long getMyflowerid() {
            return myflowerid;
        }

        public void setMyflowerid(long myflowerid) {
            this.myflowerid = myflowerid;
        }

        public ArrayList<SubComItem> getSubcoms() {
            return subcoms;
        }

        public void setSubcoms(ArrayList<SubComItem> subcoms) {
            this.subcoms = subcoms;
        }
    }
}
