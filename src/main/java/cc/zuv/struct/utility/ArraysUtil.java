/*
 * Prints, sorts and searches a String array with java.util.Arrays.
 */
package cc.zuv.struct.utility;

import cc.zuv.struct.collection.ListUtil;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArraysUtil {

	private static final Logger logger = LoggerFactory.getLogger(ArraysUtil.class);

	public static void main(String[] args) {
		
		String[] colors = new String[] {"red", "blue", "green"};
		
		PrintArray(colors);
		
		// asList returns a fixed-size list view that is backed by colors.
		List<String> list = Arrays.asList(colors);

		ListUtil.PrintList(list);
		
		Arrays.sort(colors);
		
		PrintArray(colors);
		
		// binarySearch needs the sort above. On blue, green, red it returns index 2.
		logger.info("indexof(red) :　" + Arrays.binarySearch(colors, "red"));

		logger.info(Arrays.toString(colors));
	}

	public static void PrintArray(String[] arr) {
		for(String s : arr){
			logger.info(s);
		}
	}
}
