package cc.zuv.android.listener;

/**
 * 电话与数据连接状态回调
 */
public interface PhoneListener {

	void on_data_connect();

	void on_data_disconn();

	void on_phone_ringing();

	void on_phone_offhook();

	void on_phone_idle();

}
