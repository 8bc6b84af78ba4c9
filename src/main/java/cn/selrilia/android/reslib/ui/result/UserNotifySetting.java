/*
 * Holds the four notification toggles used by both the read and update calls; each is a boolean
 * that reads false when the reply leaves it unset, which looks the same as an explicit off.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * GET/POST apis /um/users/notifysetting: 消息提醒设置.
 */
public class UserNotifySetting extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		private boolean notifycomment;
		private boolean notifyflower;
		private boolean notifyfavor;
		private boolean notifysubs;

		public boolean isNotifycomment() {
			return notifycomment;
		}

		public boolean isNotifyflower() {
			return notifyflower;
		}

		public boolean isNotifyfavor() {
			return notifyfavor;
		}

		public boolean isNotifysubs() {
			return notifysubs;
		}
	}
}
