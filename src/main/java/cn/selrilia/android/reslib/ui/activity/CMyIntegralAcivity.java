/*
 * Shows the user's credit total in a list header and, below it, two always-expanded task groups
 * fetched from the credits task-info endpoint. find inflates the header and looks up the views,
 * rend sets up the title bar and an empty IntegralAdapter and attaches the header, and post starts
 * one request through ProviderConnector with lstn_taskinfos. The listener's render writes the
 * score, rebuilds both groups with their child lists and expands them, while m_is_loaded keeps
 * execute_posttaskinfos from starting a second request before render has run. _destroy and
 * cancel_loaddata cancel the stored task.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.IntegralAdapter;
import cn.selrilia.android.reslib.ui.result.TaskInfoResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 我的积分
 */
public class CMyIntegralAcivity extends CBaseFragmentActivity {

	private final static Logger logger = LoggerFactory
			.getLogger(CMyIntegralAcivity.class);

	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private ExpandableListView m_lv_score_eapand;
	private IntegralAdapter m_adapter;

	
	/**
	 * Handle of the last started request, kept so destroy_posttaskinfos can cancel it; it is never
	 * reset to null.
	 */
	private AsyncTask<Object, Void, TaskInfoResult> task_taskinfos;

	/**
	 * True while no request is outstanding: execute_posttaskinfos sets it false before starting a
	 * task and render sets it back to true, so repeated post calls cannot stack up requests.
	 */
	private boolean m_is_loaded = true;
	
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_my_integral);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_messageview_ = (CMessageView) getView(R.id.loading);
		m_lv_score_eapand = (ExpandableListView) getView(R.id.lv_integral_expand);
		// The header is inflated against the list for its layout params but not attached (false);
		// rend attaches it with addHeaderView, so find has to run before rend uses m_header.
		m_header=LayoutInflater.from(_context_).inflate(R.layout.activity_my_integral_header, m_lv_score_eapand, false);
		m_tv_header_score = (TextView) getView(m_header, R.id.tv_header_score);
	}

	private  View m_header;
	private TextView m_tv_header_score;
	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(R.string.score_my);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		// A null indicator removes the default expand arrow, since groups here are always
		// expanded.
		m_lv_score_eapand.setGroupIndicator(null);
		m_adapter = new IntegralAdapter(_context_, mapp, _container_,
				new ArrayList<String>(),
				new ArrayList<List<IntegralAdapter.IntegralItem>>());
		// The header is added before setAdapter, the order older ListView versions require for
		// header views.
		m_lv_score_eapand.addHeaderView(m_header);
		m_lv_score_eapand.setAdapter(m_adapter);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		m_lv_score_eapand
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning true consumes every group click, so the groups that render
						// expands cannot be collapsed by tapping.
						return true;
					}
				});
	}

	@Override
	public void post() {
		lstn_taskinfos.setMessageView(_messageview_);
		execute_posttaskinfos();
	}

	@Override
	public void _destroy() {
		super._destroy();
		_destroy_logout();
		destroy_posttaskinfos();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		_destroy_logout();
		destroy_posttaskinfos();
	}

	private Listener<TaskInfoResult> lstn_taskinfos = new Listener<TaskInfoResult>() {

		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public TaskInfoResult loading() throws ZuvException {

			final String _url = mapp.getApisURL("/credits/usercredittaskinfo");
			ProviderCaller<TaskInfoResult> caller = mapp.getCaller();
			return caller.get(_url, null, TaskInfoResult.class);

		}

		@Override
		public void render(TaskInfoResult result) {
			// Reset before any early return, so a null, failed or empty result still lets a later
			// execute_posttaskinfos start a new request.
			m_is_loaded = true;
			if (result == null)
				return;

			// An invalid token, with UserLogonShow returning true, logs the user out and closes
			// this screen instead of showing the result.
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				finish();
				return;
			}
			if (!result.isSuccess()) {
				toast(result.getDescription());
			} else {
				if (result.getData() == null) {
					message("暂无数据");
				} else {
					
					int score=result.getData().getCredits();
					m_tv_header_score.setText(String.valueOf(score));
						
					// Groups and children are cleared and both groups re-added on each load, so a
					// repeated load does not duplicate them; group 0 is always the daily tasks and
					// group 1 the one-time tasks.
					m_adapter.clearGroups();
					m_adapter.clearChilds();
					
					m_adapter.addGroupItem(CMyIntegralAcivity.this
							.getString(R.string.score_task_everyday));
					m_adapter.addGroupItem(CMyIntegralAcivity.this
							.getString(R.string.score_task_onetime));

					List<TaskInfoResult.TaskInfoItem> everydays = result
							.getData().getPerdaytasks();
					List<TaskInfoResult.TaskInfoItem> onetimes = result
							.getData().getOnetimetasks();
					// Each group gets exactly one child list, empty when the server sent none, so
					// child index matches group index: with no daily tasks and three one-time
					// tasks the adapter holds an empty list for group 0 and three items for group
					// 1.
					if (everydays != null && !everydays.isEmpty()) {
						List<IntegralAdapter.IntegralItem> items = new ArrayList<IntegralAdapter.IntegralItem>();
						IntegralAdapter.IntegralItem item;
						for (TaskInfoResult.TaskInfoItem everydayItem : everydays) {
							item = new IntegralAdapter.IntegralItem(
									everydayItem.getIconfile(),
									everydayItem.getTaskname(),
									everydayItem.getTaskcredits(),
									everydayItem.isIsfinished());
							items.add(item);
						}
						m_adapter.addChildItem(items);
					} else {
						m_adapter.addChildItem(new ArrayList<IntegralAdapter.IntegralItem>());
					}
					if (onetimes != null && !onetimes.isEmpty()) {
						List<IntegralAdapter.IntegralItem> items = new ArrayList<IntegralAdapter.IntegralItem>();
						IntegralAdapter.IntegralItem item;
						for (TaskInfoResult.TaskInfoItem onetimeItem : onetimes) {
							item = new IntegralAdapter.IntegralItem(
									onetimeItem.getIconfile(),
									onetimeItem.getTaskname(),
									onetimeItem.getTaskcredits(),
									onetimeItem.isIsfinished());
							items.add(item);
						}
						m_adapter.addChildItem(items);
					} else {
						m_adapter.addChildItem(new ArrayList<IntegralAdapter.IntegralItem>());
					}

					// After the two addGroupItem calls the count is 2, so both groups are expanded
					// and hide is reached.
					if (m_adapter.getGroupCount() != 0)
						for (int i = 0; i < m_adapter.getGroupCount(); i++) {
							m_lv_score_eapand.expandGroup(i);
						}
					m_adapter.notifyDataSetChanged();
					if (m_adapter.getGroupCount() > 0)
						hide();
				}
			}
		}
	};

	protected void execute_posttaskinfos() {
		if (!m_is_loaded)
			return;
		m_is_loaded = false;
		task_taskinfos = new ProviderConnector<TaskInfoResult>(_context_,
				lstn_taskinfos).execute();
	}

	/**
	 * cancel(true) also asks AsyncTask to interrupt the thread running loading.
	 */
	protected void destroy_posttaskinfos() {
		if (task_taskinfos != null) {
			logger.debug("runing : "
					+ (task_taskinfos.getStatus() == AsyncTask.Status.RUNNING));
			task_taskinfos.cancel(true);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
