/*
 * Second step of phone sign-up: takes the phone number and SMS code handed over in the launching
 * Intent, lets the user type a password twice, and posts a sign-up request in the background. The
 * click listener checks the input and calls execute_register, which runs lstn_register through a
 * ProviderConnector task. In that task, preload stores the three arguments, loading builds and
 * sends the request, and render handles the reply. On success render stores the token and a new
 * User, posts a login event and closes the screen. The running task is kept in task_register so
 * destroy_register can cancel it when the screen is destroyed or loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.digest.DigestCoder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.AccountLoginSignin;
import cn.selrilia.android.reslib.ui.view.CMessageToast;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>package:</b> cn.selrilia.android.reslib.ui.activity <br>
 * <b>file:</b> CUserRegisterPassActivity.java <br>
 *
 * <b>desc:</b><br>用户注册 <br>
 */
public class CUserRegisterPassActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CUserRegisterPassActivity.class);

	// layout
	private TitleBar _titlebar_;

	private EditText et_password1;
	private EditText et_password2;
	private Button bt_process;

	// message
	private CMessageToast _message_;

	// smscode
	private String _phonenum_;
	/**
	 * Phone number and SMS code come only from the Intent extras read in prev; if either is
	 * missing or empty, the submit button closes the screen instead of registering.
	 */
	private String _smscode_;

	// process
	AsyncTask<Object, Void, AccountLoginSignin> task_register;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		logger.trace("prev");

		setContentView(R.layout.activity_user_registerpass);

		// Extras are read once here; a null extra is not rejected here but caught later by the
		// click handler.
		_phonenum_ = getIntent().getStringExtra("phonenum");
		_smscode_=getIntent().getStringExtra("smscode");

	}

	@Override
	public void find() {
		// find must run before bind and rend, since both dereference the title bar and button
		// fields assigned here.
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_message_ = new CMessageToast(_context_);

		et_password1 = (EditText) getView(R.id.et_setpsd_password1);
		et_password2 = (EditText) getView(R.id.et_setpsd_password2);
		bt_process = (Button) getView(R.id.bt_process);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(listener);
		bt_process.setOnClickListener(listener);

	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.user_setpsd);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
	}

	@Override
	public void post() {

	}

	@Override
	public void _destroy() {
		super._destroy();
		// Cancels any pending sign-up task, passing true so a background request that is already
		// running may be interrupted.
		destroy_register();
	}
	
	@Override
	public void cancel_loaddata(){
		destroy_register();
	}


	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.bt_process:

				// Without both Intent values no complete request can be built, so the screen
				// reports it and closes; the break skips the password checks.
				if(StringUtils.IsEmpty(_phonenum_) || StringUtils.IsEmpty(_smscode_)){
					toast("非法调用");
					finish();
					break;
				}

				String pass1 = et_password1.getText().toString();
				String pass2 = et_password2.getText().toString();

				// The password must be non-empty and pass PatternUtils.isValidPassword; on failure
				// the text is selected so the next keystroke replaces it, and nothing is sent.
				if (StringUtils.IsEmpty(pass1) || !PatternUtils.isValidPassword(pass1)) {
					toast("请输入合法的密码");
					et_password1.selectAll();
					break;
				}
				// Comparison is exact and case-sensitive, e.g. Abc123 against abc123 is rejected
				// and the confirmation field is selected for retyping.
				if (!pass1.equals(pass2)) {
					toast("密码不一致");
					et_password2.selectAll();
					break;
				}
				
				// The password is passed on as typed, with no digest applied on this path.
				execute_register(_phonenum_, _smscode_, pass1);

				break;
			}
		}
	};

	protected void execute_register(String mobilephone, String smscode, String userpass) {
		lstn_register.setMessageView(_message_);
		// The three arguments are positional: preload reads them back as phone, code and password
		// in this order, and any other count makes it throw.
		task_register = (new ProviderConnector<AccountLoginSignin>(_context_, lstn_register)).execute(mobilephone,
				smscode, userpass);
	}

	/**
	 * Does nothing until the first submit, because task_register stays null until execute_register
	 * runs.
	 */
	protected void destroy_register() {
		if (null != task_register){
			task_register.cancel(true);
		}
	}

	private Listener<AccountLoginSignin> lstn_register = new Listener<AccountLoginSignin>() {

		private String mobilephone;
		private String smscode;
		private String userpass;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly three arguments are expected; a wrong count fails with error code 101 before
			// any network call is made.
			if( params==null || params.length!=3 ){
				throw new ZuvException("参数错误.", 101);
			}
			mobilephone = (String)params[0];
			smscode = (String)params[1];
			userpass = (String)params[2];
		}

		@Override
		public AccountLoginSignin loading() throws ZuvException {

			// The anonymous device id is the MD5 digest of the MAC address, or of the Android ID
			// when getMacAddress returns null.
			String macaddr = mapp.getMacAddress();
			if(macaddr==null) macaddr = mapp.getAndroidId();
			String anonyid = DigestCoder.getDigestStr("MD5",macaddr);

			String _url = mapp.getAuthURL("/um/login/signup");

			// A TreeMap keeps the request keys in sorted order when the map is iterated.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("usertype", mapp.PropertyLoad("router.usertype"));
			_params.put("apptype", mapp.PropertyLoad("router.apptype"));
			_params.put("ostype", mapp.PropertyLoad("router.ostype"));
			_params.put("mobilephone", mobilephone);
			_params.put("smscode", smscode);
			_params.put("password", userpass);
			// The push client id key is left out entirely when none is known, rather than being
			// put in as null.
			if(mapp.getPusherClientId()!=null) _params.put("getuiclientid", mapp.getPusherClientId());
			_params.put("anonydevid", anonyid);

			ProviderCaller<AccountLoginSignin> caller = mapp.getCaller();
			return caller.post_json(_url, _params, AccountLoginSignin.class);
		}

		@Override
		public void render(AccountLoginSignin result) {

			// The loading indicator is hidden first so it goes away on every outcome, including a
			// null result, which otherwise shows nothing.
			loading_hide();

			if (result != null) {
				// A server-side failure shows the server's description and leaves the screen open
				// for another try.
				if (!result.isSuccess()) {
					message(result.getDescription());
				}
				else{
					// A successful reply with no data does nothing further: no token or user is
					// stored and the screen stays open.
					if (result.getData() != null) {

						String token = result.getData().getAccesstoken();
						long expiretime = result.getData().getExpiretime();
						// The access token and its expiry are stored before the user, so both are
						// already set when the UserLogonedEvent is posted below.
						mapp.setTokenKey(token, expiretime);

						long userid = result.getData().getUserid();
						String username = result.getData().getUsername();
						String realname = result.getData().getRealname();
						String nickname = result.getData().getNickname();
						String mobile = result.getData().getMobilephone();
						String headfile = result.getData().getHeadfile();
						String gender = result.getData().getGender();
						int creditcnt = result.getData().getCreditcnt();
						boolean chgpass = result.getData().isChangepasswd();

						String qrcode = result.getData().getQrcodefile();

						String qq = result.getData().getQq();
						String wx = result.getData().getWx();
						String wb = result.getData().getWb();

						String email = result.getData().getEmail();
						String intro = result.getData().getIntroduce();

						// Profile fields from the reply are copied one by one into a new User, and
						// the login type is fixed at 1 on this path.
						User user = new User();
						user.setUserId(userid);
						user.setUserName(username);
						user.setRealName(realname);
						user.setNickName(nickname);
						user.setMobilePhone(mobile);
						user.setHeadFile(headfile);
						user.setGender(gender);
						user.setCreditCnt(creditcnt);
						user.setNeedChgpass(chgpass);
						user.setQrCode(qrcode);
						user.setQq(qq);
						user.setWx(wx);
						user.setWb(wb);
						user.setEmail(email);
						user.setIntroduce(intro);
						user.setLoginType(1);

						mapp.setUser(user);

						postEvent(new UserLogonedEvent(user));

						message("注册成功");

						ContainerShow();
						finish();
					}
				}
			}
		}

	};

}
