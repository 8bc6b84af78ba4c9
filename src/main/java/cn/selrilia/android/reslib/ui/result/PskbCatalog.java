/*
 * Holds a category catalog reply as a Result. Its data carries a total count, a data version and a
 * list of top-level categories. Each category can hold child categories of the same type through
 * subcats, forming a tree of any depth. Every class here is a plain holder whose accessors store
 * and return references as given, with no validation or copying.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

public class PskbCatalog extends Result {

    /**
     * Null until setData is called, so callers must check it before walking the catalog.
     */
    private Data data;

    public PskbCatalog() {
    }

    /**
     * Passes status and msg straight to the Result constructor and leaves data null, so a reply
     * built this way carries no catalog.
     */
    public PskbCatalog(int status, String msg) {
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
         * Both are 0 until set, and totalcnt is stored on its own rather than taken from the size
         * of categorys.
         */
        private int totalcnt, dataversion;//计数，版本信息
        private List<Item> categorys;

        public int getTotalcnt() {
            return totalcnt;
        }

        public void setTotalcnt(int totalcnt) {
            this.totalcnt = totalcnt;
        }

        public int getDataversion() {
            return dataversion;
        }

        public void setDataversion(int dataversion) {
            this.dataversion = dataversion;
        }

        public List<Item> getCategorys() {
            return categorys;
        }

        public void setCategorys(List<Item> categorys) {
            this.categorys = categorys;
        }
    }

    /**
     * One category node; ReelDetailResult reuses this type as basecat, so a change here changes
     * both replies.
     */
    public static class Item {
        /**
         * upid, catid and level are separate ints stored as given; level is not recomputed from
         * how deep the node sits in subcats, and no link between a child's upid and a parent's
         * catid is checked here.
         */
        private int upid, catid, level;//等级
        private String iconfile, name, keywords, description;
        private boolean hasgrade;
        private boolean isshow;
        /**
         * Children of this node, typed as Item so the tree can nest to any depth; null until set,
         * so code walking the tree must treat null like an empty list.
         */
        private List<Item> subcats;

        public int getUpid() {
            return upid;
        }

        public void setUpid(int upid) {
            this.upid = upid;
        }

        public int getCatid() {
            return catid;
        }

        public void setCatid(int catid) {
            this.catid = catid;
        }

        public String getIconfile() {
            return iconfile;
        }

        public void setIconfile(String iconfile) {
            this.iconfile = iconfile;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isHasgrade() {
            return hasgrade;
        }

        public void setHasgrade(boolean hasgrade) {
            this.hasgrade = hasgrade;
        }

        /**
         * Returns the stored list itself, so changes made through it show up in this item.
         */
        public List<Item> getSubcats() {
            return subcats;
        }

        public void setSubcats(List<Item> subcats) {
            this.subcats = subcats;
        }

        public boolean isshow() {
            return isshow;
        }

        public void setIsshow(boolean isshow) {
            this.isshow = isshow;
        }

        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
