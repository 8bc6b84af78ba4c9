/*
 * Edits the signed-in user's stored profile: nickname, school, summary, contact fields, public
 * flag and position. The stored user is copied into the fields and into the m_ snapshot, and the
 * position list is fetched to fill the spinner. The right title button posts the field values
 * through lstn_chgprofile; on success that listener writes them back into the stored user,
 * notifies FourthAuthFragment and closes the screen. Back compares the fields with the snapshot
 * and asks for confirmation if anything changed. find must run before bind and rend, since both
 * use the views it looks up.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIRendEvent;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.fragment.FourthAuthFragment;
import cn.selrilia.android.reslib.ui.result.UserPosition;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserProfileEditActivity extends CBaseCommonActivity {

	/**
	 * Used only by the summary watcher to log the current length.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CUserProfileEditActivity.class);

	/**
	 * Only clamps the cursor position in rend; a 25-character stored nickname puts the cursor at
	 * index 20.
	 */
	private static final int NICKNAME_EDITTEXT_MAXLENGTH = 20;
	/**
	 * Enforced by textwatcher, which truncates longer input; it is also the denominator of the
	 * counter text such as "42/150".
	 */
	private static final int DESC_MAX_LENGTH = 150;

	private TitleBar _titlebar_;
	private EditText et_user_nickname, et_user_kindergarten, et_user_summary, et_user_qq, et_user_weixin, et_user_email;
	private TextView tv_user_summarylength, tv_user_contactanoun;
	private ToggleButton tb_user_public;

	private Spinner sp_user_position;
	private ArrayAdapter<String> position_adapter;
	/**
	 * Filled by the position fetch; the spinner row index maps directly to an index in this list.
	 */
	private List<UserPosition.Position> position_items;
	/**
	 * Current spinner choice; it stays 0 and null until onItemSelected runs with loaded items.
	 */
	private int positionid;
	private String positionname;

	/**
	 * Snapshot of the stored user taken in rend; proc_back compares the fields against it, and
	 * proc_submit falls back to the position pair.
	 */
	private String m_nickName;
	private String m_schoolName;
	private String m_desc;
	private String m_qq;
	private String m_wx;
	private String m_email;
	private boolean m_pub;

	private int m_positionid;
	private String m_positionname;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_user_profileedit);
	}

	@Override
	public void find() {
		_titlebar_ = getView(R.id.title_bar);
		et_user_nickname = getView(R.id.et_user_nickname);
		et_user_kindergarten = getView(R.id.et_user_kindergarten);
		et_user_summary = getView(R.id.et_user_summary);
		et_user_qq = getView(R.id.et_user_qq);
		et_user_weixin = getView(R.id.et_user_weixin);
		et_user_email = getView(R.id.et_user_email);
		tb_user_public = getView(R.id.tb_user_public);
		tv_user_summarylength = getView(R.id.tv_user_summarylength);
		tv_user_contactanoun = getView(R.id.tv_user_contactanoun);

		sp_user_position = getView(R.id.sp_user_position);
	}

	@Override
	public void bind() {
		// Both title buttons share one listener, which dispatches on the view id.
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);

		et_user_summary.addTextChangedListener(textwatcher);
		// Lets the summary box scroll its own text inside a scrolling parent.
		et_user_summary.setOnTouchListener(touchelistener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setTitleText(R.string.user_editinfo);
		_titlebar_.setBtnRight(R.string._save_);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);

		String anoun = getString(R.string.user_contact_anoun_info);
		// Wraps the announcement in red asterisks; Html.fromHtml turns the font tags into colored
		// spans.
		anoun = "<font color='red'>*</font> " + anoun + " <font color='red'>*</font>";
		tv_user_contactanoun.setText(Html.fromHtml(anoun));

		// With no stored user the fields keep their layout contents and the snapshot stays null,
		// false and 0.
		User user = mapp.getUser_2();
		if (user != null) {
			m_nickName = user.getNickName();
			m_schoolName = user.getSchoolName();
			m_desc = user.getIntroduce();
			m_qq = user.getQq();
			m_wx = user.getWx();
			m_email = user.getEmail();
			m_pub = user.isPub();

			m_positionid = user.getPositionId();
			m_positionname = user.getPositionName();

			if (StringUtils.NotEmpty(m_nickName)) {
				et_user_nickname.setText(m_nickName);
				// Places the cursor at the end of the nickname, capped at
				// NICKNAME_EDITTEXT_MAXLENGTH.
				et_user_nickname.setSelection(m_nickName.length() <= NICKNAME_EDITTEXT_MAXLENGTH ? m_nickName.length() : NICKNAME_EDITTEXT_MAXLENGTH);
			} else {
				et_user_nickname.setText("");
			}

			et_user_kindergarten.setText(StringUtils.IsEmpty(m_schoolName) ? "" : m_schoolName);
			et_user_summary.setText(StringUtils.IsEmpty(m_desc) ? "" : m_desc);
			et_user_qq.setText(StringUtils.IsEmpty(m_qq) ? "" : m_qq);
			et_user_weixin.setText(StringUtils.IsEmpty(m_wx) ? "" : m_wx);
			et_user_email.setText(StringUtils.IsEmpty(m_email) ? "" : m_email);
			tb_user_public.setChecked(m_pub);
			// Counter starts from the summary text as it now stands in the field.
			tv_user_summarylength.setText(et_user_summary.getText().toString().length() + "/" + DESC_MAX_LENGTH);
		}

		// Adapter starts empty; lstn_getposition fills it once the position list arrives.
		position_adapter = new ArrayAdapter<String>(_container_, R.layout.item_spinner);
		position_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_user_position.setAdapter(position_adapter);
		sp_user_position.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guards against selections made before the list loads or beyond its end.
				if (position_items != null && position_items.size() != 0 && position <= position_items.size() - 1) {
					positionid = position_items.get(position).id;
					positionname = position_items.get(position).name;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void post() {
		execute_getposition();
	}

	@Override
	public void _destroy() {
		super._destroy();
		_destroy_logout();
		// Cancels every background task this screen may have started, so no listener renders into
		// a destroyed activity.
		destroy_chgprofile();
		destroy_getposition();
	}

	@Override
	public void cancel_loaddata() {
		// Unlike _destroy, this leaves the position fetch running.
		_destroy_logout();
		destroy_chgprofile();
	}

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_left_btn:
				proc_back();
				break;
			case R.id.title_right_btn:
				proc_submit();
				break;
			default:
				break;
			}
		}
	};

	private void proc_submit() {
		// 如果当前不是登录状态，则转到登录界面
		if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
			UserLogonShow();
		} else {
			String nickname = et_user_nickname.getText().toString();
			if (StringUtils.IsEmpty(nickname)) {
				toast("请输入用户昵称");
			} else {
				String schoolname = et_user_kindergarten.getText().toString();
				String summary = et_user_summary.getText().toString();
				String qq = et_user_qq.getText().toString();
				String wx = et_user_weixin.getText().toString();
				String email = et_user_email.getText().toString();
				boolean pub = tb_user_public.isChecked();

				// Spinner values win only when set: with positionid 0 and m_positionid 3, 3 is
				// sent. The id and the name fall back separately, by positivity and by null.
				execute_chgprofile(nickname, schoolname, summary, qq, wx, email, pub, positionid > 0 ? positionid : m_positionid, positionname != null ? positionname : m_positionname);
			}
		}
	}

	private void proc_back() {
		// Position counts as unchanged when either id is not positive: stored 0 with a chosen 5
		// leaves without a prompt.
		if (TextUtils.equals(et_user_nickname.getText().toString(), m_nickName) && TextUtils.equals(et_user_kindergarten.getText().toString(), m_schoolName)
				&& TextUtils.equals(et_user_summary.getText().toString(), m_desc) && TextUtils.equals(et_user_qq.getText().toString(), m_qq)
				&& TextUtils.equals(et_user_weixin.getText().toString(), m_wx) && TextUtils.equals(et_user_email.getText().toString(), m_email) && tb_user_public.isChecked() == m_pub
				&& (m_positionid <= 0 || positionid <= 0 || m_positionid == positionid)) {
			finish();
		} else {
			// Confirm discards the edits and closes; cancel only dismisses the dialog and stays on
			// the screen.
			new AlertDialog.Builder(_container_).setTitle("还未保存信息，确定取消吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// Only the first back event is intercepted; auto-repeats go to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			proc_back();
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	private TextWatcher textwatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			logger.info("count=" + s.length());
			if (s.length() > DESC_MAX_LENGTH) {
				// setText re-enters this watcher with exactly 150 characters, and that nested call
				// takes the else branch. The lines after it then set the counter back to red, so
				// red is what remains.
				et_user_summary.setText(s.subSequence(0, DESC_MAX_LENGTH));
				et_user_summary.setSelection(DESC_MAX_LENGTH);
				tv_user_summarylength.setText(DESC_MAX_LENGTH + "/" + DESC_MAX_LENGTH);
				tv_user_summarylength.setTextColor(getResources().getColor(R.color.red));
			} else {
				tv_user_summarylength.setText(s.length() + "/" + DESC_MAX_LENGTH);
				tv_user_summarylength.setTextColor(getResources().getColor(R.color.user_info_input_text_tip_color));
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnTouchListener touchelistener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Asks the parent not to intercept while the summary is touched, and releases it on
			// ACTION_UP. Returning false lets the EditText still handle the touch.
			v.performClick();
			switch (v.getId()) {
			case R.id.et_user_summary:
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				break;
			}
			return false;
		}
	};

	/**
	 * Kept so destroy_chgprofile can cancel the request.
	 */
	AsyncTask<Object, Void, Result> task_chgprofile;
	protected void execute_chgprofile(String nickname, String schoolname, String introduce, String qq, String weixin, String email, boolean ispub, int positionid, String positionname) {
		// The nine arguments are positional; preload casts them back in this exact order, so the
		// two must change together.
		task_chgprofile = new ProviderConnector<Result>(_context_, lstn_chgprofile).execute(nickname, schoolname, introduce, qq, weixin, email, ispub, positionid, positionname);
	}

	protected void destroy_chgprofile() {
		if (task_chgprofile != null) task_chgprofile.cancel(true);
	}

	private Listener<Result> lstn_chgprofile = new Listener<Result>() {

		private String nickname;
		private String schoolname;
		private String introduce;
		private String qq;
		private String weixin;
		private String email;
		private boolean ispub;
		private int posid;
		private String posname;

		@Override
		public void preload(Object... args) throws ZuvException {
			// Fails before any network call if no user is stored; 101 signals a wrong argument
			// count.
			if (mapp.getUser_2() == null) throw new ZuvException("用户尚未登录.", 20737);

			if (args == null || args.length != 9) throw new ZuvException("参数错误.", 101);

			nickname = (String) args[0];
			schoolname = (String) args[1];
			introduce = (String) args[2];
			qq = (String) args[3];
			weixin = (String) args[4];
			email = (String) args[5];
			// ispub and positionid arrive boxed through the varargs call, so these casts unbox
			// them.
			ispub = (Boolean) args[6];
			posid = (Integer) args[7];
			posname = (String) args[8];
		}

		@Override
		public Result loading() throws ZuvException {
			// Targets the current user's own record by id.
			String _url = mapp.getAuthURL("/um/users/" + mapp.getUserId_2());
			// A TreeMap sends the keys in sorted order. positionid is added only when positive,
			// and posname is never sent.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("nickname", nickname);
			_params.put("schoolname", schoolname);
			_params.put("introduce", introduce);
			_params.put("qq", qq);
			_params.put("weixin", weixin);
			_params.put("email", email);
			_params.put("ispub", ispub);
			if (posid > 0) _params.put("positionid", posid);

			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.post_json(_url, _params, Result.class);
		}

		@Override
		public void render(Result result) {
			loading_hide();
			if (result != null) {
				// A stale token triggers logout only if the logon screen was shown; otherwise the
				// result is treated as a normal reply.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					if (!result.isSuccess()) {
						message(result.getDescription());
					} else {
						// Stores the submitted values, not data from the reply; position fields
						// change only when a usable value was sent.
						User user = mapp.getUser_2();
						user.setNickName(nickname);
						user.setSchoolName(schoolname);
						user.setIntroduce(introduce);
						user.setQq(qq);
						user.setWx(weixin);
						user.setEmail(email);
						user.setPub(ispub);
						if (posid > 0) user.setPositionId(posid);
						if (posname != null) user.setPositionName(posname);
						mapp.setUser(user);
						toast("修改成功");
						// Tells FourthAuthFragment to re-render with the new profile before this
						// screen closes.
						postEvent(new UIRendEvent(FourthAuthFragment.class));
						finish();
					}
				}
			}
		}
	};

	AsyncTask<Object, Void, UserPosition> task_getposition;
	protected void execute_getposition() {
		// No arguments are passed; preload for this listener ignores them.
		task_getposition = new ProviderConnector<UserPosition>(_context_, lstn_getposition).execute();
	}

	protected void destroy_getposition() {
		if (task_getposition != null) task_getposition.cancel(true);
	}

	private Listener<UserPosition> lstn_getposition = new Listener<UserPosition>() {
		@Override
		public void preload(Object... args) throws ZuvException {
		}

		@Override
		public UserPosition loading() throws ZuvException {
			String _url = mapp.getAuthURL("/um/users/position");
			ProviderCaller<UserPosition> caller = mapp.getCaller();
			return caller.get(_url, null, UserPosition.class);
		}

		@Override
		public void render(UserPosition result) {
			// Hides the loading indicator before inspecting the result, so it is hidden even on a
			// null result.
			loading_hide();
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else {
					if (!result.isSuccess()) {
						message(result.getDescription());
					} else {
						// The adapter is cleared and refilled only when the list is non-empty; an
						// empty reply keeps the old rows.
						position_items = result.getData().items;
						if (position_items != null && position_items.size() != 0) {
							position_adapter.clear();
							int index = 0;
							for (int i = 0; i < position_items.size(); i++) {
								UserPosition.Position item = position_items.get(i);
								position_adapter.add(item.name);
								// Preselects the row with the stored id, and the last match wins.
								// With stored id 7 at row 2, index is 2; with no match it stays 0.
								if (m_positionid == item.id) index = i;
							}
							// Applies the preselection.
							sp_user_position.setSelection(index, true);
						}
					}
				}
			}
		}
	};
}
