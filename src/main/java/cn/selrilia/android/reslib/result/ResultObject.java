/*
 * Result subtype carrying an untyped data payload that callers cast to the type they expect.
 */
package cn.selrilia.android.reslib.result;

public class ResultObject extends Result {

	private Object data;

	public ResultObject() {
		super();
	}

	public ResultObject(int code, String msg) {
		super(code, msg);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
