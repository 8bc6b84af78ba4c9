package cc.zuv;

/**
 * 带错误码的异常: 101 参数错误, 20481 无网络, 20482 网络请求失败, 20483 请求取消, 20484 JSON格式转换错误,
 * 20513 文件不存在, 20737 用户尚未登录.
 */
public class ZuvException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public ZuvException(String message, int code) {
		super(message);
		this.code = code;
	}

	public ZuvException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * 带错误码的消息, 供日志使用
	 */
	public String getCurrentMessage() {
		return "[" + code + "] " + getMessage();
	}
}
