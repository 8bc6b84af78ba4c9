/*
 * Sorts strings three ways. Chinese names go through a China-locale Collator, Jack and Tom are
 * compared with a default-locale Collator, and numeric strings are parsed to int, which orders
 * them 13, 413, 423, 483.
 */
package cc.zuv.struct.utility.comp;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleComparator {
	
	private static final Logger logger = LoggerFactory.getLogger(SimpleComparator.class);

	public static void main(String[] args) {

		// 对象数组按中文拼音的升序排列（Collator 类）
		Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
		String[] arr = { "张三", "李四", "王五", "刘六" };
		Arrays.sort(arr, cmp);
		for (String s : arr) {
			logger.info(s);
		}
		
		// demo
		Collator collator = Collator.getInstance();
		// == -1
		logger.info("result: "+collator.compare("Jack", "Tom"));
		
		
		List<String> list = new ArrayList<String>(10);
		list.add("423");
		list.add("413");
		list.add("483");
		list.add("13");

	    // Subtracting the parsed ints compares by value, not by text. A non-numeric string throws
	    // NumberFormatException.
	    Collections.sort(list, new Comparator<String>(){
            public int compare(String o1, String o2) {
                return  Integer.parseInt(o1) - Integer.parseInt(o2);
            }
        });
	    for(String s : list){
			logger.info(s);
		}
		
	}
}
