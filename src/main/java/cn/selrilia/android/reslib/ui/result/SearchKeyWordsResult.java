/*
 * Holds a list of search keywords as a Result, where data pairs a total count with SearchKeyWord
 * entries. It is built either empty or from a status and message passed to Result.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.SearchKeyWord;
import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * 搜索关键字
 */
public class SearchKeyWordsResult extends Result {

    private Data data;

    public SearchKeyWordsResult() {
    }

    public SearchKeyWordsResult(int status, String msg) {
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
         * Set separately and not derived from keywords.size(); 0 until set.
         */
        private int totalcnt;
        private List<SearchKeyWord> keywords;

        public int getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(int totalcnt) {
            this.totalcnt = totalcnt;
        }

        public List<SearchKeyWord> getKeywords() {
            return keywords;
        }

        public void setKeywords(List<SearchKeyWord> keywords) {
            this.keywords = keywords;
        }
    }
}
