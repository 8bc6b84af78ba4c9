/*
 * Lets the user toggle grade tags in a grid and posts the selection back through an event.
 * Preselected grades arrive in the "grades" extra and are copied into a selection list. The grid's
 * contents are fetched from the tags API on a task started in post(). Tapping a cell toggles the
 * grade's membership in the selection and restyles that cell at once, while the adapter's convert
 * reads the same list so rebound cells stay consistent. Confirming appends an empty-string marker,
 * posts a RefreshReelEvent with code 2 and finishes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshReelEvent;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.NsmTags;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CReelGradesActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CReelGradesActivity.class);

	private TitleBar _titlebar_;

	private FixedGridView m_gv_grades;

	/**
	 * Grades supplied by the caller; null when the extra is absent.
	 */
	private List<String> m_reel_grades;
	/**
	 * Current selection, shared by the item click handler, the adapter's convert and proc_confirm.
	 * A grade counts as selected exactly when it is in this list.
	 */
	private List<String> m_list_selected_grades;

	private ZuvAdapter<String> m_grades_adapter;

	/**
	 * Handle to the loading task, kept so _destroy and cancel_loaddata can cancel it.
	 */
	private AsyncTask<Object, Void, NsmTags> task_grades;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_reel_grades);
		// A separate list is used so toggling never changes m_reel_grades itself.
		m_list_selected_grades = new ArrayList<String>();
		m_reel_grades = getIntent().getStringArrayListExtra("grades");
		if (m_reel_grades != null) {
			for (String reel_grade : m_reel_grades) {
				m_list_selected_grades.add(reel_grade);
			}
		}
	}

	@Override
	public void find() {
		_titlebar_ = getView(R.id.title_bar);
		m_gv_grades = (FixedGridView) getView(R.id.gv_grades);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		_titlebar_.setBtnRightOnclickListener(clicklistener);
		m_gv_grades.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only the tapped cell is restyled, without notifyDataSetChanged. The colours and
				// backgrounds must match those chosen in convert, or rebinding would show a
				// different state.
				TextView tv_grade = getView(view, R.id.tv_tag);

				String grade = m_grades_adapter.getItem(position);
				if (StringUtils.NotEmpty(grade) && m_list_selected_grades.contains(grade)) { // 已包含-取消选中
					m_list_selected_grades.remove(grade);
					tv_grade.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color5));
					tv_grade.setBackgroundResource(R.drawable.bg_reel_tag_white);
				} else { // 未包含-选中
					m_list_selected_grades.add(grade);
					tv_grade.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
					tv_grade.setBackgroundResource(R.drawable.bg_reel_tag_red);
				}

			}
		});
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setTitleText(R.string.reel_edit_grades_title);
		_titlebar_.setBtnRight(R.string._determine_);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);

		// The adapter starts with no items and is filled by lstn_grades.render. Each bind decides
		// colour and background from the selection list, so recycled views show the right state.
		m_grades_adapter = new ZuvAdapter<String>(_context_, null, R.layout.activity_reel_edit_tag_item) {
			@Override
			public void convert(ZuvViewHolder holder, String t) {
				holder.setVisible(R.id.iv_del, false);
				holder.setVisible(R.id.iv_add_new, false);
				holder.setVisible(R.id.tv_tag, true);
				holder.setText(R.id.tv_tag, t);
				holder.setTextColor(R.id.tv_tag,
						ContextCompat.getColor(_context_,
								(!m_list_selected_grades.contains(t)) ? R.color.reel_edit_color5 : R.color.reel_edit_color3));
				holder.setBackgroundResource(R.id.tv_tag,
						(!m_list_selected_grades.contains(t)) ? R.drawable.bg_reel_tag_white : R.drawable.bg_reel_tag_red);
			}
		};

		m_gv_grades.setAdapter(m_grades_adapter);
	}

	@Override
	public void post() {
		execute_posttags();
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_posttags();
	}

	@Override
	public void cancel_loaddata() {
		destroy_posttags();
	}

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				CReelGradesActivity.this.finish();
				break;
			case R.id.title_right_btn:
				proc_confirm();
				break;
			}
		}
	};

	private void proc_confirm() {
		// With nothing selected the user is asked to confirm. "Cancel" keeps the screen open, and
		// "OK" still posts a list holding only the marker.
		if (m_list_selected_grades == null || m_list_selected_grades.size() == 0) {
			new AlertDialog.Builder(_container_).setMessage("当前没有选择任何年级，确认退出吗？").setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_list_selected_grades.add("");
							postEvent(new RefreshReelEvent(2, m_list_selected_grades));
							CReelGradesActivity.this.finish();
						}
					}).create().show();
		} else {
			// The posted list therefore always ends with "" and is never empty. For example, two
			// selected grades post three entries.
			m_list_selected_grades.add(""); // 提交时追加空字符串标识
			postEvent(new RefreshReelEvent(2, m_list_selected_grades));
			CReelGradesActivity.this.finish();
		}
	}

	/**
	 * Drives the grade load through ProviderConnector: loading() performs the GET and render()
	 * fills the grid with the result.
	 */
	private Listener<NsmTags> lstn_grades = new Listener<NsmTags>() {

		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public NsmTags loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/tags");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("type", 1); // 类型：年级

			ProviderCaller<NsmTags> caller = mapp.getCaller();
			return caller.get(_url, _params, NsmTags.class);
		}

		@Override
		public void render(NsmTags result) {
			// Only a successful response with a nonzero totalcnt replaces the grid. Any other
			// outcome leaves the grid unchanged, at first empty, and shows no message.
			if (result != null && result.isSuccess() && result.getData() != null && result.getData().getTotalcnt() != 0) {
				m_grades_adapter.clear();
				for (NsmTags.Tag grade : result.getData().getTags()) {
					// Only tag names are kept, so selection matching is done on the name string.
					m_grades_adapter.add(grade.getName());
				}
				m_grades_adapter.notifyDataSetChanged();
			}
		}

	};

	protected void execute_posttags() {
		task_grades = new ProviderConnector<NsmTags>(_context_, lstn_grades).execute();
	}

	/**
	 * Called from both _destroy and cancel_loaddata. cancel(true) also interrupts a running task,
	 * and the log records whether it was still running at that moment.
	 */
	protected void destroy_posttags() {
		if (task_grades != null) {
			logger.debug(new StringBuilder().append("runing : ").append(task_grades.getStatus() == AsyncTask.Status.RUNNING).toString());
			task_grades.cancel(true);
		}
	}
}
