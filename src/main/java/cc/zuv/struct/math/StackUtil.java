/*
 * Shows java.util.Stack at work: after pushing one and then two, peek and pop both log two, which
 * leaves size 1 and empty false.
 */
package cc.zuv.struct.math;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackUtil {

	private static final Logger logger = LoggerFactory.getLogger(StackUtil.class);

	public static void main(String[] args) {
		ProcStack();
	}

	public static void ProcStack() {
		Stack<String> stack = new Stack<String>();
		stack.push("one");
		stack.push("two");

		// 取出堆栈顶留指定，并不移除
		logger.info(stack.peek());

		// 从堆栈顶取出指定，并移除
		logger.info(stack.pop());

		logger.info("size : " + stack.size());
		logger.info("empty : " + stack.empty());
	}
}
