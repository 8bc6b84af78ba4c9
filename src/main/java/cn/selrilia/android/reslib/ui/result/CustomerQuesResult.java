/*
 * Holds the FAQ reply: a total count and a list of items that each carry only a question string.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET apis /config/kefufaqs: 常见问题.
 */
public class CustomerQuesResult extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private int totalcnt;
		private List<GetKefuFaqItem> faqs;

		public int getTotalcnt() {
			return totalcnt;
		}

		public List<GetKefuFaqItem> getFaqs() {
			return faqs;
		}
	}

	/**
	 * One FAQ entry with no answer field; only question is readable.
	 */
	public static class GetKefuFaqItem {
		private String question;

		public String getQuestion() {
			return question;
		}
	}
}
