package cc.zuv.android.httpprovider;

/**
 * 所有接口结果的基类, 由 Gson 构造. 自身字段为 transient, 不参与 JSON 映射.
 */
public class ProviderResult {

	private transient int status;

	public ProviderResult() {
	}

	public void status(int status) {
		this.status = status;
	}

	public int status() {
		return status;
	}
}
