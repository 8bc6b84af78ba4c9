/*
 * Runs the Set interface, mainly a TreeSet ordered by a comparator that reads Chinese numerals as
 * integers. getTreeSet shows range views on two entries and returns the set empty. ProcInitialize
 * then adds three entries, which print in numeric order, and ProcSet logs the size of 3.
 * getHashSet and getLinkedHashSet return new, empty sets.
 */
package cc.zuv.struct.collection;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set，类似于一个罐子，程序可以依次把多个对象 "扔" 进去，Set 集合就相当于一个容纳元素的 "罐子"。 HashSet是无序的
 * TreeSet增加了便于检索功能的算法，默认使用自然顺序，如有必要可以使用定制的比较器，还是不同步的。 LinkedHashSet，具有
 * hashset 的查询速度，且内部使用链表维护元素顺序
 */
public class SetUtil {
    private static final Logger logger = LoggerFactory.getLogger(SetUtil.class);

    /**
     * Orders by the integer that each string encodes, so entries that encode the same number count
     * as duplicates in the TreeSet.
     */
    private static Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            // Subtraction gives the sign of the difference, e.g. "二二" against "四四" gives 22 - 44 =
            // -22, so "二二" sorts first.
            return toInt(o1) - toInt(o2);
        }

        // Maps each numeral from one to nine onto its digit and parses the result, e.g. "四四"
        // becomes "44" and then 44. Any other character makes parseInt throw
        // NumberFormatException.
        private int toInt(String o) {
            return Integer.parseInt(o.replaceAll("一", "1").replaceAll("二", "2")
                    .replaceAll("三", "3").replaceAll("四", "4")
                    .replaceAll("五", "5").replaceAll("六", "6")
                    .replaceAll("七", "7").replaceAll("八", "8")
                    .replaceAll("九", "9"));
        }
    };

    public static void main(String[] args) {
        Set<String> set = getTreeSet();
        ProcInitialize(set);
        ProcSet(set);
    }

    /**
     * The entries encode 44, 55 and 22, so the print order is 二二, 四四, 五五.
     */
    public static void ProcInitialize(Set<String> set) {
        set.add("四四");
        set.add("五五");
        set.add("二二");
        PrintSet(set);
    }

    public static void ProcSet(Set<String> set) {
        logger.info("size : " + set.size());
    }

    public static void PrintSet(Set<String> set) {
        for (String item : set) {
            logger.info(item);
        }
    }

    public static Set<String> getHashSet() {
        Set<String> set = new HashSet<String>();
        return set;
    }

    /**
     * Holds 一 (1) and 二 (2), so first and last log those two values.
     */
    public static Set<String> getTreeSet() {
        TreeSet<String> set = new TreeSet<String>(comparator);
        set.add("一");
        set.add("二");
        logger.info(set.first());
        logger.info(set.last());
        // The bound "三" (3) is exclusive and need not be in the set, so the view holds 一 and 二.
        // headSet("二") holds only 一, and tailSet("一") includes 一 and holds both.
        Set<String> subset = set.subSet("一", "三");
        PrintSet(subset);
        Set<String> headset = set.headSet("二");
        PrintSet(headset);
        Set<String> tailset = set.tailSet("一");
        PrintSet(tailset);

        // The views above read through to this set and so end up empty as well; the set that is
        // returned keeps the comparator for the entries added later.
        set.clear();
        return set;
    }

    public static Set<String> getLinkedHashSet() {
        Set<String> set = new LinkedHashSet<String>();

        return set;
    }

}
