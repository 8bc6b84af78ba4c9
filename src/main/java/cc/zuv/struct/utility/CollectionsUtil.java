/*
 * Shows java.util.Collections helpers on a three-colour list from ListUtil, logging the list after
 * each reorder, search and count. It then wraps sets, lists and maps in synchronized views and
 * logs what each first add or put returns.
 */
package cc.zuv.struct.utility;

import cc.zuv.struct.collection.ListUtil;
import cc.zuv.struct.collection.SetUtil;
import cc.zuv.struct.map.MapUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionsUtil {

	private static final Logger logger = LoggerFactory.getLogger(CollectionsUtil.class);

	public static void main(String[] args) {

		logger.info("\n initialize");
		List<String> list = ListUtil.getArrayList();
		list.add("red");
		list.add("blue");
		list.add("green");
		ListUtil.PrintList(list);

		logger.info("\n reverse");
		// red, blue, green becomes green, blue, red; the sort below then gives blue, green, red.
		Collections.reverse(list);
		ListUtil.PrintList(list);

		logger.info("\n sort");
		Collections.sort(list);
		ListUtil.PrintList(list);

		logger.info("\n shuffle");
		Collections.shuffle(list);
		ListUtil.PrintList(list);

		logger.info("\n enumeration");
		Enumeration<String> enums = Collections.enumeration(list);
		EnumUtil.ProcEnum(enums);

		logger.info("\n list");
		// Collections.list reads only the elements this same enumeration still has after ProcEnum
		// used it, so its content depends on how far ProcEnum advanced it.
		List<String> enumslist = Collections.list(enums);
		ListUtil.PrintList(enumslist);

		logger.info("\n frequency");
		logger.info("" + Collections.frequency(list, "red"));

		logger.info("\n binarySearch");
		// binarySearch needs a sorted list, so the shuffled order is sorted again first; red then
		// sits at index 2.
		Collections.sort(list);
		logger.info("indexof(red) :　" + Collections.binarySearch(list, "red"));

		logger.info("\n synchronized");
		Set<String> syncset = Collections.synchronizedSet(SetUtil.getHashSet());
		// add logs whether the element was newly added; put logs the value it replaced, null for
		// these freshly created maps.
		logger.info("" + syncset.add("item"));
		List<String> synclist = Collections.synchronizedList(ListUtil.getArrayList());
		logger.info("" + synclist.add("item"));
		Map<Integer, String> syncmap = Collections.synchronizedMap(MapUtil.getHashMap());
		logger.info("" + syncmap.put(1, "item"));
		Set<String> syncsortset = Collections.synchronizedSortedSet(new TreeSet<String>());
		logger.info("" + syncsortset.add("item"));
		Map<Integer, String> syncsortmap = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());
		logger.info("" + syncsortmap.put(1, "item"));
	}

}
