/*
 * Runs the Collection interface through the same three steps, first on an empty HashSet and then
 * on an empty ArrayList, and logs each result through SLF4J. The steps fill the collection with a
 * duplicate, delete entries through an iterator, then try the query and bulk methods. Every step
 * works on the same collection, so each one sees what the step before it left and the order of the
 * calls matters.
 */
package cc.zuv.struct.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection 集合 存放一组对象的集合
 */
public class CollectionUtil {

    private static final Logger logger = LoggerFactory
            .getLogger(CollectionUtil.class);

    public static void main(String[] args) {
        Collection<String> collect = SetUtil.getHashSet();
        // ProcIterator must come after ProcInitialize; an iterator over the collection as it was
        // filled is what lets it delete every item1.
        ProcInitialize(collect);
        ProcIterator(collect.iterator());
        ProcCollection(collect);

        Collection<String> collect2 = ListUtil.getArrayList();
        ProcInitialize(collect2);
        ProcIterator(collect2.iterator());
        ProcCollection(collect2);
    }

    /**
     * item1 is added twice: a set keeps one copy and a list keeps both. Removing item2 then leaves
     * {item1, item3} in the set and [item1, item1, item3] in the list.
     */
    public static void ProcInitialize(Collection<String> collect) {
        collect.add("item1");
        collect.add("item1");
        collect.add("item2");
        collect.add("item3");
        collect.remove("item2");
    }

    /**
     * Deleting through iterator.remove rather than the collection avoids
     * ConcurrentModificationException. Every case-insensitive item1 is dropped, so both demos are
     * left holding only item3.
     */
    public static void ProcIterator(Iterator<String> iterator) {
        while (iterator.hasNext()) {
            String item = iterator.next();
            logger.info(item);
            if ("item1".equalsIgnoreCase(item)) {
                iterator.remove();
            }
        }
    }

    public static void ProcCollection(Collection<String> collect) {
        int size = collect.size();
        logger.info("size: " + size);
        logger.info("empty: " + collect.isEmpty());
        logger.info("contain: " + collect.contains("item1"));

        // toArray fills the given array when it is big enough and otherwise returns a new one; the
        // array is therefore sized from size and the result reassigned.
        String[] array = new String[size];
        array = collect.toArray(array);
        for (String item : array) {
            logger.info(item);
        }
        Collection<String> collect2 = new ArrayList<String>();
        collect2.add("item21");
        collect.addAll(collect2);
        logger.info("containsAll: " + collect.containsAll(collect2));
        // item21 was just added, so removeAll returns true and the next containsAll logs false.
        logger.info("removeAll: " + collect.removeAll(collect2));
        logger.info("containsAll: " + collect.containsAll(collect2));
        logger.info("size: " + collect.size());
        Collection<String> collect3 = new ArrayList<String>();
        collect3.add("item3");
        // By now the collection holds only item3, so retainAll changes nothing and returns false;
        // size stays 1 until clear brings it to 0.
        logger.info("retainAll: " + collect.retainAll(collect3));

        logger.info("size: " + collect.size());
        collect.clear();
        logger.info("size: " + collect.size());

        logger.info("\r");
    }
}
