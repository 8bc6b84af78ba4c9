/*
 * Logs each remaining element of a string Enumeration, which is exhausted by the time ProcEnum
 * returns.
 */
package cc.zuv.struct.utility;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumUtil {

	private static final Logger logger = LoggerFactory.getLogger(EnumUtil.class);

	public static void main(String[] args) {

	}
	public static void ProcEnum(Enumeration<String> enums) {
		while (enums.hasMoreElements()) {
			logger.info(enums.nextElement());
		}
	}
}
