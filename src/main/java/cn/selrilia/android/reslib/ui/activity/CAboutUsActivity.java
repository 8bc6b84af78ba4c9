/*
 * Shows the about-us screen: a title bar with a back button, the app version, and a clause link.
 * The link opens a legal-document URL fetched from the server. The fetch runs as an AsyncTask
 * through ProviderConnector, driven by the listener's preload/loading/render callbacks. A
 * successful render stores the URL in a shared field that the click handler reads. The task is
 * cancelled when the activity is destroyed or its loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.AboutUsClauseResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CAboutUsActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CAboutUsActivity.class);

	/**
	 * Holds the running fetch so it can be cancelled; stays null until post() starts it.
	 */
	AsyncTask<Object, Void, AboutUsClauseResult> task_getClause;

	private TitleBar tb_aboutus;

	private TextView tv_aboutus_version;

	private TextView tv_aboutus_clause;

	/**
	 * Stays null until a successful response arrives. Until then, and after a failed response,
	 * tapping the clause does nothing.
	 */
	private String url = null;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.title_left_btn:
					finish();
					break;

				case R.id.tv_aboutus_clause:
					// This guard makes an early tap a no-op instead of opening the viewer with a
					// null or empty URL.
					if(StringUtils.NotEmpty(url)) {
						CAboutUsActivity.this.ViewerShow(url);
					}
					break;

				default:
					break;
			}

		}
	};

	private Listener<AboutUsClauseResult> listener = new Listener<AboutUsClauseResult>() {

		@Override
		public void preload(Object... args) throws ZuvException {}

		@Override
		public AboutUsClauseResult loading() throws ZuvException {
			final String _url = mapp.getApisURL("/config/legaldocs");
			ProviderCaller<AboutUsClauseResult> caller = mapp.getCaller();
			// The null argument is passed as the request's second parameter to caller.get; the
			// JSON response is mapped onto AboutUsClauseResult.
			AboutUsClauseResult result = caller.get(_url, null, AboutUsClauseResult.class);
			return result;
		}

		@Override
		public void render(AboutUsClauseResult result) {

			// A null result is ignored silently.
			if (result != null) {

				if (!result.isSuccess()) {
					// On a failed result the server's description is shown and url is left
					// unchanged.
					message(result.getDescription());
				} else {
					url = result.getData().getLegalurl();
				}

			}

		}

	};


	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
	}


	@Override
	public void find() {
		tb_aboutus = (TitleBar) getView(R.id.title_bar);
		tv_aboutus_version = (TextView) getView(R.id.tv_aboutus_version);
		tv_aboutus_clause = (TextView) getView(R.id.tv_aboutus_clause);
	}


	@Override
	public void bind() {
		tb_aboutus.setBtnLeftOnclickListener(onClickListener);
		tv_aboutus_clause.setOnClickListener(onClickListener);
	}


	@Override
	public void rend() {
		tb_aboutus.setVisibility(View.VISIBLE, View.GONE);
		tb_aboutus.setTitleText(R.string.user_setting_aboutus);
		tb_aboutus.setBtnLeftImage(R.mipmap.public_title_back);

		// For version name "1.2" and code 5 this shows "V1.2( build5 )".
		tv_aboutus_version.setText("V"+mapp.getAppVerName()+"( build"+mapp.getAppVerCode()+" )");

	}


	@Override
	public void post() {
		execute_getClause();
	}

	@Override
	public void _destroy() {
		super._destroy();
		// The base teardown runs first; the fetch task is then cancelled so render cannot run on a
		// destroyed screen.
		destory_getClause();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getClause();
	}

	private void execute_getClause() {
		// The returned AsyncTask is stored, replacing any earlier one without cancelling it.
		task_getClause = new ProviderConnector<AboutUsClauseResult>(_context_, listener).execute();
	}

	protected void destory_getClause() {
		if (task_getClause != null) {
			logger.debug("runing : " + (task_getClause.getStatus() == AsyncTask.Status.RUNNING));
			// cancel(true) may interrupt the task's thread; the status logged just before only
			// reports whether it was still running.
			task_getClause.cancel(true);
		}
	}
}
