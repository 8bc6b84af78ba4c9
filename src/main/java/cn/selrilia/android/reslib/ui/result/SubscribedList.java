/*
 * Holds a list of subscriptions as a Result. Its data gives a total count and an ArrayList of
 * Subscribe entries. Each entry holds a subid and authoruserid, name, school, description and icon
 * strings, two long counts and a list of Resource docs. Only the implicit constructor exists, and
 * every accessor stores or returns references as given.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;

public class SubscribedList extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * An int here while the per-entry counts below are longs; stored as given, not taken from
         * items.size().
         */
        private int totalcnt;
        /**
         * An ArrayList, so setItems accepts only that type; null until set.
         */
        private ArrayList<Subscribe> items;

        public int getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(int totalcnt) {
            this.totalcnt = totalcnt;
        }

        public ArrayList<Subscribe> getItems() {
            return items;
        }

        public void setItems(ArrayList<Subscribe> items) {
            this.items = items;
        }
    }

    public static class Subscribe {
        private long subid;
        private long authoruserid;
        private String iconfile, authorname, schoolname, description;
        /**
         * Two separate counts stored as given; neither is derived from docs.size().
         */
        private long totalcount, latestcount;
        /**
         * Declared as ArrayList, so setDocs rejects other List types at compile time; null until
         * set.
         */
        private ArrayList<Resource> docs;

        public long getSubid() {
            return subid;
        }

        public void setSubid(long subid) {
            this.subid = subid;
        }

        public long getAuthoruserid() {
            return authoruserid;
        }

        public void setAuthoruserid(long authoruserid) {
            this.authoruserid = authoruserid;
        }

        public String getIconfile() {
            return iconfile;
        }

        public void setIconfile(String iconfile) {
            this.iconfile = iconfile;
        }

        public String getAuthorname() {
            return authorname;
        }

        public void setAuthorname(String authorname) {
            this.authorname = authorname;
        }

        public String getSchoolname() {
            return schoolname;
        }

        public void setSchoolname(String schoolname) {
            this.schoolname = schoolname;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public long getTotalcount() {
            return totalcount;
        }

        public void setTotalcount(long totalcount) {
            this.totalcount = totalcount;
        }

        public long getLatestcount() {
            return latestcount;
        }

        public void setLatestcount(long latestcount) {
            this.latestcount = latestcount;
        }

        public ArrayList<Resource> getDocs() {
            return docs;
        }

        public void setDocs(ArrayList<Resource> docs) {
            this.docs = docs;
        }
    }

}
