/*
 * Holds the detail of one post as a Result. Its data gives ids, title and brief, lists of
 * category, tag and grade strings, and a base category node borrowed from PskbCatalog.Item. It
 * also holds ordered steps, each an ImgItem pairing a picture file name with text and a cover
 * flag. ImgItem defines equality on the picture name and text only, so steps can be compared or
 * kept in hash-based collections without the cover flag affecting the match.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * Has only the implicit no-argument constructor, so unlike PskbCatalog no status or message can be
 * given at construction here.
 */
public class ReelDetailResult extends Result {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private int catid;
        /**
         * realpostid is a long while catid is an int, and the two are stored independently.
         */
        private long realpostid;
        private String title, brief;
        /**
         * Steps keep list order as given; nothing here sorts them or counts how many have iscover
         * set.
         */
        private List<ImgItem> steps;
        private List<String> cats, tags, grades;
        /**
         * Same node type as the catalog tree, so basecat may carry its own subcats.
         */
        private PskbCatalog.Item basecat;

        public long getRealpostid() {
            return realpostid;
        }

        public void setRealpostid(long realpostid) {
            this.realpostid = realpostid;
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

        public List<ImgItem> getSteps() {
            return steps;
        }

        public void setSteps(List<ImgItem> steps) {
            this.steps = steps;
        }

        public List<String> getCats() {
            return cats;
        }

        public void setCats(List<String> cats) {
            this.cats = cats;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public List<String> getGrades() {
            return grades;
        }

        public void setGrades(List<String> grades) {
            this.grades = grades;
        }

        public int getCatid() {
            return catid;
        }

        public void setCatid(int catid) {
            this.catid = catid;
        }

        public PskbCatalog.Item getBasecat() {
            return basecat;
        }

        public void setBasecat(PskbCatalog.Item basecat) {
            this.basecat = basecat;
        }
    }

    public static class ImgItem {

        private String picfilename;
        private String content;
        private boolean iscover;

        public ImgItem() {
        }

        /**
         * Sets all three fields at once; the no-argument constructor leaves both strings null, and
         * equals and hashCode need them non-null.
         */
        public ImgItem(String picfilename, String content, boolean iscover) {
            this.picfilename = picfilename;
            this.content = content;
            this.iscover = iscover;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getPicfilename() {
            return picfilename;
        }

        public void setPicfilename(String picfilename) {
            this.picfilename = picfilename;
        }

        public boolean iscover() {
            return iscover;
        }

        public void setIscover(boolean cover) {
            this.iscover = cover;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact class test means a subclass instance never equals an ImgItem, which keeps
            // equals symmetric.
            if (o == null || getClass() != o.getClass()) return false;

            ImgItem imgItem = (ImgItem) o;

            // Throws NullPointerException if this item's picfilename or content is null, while a
            // null on the other item just gives false. iscover is ignored, so a cover step and a
            // non-cover step with the same file and text are equal.
            if (!picfilename.equals(imgItem.picfilename)) return false;
            return content.equals(imgItem.content);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal items always get equal hashes; for
            // example, string hashes 2 and 5 give 31 * 2 + 5 = 67, and int overflow simply wraps.
            int result = picfilename.hashCode();
            result = 31 * result + content.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Prints iscover even though equals ignores it, so two equal items can print
            // differently.
            return "ImgItem{" +
                    "picfilename='" + picfilename + '\'' +
                    ", content='" + content + '\'' +
                    ", iscover=" + iscover +
                    '}';
        }
    }
}
