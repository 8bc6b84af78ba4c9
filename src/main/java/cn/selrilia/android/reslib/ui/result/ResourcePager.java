/*
 * Holds one batch of resources as a Result, where data pairs a total count with the list of
 * Resource docs returned.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

public class ResourcePager extends Result {

    private Data data;

    public ResourcePager() {
    }

    public ResourcePager(int status, String msg) {
        super(status, msg);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * A separate int, not derived from docs, so it can differ from docs.size(); 0 until set.
         */
        private int totalcnt;
        private List<Resource> docs;

        public int getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(int totalcnt) {
            this.totalcnt = totalcnt;
        }

        public List<Resource> getDocs() {
            return docs;
        }

        public void setDocs(List<Resource> docs) {
            this.docs = docs;
        }
    }

}
