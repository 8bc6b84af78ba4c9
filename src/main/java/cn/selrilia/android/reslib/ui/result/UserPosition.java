/*
 * Response body of the positions request: getData returns the Data wrapper, whose items list holds
 * each position's id and name.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

import java.util.List;

/**
 * GET auth /um/users/position: 可选的职位.
 */
public class UserPosition extends Result {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {
		public List<Position> items;
	}

	public static class Position {
		public int id;
		public String name;
	}
}
