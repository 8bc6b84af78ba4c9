/*
 * Holds subscription records as a Result. Its data keeps an ArrayList of subscribeditem entries.
 * Each entry holds a subscribeid, an authoruserid and a fanscount, all longs that stay 0 until
 * set.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.ArrayList;

public class SubscribeResult extends Result {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
    public static class subscribeditem
    {
        private long subscribeid, authoruserid, fanscount;

        public long getSubscribeid() {
            return subscribeid;
        }

        public void setSubscribeid(long subscribeid) {
            this.subscribeid = subscribeid;
        }

        public long getAuthoruserid() {
            return authoruserid;
        }

        public void setAuthoruserid(long authoruserid) {
            this.authoruserid = authoruserid;
        }

        public long getFanscount() {
            return fanscount;
        }

        public void setFanscount(long fanscount) {
            this.fanscount = fanscount;
        }
    }

    public static class Data {

        /**
         * Package-private rather than private, so classes in this package can read or replace the
         * list directly as well as through the accessors; null until set.
         */
        ArrayList<subscribeditem> items;

        public ArrayList<subscribeditem> getItems() {
            return items;
        }

        public void setItems(ArrayList<subscribeditem> items) {
            this.items = items;
        }
    }
}
