/*
 * Runs the List interface on a Vector, and builds an empty ArrayList and an empty LinkedList as
 * examples. main takes the one-element list from getVector, fills it by index, walks it in both
 * directions with list iterators, then queries it, removes from it and slices it, logging each
 * result.
 */
package cc.zuv.struct.collection;

import cc.zuv.struct.utility.EnumUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List有序的 collection（也称为序列）。
 * 此接口的用户可以对列表中每个元素的插入位置进行精确地控制。
 * 用户可以根据元素的整数索引（在列表中的位置）访问元素，并搜索列表中的元素。
 * 与 set 不同，列表通常允许重复的元素。
 */
public class ListUtil {
    private static final Logger logger = LoggerFactory.getLogger(ListUtil.class);

    public static void main(String[] args) {
        // getVector returns [vecitem1] after its own demo, and the index-based inserts below start
        // from that list.
        List<String> list = getVector();
        ProcInitialize(list);
        ProcListIterator(list.listIterator());
        ProcListIterator(list.listIterator(2));
        ProcList(list);
    }

    /**
     * Each index must be at most the current size. The list grows [zero, vecitem1], then [one,
     * zero, vecitem1], then [one, zero, two, vecitem1], then [one, zero, two, -three, vecitem1],
     * and set replaces slot 3 to give [one, zero, two, three, vecitem1].
     */
    public static void ProcInitialize(List<String> list) {
        list.add(0, "zero");
        list.add(0, "one");
        list.add(2, "two");
        list.add(3, "-three");
        list.set(3, "three");
        PrintList(list);
    }

    /**
     * Starts from [one, zero, two, three, vecitem1], so get(3) and indexOf both point at three.
     */
    public static void ProcList(List<String> list) {
        logger.info("index(3) : " + list.get(3));
        logger.info("indexof(three) : " + list.indexOf("three"));
        // The int overload removes by position, which drops three. remove("zero") then removes by
        // object, leaving [one, two, vecitem1], so lastIndexOf logs -1.
        list.remove(3);
        list.remove("zero");
        logger.info("lastIndexof(three) : " + list.lastIndexOf("three"));
        PrintList(list);
        list.add("three");
        list.add("four");
        PrintList(list);
        // The end index is exclusive, so with [one, two, vecitem1, three, four] the view is
        // [vecitem1, three].
        List<String> list2 = list.subList(2, 4);
        PrintList(list2);
    }

    /**
     * The backward loop runs from wherever the forward loop stopped. For listIterator(2) it
     * therefore logs indices 2 to 4, then 4 back down to 0.
     */
    public static void ProcListIterator(ListIterator<String> listIterator) {
        while (listIterator.hasNext()) {
            logger.info(listIterator.nextIndex() + " : " + listIterator.next());
        }
        while (listIterator.hasPrevious()) {
            logger.info(listIterator.previousIndex() + " : " + listIterator.previous());
        }
    }

    public static void PrintList(List<String> list) {
        for (String item : list) {
            logger.info(item);
        }
    }

    public static List<String> getArrayList() {
        // The capacity calls only size internal storage; the added element is cleared, so the list
        // returned is empty.
        ArrayList<String> list = new ArrayList<String>(10);
        list.ensureCapacity(10);
        list.add("zero");
        list.trimToSize();
        list.clear();
        return list;
    }

    /**
     * Logs [first, zero, last], then [zero] after removing both ends, and returns the list
     * cleared.
     */
    public static List<String> getLinkedList() {
        LinkedList<String> list = new LinkedList<String>();
        list.add("zero");
        list.addFirst("first");
        list.addLast("last");
        PrintList(list);
        list.removeFirst();
        list.removeLast();
        PrintList(list);
        list.clear();
        return list;
    }

    public static List<String> getVector() {
        Vector<String> list = new Vector<String>(10);
        list.addElement("vecitem1");
        // Inserting at 0 puts vecitem2 first. removeElement("test") finds nothing and logs false,
        // and removeElementAt(0) leaves [vecitem1].
        list.insertElementAt("vecitem2", 0);
        PrintList(list);
        logger.info("elementAt(0) : " + list.elementAt(0));
        logger.info("removeElement(0) : " + list.removeElement("test"));
        list.removeElementAt(0);
        PrintList(list);
        EnumUtil.ProcEnum(list.elements());
        return list;
    }

}
