/*
 * Base result whose code and description come from the response. isSuccess and isTokenInvalid
 * check the code, and result is a flag that callers set themselves.
 */
package cn.selrilia.android.reslib.result;

import cc.zuv.android.httpprovider.ProviderResult;

import cn.selrilia.android.reslib.MainerConfig;

/**
 * 接口结果信封 {"code": int, "description": String, "data": ...}, data 由各子类持有.
 * result 是本地标记(1 成功, 0 失败), 不参与 JSON 映射.
 */
public class Result extends ProviderResult {

	private int code;
	private String description;

	private transient int result;

	public Result() {
		super();
	}

	public Result(int code, String description) {
		super();
		this.code = code;
		this.description = description;
	}

	/**
	 * Each test is a single comparison with a MainerConfig constant, so a code matching neither
	 * counts as neither.
	 */
	public boolean isSuccess() {
		return code == MainerConfig.API_ERRCODE_SUCCESS;
	}

	public boolean isTokenInvalid() {
		return code == MainerConfig.API_ERRCODE_TOKEN_INVALID;
	}

	public String getDescription() {
		return description;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
