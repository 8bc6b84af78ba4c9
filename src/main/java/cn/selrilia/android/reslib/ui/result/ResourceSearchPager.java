/*
 * Same shape as ResourcePager plus a search id. Data carries an int total count, a long searchid
 * and the Resource docs list, all set and read through plain accessors.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

public class ResourceSearchPager extends Result {

    private Data data;

    public ResourceSearchPager() {
    }

    public ResourceSearchPager(int status, String msg) {
        super(status, msg);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int totalcnt;
        /**
         * Stored as a long next to the int count; it is 0 until set, and nothing here relates it
         * to the docs.
         */
        private long searchid;
        private List<Resource> docs;

        public int getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(int totalcnt) {
            this.totalcnt = totalcnt;
        }

        public long getSearchid() {
            return searchid;
        }

        public void setSearchid(long searchid) {
            this.searchid = searchid;
        }

        public List<Resource> getDocs() {
            return docs;
        }

        public void setDocs(List<Resource> docs) {
            this.docs = docs;
        }
    }

}
