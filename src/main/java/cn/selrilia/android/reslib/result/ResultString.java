package cn.selrilia.android.reslib.result;

/**
 * Result carrying a string payload. data is null until setData is called.
 */
public class ResultString extends Result {

	private String data;

	public ResultString() {
		super();
	}

	public ResultString(int code, String msg) {
		super(code, msg);
	}

	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

}
