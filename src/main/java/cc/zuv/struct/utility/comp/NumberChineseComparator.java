/*
 * Orders strings written with the Chinese digits one to nine by their numeric value. toInt swaps
 * each digit character for its Arabic digit and parses the result, so 一二 becomes 12, and main
 * sorts the array to 二, 三, 一二. Any other character makes parseInt throw NumberFormatException.
 */
package cc.zuv.struct.utility.comp;

import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现自己的Comparator
 * 
 * 修改自己的比较方法来实现一套自己排序的规则,比如对一些数字以'一,二,三...四'排列,可以采用下面
 */

public class NumberChineseComparator implements Comparator<String> {
	
	private static final Logger logger = LoggerFactory.getLogger(NumberChineseComparator.class);
			
	@Override
	public int compare(String o1, String o2) {
		return this.toInt(o1) - this.toInt(o2);
	}

	private int toInt(String o) {
		return Integer.parseInt(o.replaceAll("一", "1").replaceAll("二", "2").replaceAll("三", "3").replaceAll("四", "4").replaceAll("五", "5").replaceAll("六",
				"6").replaceAll("七", "7").replaceAll("八", "8").replaceAll("九", "9"));
	}
	
	public static void main(String[] args) {
		String array[] = { "一二", "三", "二" };
		Arrays.sort(array, new NumberChineseComparator());
		for(String s : array){
			logger.info(s);
		}
	}

}
