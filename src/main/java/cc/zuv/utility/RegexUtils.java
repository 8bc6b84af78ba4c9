package cc.zuv.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
	
	/**
	 * 替换字符串
	 * @param regex 正则表达式
	 * @param src 要匹配的字符串
	 * @param dst 要替换的字符串
	 * @return 替换后的字符串
	 */
	public static String replace(String regex, String src, String dst) {
    	
		// Every call compiles the regex again. An invalid regex throws PatternSyntaxException.
		Pattern p = Pattern.compile(regex);
    	Matcher m = p.matcher(src);
        // In dst, $n refers to a group and a backslash escapes, so a literal $ must be escaped.
        return m.replaceAll(dst);  
    }
	
	/**
	 * 字符串是否匹配正则表达式
	 * @param regex 正则表达式
	 * @param data 要匹配的字符串
	 * @return 表达式是否匹配
	 */
    public static boolean match(String regex,String data){
    	Pattern p = Pattern.compile(regex);
    	Matcher m = p.matcher(data);
    	// The whole string must match, not just a part of it.
    	return m.matches();
    }
    
    /**
     * 拆分字符串
     * @param regex 正则表达式
     * @param data 要拆分的字符串
     * @return 拆分后的字符串集合
     */
    public static String[] split(String regex, String data){
    	Pattern p = Pattern.compile(regex);
    	// Trailing empty strings are dropped: "a,b,," gives two elements.
    	return p.split(data);
    }
    
}
