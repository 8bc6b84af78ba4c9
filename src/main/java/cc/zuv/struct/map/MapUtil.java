/*
 * Builds empty Integer-to-String maps of several JDK kinds and runs fixed sequences of puts,
 * removes, lookups and iterations on them, logging each result through SLF4J. main creates a
 * HashMap, a comparator-backed TreeMap and a LinkedHashMap and passes each to ProcInitialize,
 * which fills the map and then prints it through PrintMap, so the log shows each map's own
 * iteration order. The shared comparator is what lets the TreeMap accept the null key that
 * ProcInitialize inserts.
 */
package cc.zuv.struct.map;

import cc.zuv.struct.utility.EnumUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapUtil {

	private static final Logger logger = LoggerFactory.getLogger(MapUtil.class);

	public static void main(String[] args) {
		Map<Integer, String> hashmap = MapUtil.getHashMap();
		ProcInitialize(hashmap);

		Map<Integer, String> treemap = MapUtil.getTreeMap();
		ProcInitialize(treemap);

		Map<Integer, String> linkedhashmap = MapUtil.getLinkedHashMap();
		ProcInitialize(linkedhashmap);
	}

	/**
	 * Orders null before any non-null key and treats two nulls as equal, otherwise subtracts:
	 * compare(null, 5) gives -1, compare(3, 5) gives -2.
	 */
	private static Comparator<Integer> comparator = new Comparator<Integer>() {

			public int compare(Integer o1, Integer o2) {

				return (o1 == null) ? ((o2 == null) ? 0 : -1) : ((o2 == null) ? 1 : (o1 - o2));
			}
		};

	/**
	 * Each put logs the value it replaced, null when the key was new, so the second put of key 1
	 * logs "-one". After removing 2 the map holds null, 1, 4 and 3, with 4 and 3 mapped to null; a
	 * LinkedHashMap prints them in that order, a TreeMap as null, 1, 3, 4.
	 */
	public static void ProcInitialize(Map<Integer, String> map) {

		logger.info("old value : " + map.put(null, "999"));
		logger.info("old value : " + map.put(1, "-one"));
		logger.info("old value : " + map.put(2, "two"));
		logger.info("old value : " + map.put(4, null));
		logger.info("old value : " + map.put(3, null));
		logger.info("old value : " + map.put(1, "one"));
		map.remove(2);
		PrintMap(map);
	}

	public static void ProcMap(Map<Integer, String> map) {

		// get returns null both for a missing key and for a key mapped to null, so containsKey
		// below is what tells the two apart.
		logger.info("value :" + map.get(null));
		logger.info("value :" + map.get(3));

		logger.info("containsKey :" + map.containsKey(null));
		logger.info("containsKey :" + map.containsKey(3));

		logger.info("containsValue :" + map.containsValue(null));
		logger.info("containsValue :" + map.containsValue("one"));

		logger.info("size :" + map.size());
		logger.info("empty :" + map.isEmpty());

		Collection<String> values = map.values();
		for (String s : values) {
			logger.info(s);
		}
	}

	public static void ProcEntryIterator(Iterator<Map.Entry<Integer, String>> iterator) {

		while (iterator.hasNext()) {
			Map.Entry<Integer, String> next = iterator.next();
			logger.info(next.getKey() + " : " + next.getValue());
			if (next.getValue() != null) {
				// setValue writes through to the map being iterated, so key 1 ends up mapped to
				// "-1"; entries with null values are left unchanged.
				next.setValue("-" + next.getKey());
			}
		}
	}

	public static void PrintMap(Map<Integer, String> map) {

		Set<Integer> keyset = map.keySet();

		for (Integer i : keyset) {
			logger.info(i + " : " + map.get(i));
		}
	}

	public static Map<Integer, String> getHashMap() {

		Map<Integer, String> map = new HashMap<Integer, String>();
		return map;
	}

	public static Map<Integer, String> getTreeMap() {

		// Prints 3, 5, 11 in comparator order and then clears the entries; the returned empty map
		// keeps the comparator.
		Map<Integer, String> map = new TreeMap<Integer, String>(comparator);

		map.put(11, "11");
		map.put(3, "3");
		map.put(5, "5");

		PrintMap(map);

		map.clear();
		return map;
	}

	public static Map<Integer, String> getHashtable() {

		final Hashtable<Integer, String> map = new Hashtable<Integer, String>();

		// The table is still empty here, so ProcEnum receives an enumeration with no elements.
		EnumUtil.ProcEnum(map.elements());

		return map;
	}

	public static Map<Integer, String> getLinkedHashMap() {

		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		return map;
	}

	public static Map<Integer, String> getWeakHashMap() {

		Map<Integer, String> map = new WeakHashMap<Integer, String>();
		return map;
	}

	public static Map<Integer, String> getIdentityHashMap() {

		Map<Integer, String> map = new IdentityHashMap<Integer, String>();
		return map;
	}

}
