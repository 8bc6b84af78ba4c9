package cc.zuv.android;

/**
 * 错误码. 代码中的错误码以字面值写出(见 ZuvException), 这里不另设常量.
 */
public interface ZuvERRCode {
}
