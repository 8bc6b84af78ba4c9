/*
 * Shows a paged list of resources under one top catalog and lets the user narrow it with a
 * two-level catalog picker, a grade tag and a sort order, each in its own drop-down panel. Intent
 * extras give the top catalog and an optional sub catalog. find, bind, rend and post then fetch
 * views, wire listeners, build adapters and start the first load, and each of these uses fields
 * set by the one before it. Every change of category, grade or sort resets rec_start to 0 and
 * calls execute_postpager, which runs lstn_resourcepager on a ProviderConnector task: preload
 * unpacks the arguments, loading fetches one page from the server and render replaces or appends
 * list rows. Showing or hiding any panel first closes the other two if they are open.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.SrvDataSyncEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.NsmTags;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All three panels and every page load read the selection fields below, so a handler that changes
 * a filter must update these fields before it calls execute_postpager.
 */
public class CResourceSpecialTypedActivity extends CBaseFragmentActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(CResourceSpecialTypedActivity.class);

	private TitleBar _titlebar_;
	private CMessageView _messageview_;

	private ImageView res_restype_top; // 回到顶部
	/**
	 * Only the zero check in rend reads this value: 0 makes the category label read 全部 instead of
	 * the selected catalog name.
	 */
	private int m_from = 0;
	/**
	 * When false, rend disables the grade selector and forces gradeid to 0, so no tagid goes into
	 * any request.
	 */
	private boolean is_has_grade = false;

	private View ll_type, ll_grade, ll_filter; // 热门类型分类
	private ImageView res_type_arrow, res_grade_arrow, res_filter_arrow;
	private TextView res_type, res_grade, res_filter;
	private LinearLayout type_layout;

	// 分页list数据及分页
	private CListView lv_resource;
	private ZuvAdapter<Resource> resource_adapter;

	// 筛选条件
	private LinearLayout filter_layout; // 排序弹出层
	private ListView lv_filter; // 当前资源的排序选择

	/**
	 * Sent as tagid. The value 0 means no grade filter and is left out of the query.
	 */
	private int gradeid = 0; // 当前gradeid
	private String filter = ""; // 排序方式，空为默认
	private String top_catname = "";
	/**
	 * The catalog id and name sent with every page request. Both start from the intent extras and
	 * are replaced when a type is chosen.
	 */
	private String final_seleted_catname = "";
	private long top_catid; // 主分类id
	private long final_selected_catid; // 当前选中的分类id
	/**
	 * Index into filter_list. The filter adapter highlights the entry at this index, matching rows
	 * by Filter id.
	 */
	private int current_selected_filter_pos = 0; // 主排序选择
	private int current_selected_grade_pos = 0; // 年级选择

	// 资源详情类型数据及展示
	private boolean is_type_showing = false, is_grade_showing = false,
			is_filter_showing = false; // 资源类型是否弹出

	private List<Catalog> second_types;
	private List<Catalog> third_types;
	/**
	 * The second-level entry tapped while the panel is open. It is set to null whenever the panel
	 * hides, and the second adapter then highlights by current_selected_second_catid instead.
	 */
	private Catalog selected_second_type;
	/**
	 * The committed second and third levels. They are set only when a third-level entry is tapped.
	 */
	private Catalog final_second_type, final_third_type;

	private long current_selected_second_catid; // 记录当前选择的二级类id
	private long current_selected_third_catid; // 记录当前选择的三级类id

	private ZuvAdapter<Catalog> second_types_adapter, third_types_adapter;

	private LinearLayout grade_layout; // 年级弹出层
	private ListView lv_grade;
	private ListView lv_second_type, lv_third_type;
	private List<NsmTags.Tag> grade_list;
	/**
	 * Sort choices shown in the filter panel. They are rebuilt each time the panel opens.
	 */
	private List<Filter> filter_list;
	// 主排序集合
	private ZuvAdapter<Filter> filter_adapter;
	private ZuvAdapter<NsmTags.Tag> gradeAdapter;

	@Override
	public void prev(Bundle savedInstanceState) {
		// Reads the intent extras and works out the starting selection before any views exist.
		super.prev(savedInstanceState);

		setContentView(R.layout.activity_resource_specialtyped);

		setStopLoadDataOnPause(true);

		m_from = getIntent().getIntExtra("res_type_from", 0);
		is_has_grade = getIntent().getBooleanExtra(
				"res_type_cat_is_has_grade", false);
		top_catid = getIntent().getLongExtra("res_type_cat_id", 0);
		top_catname = getIntent().getStringExtra(
				"res_type_cat_name");
		long sub_catid = getIntent().getLongExtra(
				"res_cat_sub_cat_id", 0);
		String sub_catname = getIntent().getStringExtra(
				"res_cat_sub_cat_name");

		logger.debug("m_from=" + m_from + ",is_has_grade=" + is_has_grade
				+ "， top_catid=" + top_catid + ", top_catname=" + top_catname
				+ ",sub_catid=" + sub_catid + ",sub_catname=" + sub_catname);
		// A non-zero sub catalog id and a non-empty sub name each override the top values. For
		// example, top 5 with sub 0 loads catalog 5, and top 5 with sub 12 loads catalog 12.
		final_selected_catid = top_catid;
		final_seleted_catname = top_catname;
		if (sub_catid != 0)
			final_selected_catid = sub_catid;
		if (StringUtils.NotEmpty(sub_catname))
			final_seleted_catname = sub_catname;

		// 加载二级、三级类
		second_types = mapp.DbLoadWhere(Catalog.class,
				"parentId=" + top_catid);
		third_types = new ArrayList<Catalog>();
		// This Catalog is built only to carry the chosen id, so the second-level list highlights
		// the entry that matches the incoming selection.
		selected_second_type = new Catalog();
		selected_second_type.setCatalogId(final_selected_catid);
		selected_second_type.setCatalogName(sub_catname);
		current_selected_second_catid = selected_second_type.getCatalogId();
		final_second_type = selected_second_type;

		List<Catalog> t_thirdTypes = mapp.DbLoadWhere(
				Catalog.class, "parentId=" + final_selected_catid);
		// When the chosen catalog has children, a 全部 item with the chosen catalog's own id goes
		// first. current_selected_third_catid then equals final_selected_catid, and that item is
		// shown highlighted. With a null result the id stays 0.
		if (t_thirdTypes != null) {
			Catalog selected_third_type = new Catalog();
			selected_third_type.setCatalogId(final_selected_catid);
			selected_third_type.setCatalogName("全部");
			t_thirdTypes.add(0, selected_third_type);
			current_selected_third_catid = t_thirdTypes.get(0).getCatalogId();
		}
	}

	/**
	 * bind and rend use the views looked up here, so this must run before them.
	 */
	@Override
	public void find() {
		// TOP 回到顶部
		res_restype_top = (ImageView) getView(R.id.res_restype_top);

		_messageview_ = (CMessageView) getView(R.id.loading);
		_titlebar_ = (TitleBar) getView(R.id.title_bar);

		// 热门类型分类
		type_layout = (LinearLayout) getView(R.id.type_layout);
		lv_second_type = (ListView) getView(R.id.lv_second_type);
		lv_third_type = (ListView) getView(R.id.lv_third_type);

		res_type = (TextView) getView(R.id.res_type);
		res_grade = (TextView) getView(R.id.res_grade);
		res_filter = (TextView) getView(R.id.res_filter);
		res_type_arrow = (ImageView) getView(R.id.res_type_arrow);
		res_grade_arrow = (ImageView) getView(R.id.res_grade_arrow);
		res_filter_arrow = (ImageView) getView(R.id.res_filter_arrow);
		res_restype_top = (ImageView) getView(R.id.res_restype_top);

		ll_type = getView(R.id.ll_type);
		ll_grade = getView(R.id.ll_grade);
		ll_filter = getView(R.id.ll_filter);

		// 筛选条件
		filter_layout = (LinearLayout) getView(R.id.filter_layout);
		lv_filter = (ListView) getView(R.id.lv_filter);
		grade_layout = (LinearLayout) getView(R.id.grade_layout);
		lv_grade = (ListView) getView(R.id.lv_grade);

		// 列表
		lv_resource = (CListView) getView(R.id.lv_resource);
	}

	@Override
	public void bind() {
		// A single clickListener serves the title buttons, the three panel headers and the
		// back-to-top button, and it tells them apart by view id.
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		_titlebar_.setBtnRightOnclickListener(clickListener);

		ll_type.setOnClickListener(clickListener);
		ll_grade.setOnClickListener(clickListener);
		ll_filter.setOnClickListener(clickListener);

		res_restype_top.setOnClickListener(clickListener);

		lv_resource.setOnCustomScrollListener(onCustomScrollListener);
		res_restype_top.setOnClickListener(clickListener);

		// Touches on the panel background that its child lists don't consume close the panel on
		// ACTION_DOWN. Returning true consumes every such event.
		type_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showTypes(true);
					break;
				default:
					break;
				}
				return true;
			}
		});

		grade_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showGrade(true);
					break;
				default:
					break;
				}
				return true;
			}
		});

		filter_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					showFilter(true);
					break;
				default:
					break;
				}
				return true;
			}
		});

		lv_second_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					second_types_adapter.notifyDataSetChanged();
					selected_second_type = (Catalog) obj;
					// showTypes gives the 全部 entry the id top_catid, so any other id is a real sub
					// catalog. Its children are loaded into the third list behind a 全部 entry
					// carrying the second's id, and nothing is applied until a third entry is
					// tapped.
					if (selected_second_type.getCatalogId() != top_catid) {
						third_types.clear();
						third_types_adapter.clear();
						third_types = mapp.DbLoadWhere(
								Catalog.class, "parentId="
										+ selected_second_type.getCatalogId());
						// A null result leaves the third list empty, because the adapter was
						// already cleared.
						if (third_types != null) {
							Catalog all = new Catalog();
							all.setCatalogId(selected_second_type
									.getCatalogId());
							all.setCatalogName("全部");
							third_types.add(0, all);
							for (Catalog thirdType : third_types)
								third_types_adapter.add(thirdType);
						}
						third_types_adapter.notifyDataSetChanged();
					} else {
						// 选择全部
						final_selected_catid = top_catid;
						// Choosing 全部 applies at once: the query goes back to the top catalog, the
						// third selection resets to 0, the panel closes and page 0 reloads.
						final_seleted_catname = top_catname;
						current_selected_second_catid = final_selected_catid;
						current_selected_third_catid = 0;
						res_type.setText("全部");
						if ((second_types_adapter != null)
								&& (second_types_adapter.getCount() != 0)) {
							second_types_adapter.clear();
							second_types_adapter.notifyDataSetChanged();
						}
						if ((third_types_adapter != null)
								&& (third_types_adapter.getCount() != 0)) {
							third_types_adapter.clear();
							third_types_adapter.notifyDataSetChanged();
						}
						// The panel hides only if it is open. The visibility and arrow below are
						// set to the closed state either way.
						if (is_type_showing)
							showTypes(true);

						type_layout.setVisibility(View.GONE);
						res_type_arrow
								.setImageResource(R.mipmap.icon_arrow_down);

						// rec_start is the page number. Passing 0 with refresh=true starts over
						// and cancels any running load.
						rec_start = 0;
						execute_postpager(final_selected_catid,
								final_seleted_catname, gradeid, filter,
								rec_start, true);
					}
				}
			}
		});

		lv_third_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					final_third_type = (Catalog) obj;
					// If selected_second_type has been nulled, the previously committed second
					// level is reused.
					final_second_type = (selected_second_type != null) ? selected_second_type
							: final_second_type;

					current_selected_second_catid = final_second_type
							.getCatalogId();
					current_selected_third_catid = final_third_type
							.getCatalogId();
					final_selected_catid = final_third_type.getCatalogId();
					// The third list's 全部 item carries the second's id, so matching ids take the
					// second's name. For example, second 12 "Math" with 全部 (id 12) gives "Math",
					// and third 15 "Algebra" gives "Algebra".
					final_seleted_catname = (final_selected_catid != current_selected_second_catid) ? final_third_type
							.getCatalogName() : final_second_type
							.getCatalogName();

					res_type.setText(final_seleted_catname);

					// The adapters are emptied before the panel closes; showTypes reloads both
					// from the database when it opens again.
					if ((second_types_adapter != null)
							&& (second_types_adapter.getCount() != 0)) {
						second_types_adapter.clear();
						second_types_adapter.notifyDataSetChanged();
					}
					if ((third_types_adapter != null)
							&& (third_types_adapter.getCount() != 0)) {
						third_types_adapter.clear();
						third_types_adapter.notifyDataSetChanged();
					}
					if (is_type_showing)
						showTypes(true);

					type_layout.setVisibility(View.GONE);
					res_type_arrow.setImageResource(R.mipmap.icon_arrow_down);

					rec_start = 0;
					execute_postpager(final_selected_catid,
							final_seleted_catname, gradeid, filter, rec_start,
							true);
				}
			}
		});

		lv_filter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					// The position is stored first so the adapter highlights this entry the next
					// time the panel opens.
					current_selected_filter_pos = position;

					Filter selectedSorting = (Filter) obj;
					// The item was read before this hide, which empties filter_adapter.
					if (is_filter_showing)
						showFilter(true);

					// Choosing the current sort again only closes the panel; no reload happens.
					if (filter.equals(selectedSorting.getTag()))
						return;

					res_filter.setText(selectedSorting.getName());
					filter = selectedSorting.getTag();

					rec_start = 0;
					execute_postpager(final_selected_catid,
							final_seleted_catname, gradeid, filter, rec_start,
							true);
				}
			}
		});

		lv_grade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					// Recorded before the panel hides, for the same reason as in the filter list.
					current_selected_grade_pos = position;

					NsmTags.Tag selectedTag = (NsmTags.Tag) obj;
					if (is_grade_showing)
						showGrade(true);

					// Choosing the current grade again closes the panel without a reload.
					if (gradeid == selectedTag.getTagid())
						return;

					// Tag id 0 restores the default grade label.
					if (selectedTag.getTagid() != 0)
						res_grade.setText(selectedTag.getName());
					else
						res_grade.setText(getString(R.string.resource_grades));
					gradeid = selectedTag.getTagid();

					rec_start = 0;
					execute_postpager(final_selected_catid,
							final_seleted_catname, gradeid, filter, rec_start,
							true);
				}
			}
		});

		lv_resource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					Resource item = (Resource) obj;
					// Marks the resource read for the current user and recolours the tapped row
					// straight away.
					setResRead(item.getResid(), mapp.getUserId_2());
					setReadedColor(_context_, view, item);
					// Defaults give a viewer with the nav bar and without a header. doctype 1 and
					// showstyle values other than 0, 1 and 2 keep these defaults.
					String page = "viewer";
					String url = item.getWeburl();
					boolean pre = false;
					String title = item.getTitle();
					boolean shownavbar = true;
					boolean showheader = false;
					int itemid = item.getResid();
					int notiid = -1;
					int showstyle = item.getShowstyle();
					int doctype = item.getDoctype();
					// Routing depends on showstyle, then doctype. For example, showstyle 0 with
					// doctype 2 opens SeriesShow, showstyle 1 opens a bare viewer, and showstyle 2
					// opens ScoreShow with the redirect. doctypes 0 and 2 also post a StatEvent
					// for the current catalog.
					if (showstyle == 0) {
						if (doctype == 0) {
							page = "viewer";
							shownavbar = true;
							showheader = true;

							StatEvent stat = new StatEvent();
							stat.setStatid(5);
							stat.setPageid(7);
							stat.setCatid((int) final_selected_catid);
							stat.setResid(itemid);
							postEvent(stat);
						} else if (doctype == 1) {
							logger.debug("");
						} else if (doctype == 2) {
							page = "series";

							StatEvent stat = new StatEvent();
							stat.setStatid(5);
							stat.setPageid(7);
							stat.setCatid((int) final_selected_catid);
							stat.setResid(itemid);
							postEvent(stat);

						} else if (doctype == 3) {
							shownavbar = false;
							showheader = false;
						} else if (doctype == 5) {
							page = "viewer";
							shownavbar = true;
							showheader = false;
						} else {
							shownavbar = false;
							showheader = false;
						}
					} else if (showstyle == 1) {
						shownavbar = false;
						showheader = false;
					} else if (showstyle == 2) {
						page = "score";
					}
					// The page name picked above chooses which screen opens. The stat event below
					// is posted for every tapped row.
					if (page.equals("viewer")) {
						ViewerShow(url, pre, title, shownavbar, showheader,
								itemid, notiid);
					} else if (page.equals("series")) {
						SeriesShow(title, itemid, notiid);
					} else if (page.equals("score")) {
						ScoreShow(item.getRedirect(), notiid);
					}

					postPageClickEvent(view);
				}
			}

		});

		// 刷新
		lv_resource.setOnRefreshListener(new CListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh posts a sync event and also reloads page 0 with the current
				// selection.
				postEvent(new SrvDataSyncEvent());
				rec_start = 0;
				execute_postpager(final_selected_catid, final_seleted_catname,
						gradeid, filter, rec_start, true);
			}
		});
		lv_resource.setOnLoadListener(new CListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The next page number goes out as pagenum. With refresh=false the running task is
				// not cancelled and the results are appended.
				rec_start++;
				execute_postpager(final_selected_catid, final_seleted_catname,
						gradeid, filter, rec_start, false);
			}
		});

		// The message view's retry reloads page 0, in the same way as pull-to-refresh.
		_messageview_.setOnRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rec_start = 0;
				execute_postpager(final_selected_catid, final_seleted_catname,
						gradeid, filter, rec_start, true);
			}
		});
	}

	@Override
	public void rend() {
		// 标题栏
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setBtnRightImage(R.mipmap.icon_search_title, true);
		_titlebar_.setTitleText(top_catname);

		// 如果是全部，则显示全部，其它时，显示二级/三级的catName
		res_type.setText((m_from == 0) ? "全部" : final_seleted_catname);

		// Single choice mode keeps at most one checked row in each type list.
		lv_second_type.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv_third_type.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Applied after the grade views exist, because it writes to res_grade and ll_grade.
		setGradeEnable(is_has_grade);

		// 热门类型分类
		second_types_adapter = new ZuvAdapter<Catalog>(this, null,
				R.layout.activity_resource_specialtyped_type_item) {

			@Override
			public void convert(ZuvViewHolder holder, Catalog item) {
				// While the panel is open, the tapped second entry is highlighted in red with the
				// selected background and arrow. After a hide, current_selected_second_catid is
				// used instead. The arrow is hidden on the 全部 row, whose id is top_catid.
				if (selected_second_type != null) {
					holder.setTextColor(
							R.id.tv_type_item,
							ContextCompat.getColor(
									_context_,
									(item.getCatalogId() == selected_second_type
											.getCatalogId()) ? R.color.red
											: R.color.res_words_list_item_text_color333333));
					holder.setBackgroundColor(
							R.id.type_item,
							ContextCompat
									.getColor(
											_context_,
											(item.getCatalogId() == selected_second_type
													.getCatalogId()) ? R.color.resource_type_list_selected
													: R.color.resource_type_list_normal));
					holder.setImageResource(
							_container_,
							R.id.iv_more,
							(item.getCatalogId() == selected_second_type
									.getCatalogId()) ? R.mipmap.icon_chose_arrow_sel
									: R.mipmap.icon_chose_arrow_nor);

					holder.setVisible(R.id.iv_more,
							item.getCatalogId() != top_catid ? true : false);
				} else {
					holder.setTextColor(R.id.tv_type_item, ContextCompat
							.getColor(_context_,
									(item.getCatalogId() == current_selected_second_catid) ? R.color.red
											: R.color.res_words_list_item_text_color333333));
					holder.setBackgroundColor(
							R.id.type_item,
							ContextCompat
									.getColor(
											_context_,
											(item.getCatalogId() == current_selected_second_catid) ? R.color.resource_type_list_selected
													: R.color.resource_type_list_normal));
					holder.setImageResource(
							_container_,
							R.id.iv_more,
							(item.getCatalogId() == current_selected_second_catid) ? R.mipmap.icon_chose_arrow_sel
									: R.mipmap.icon_chose_arrow_nor);

					holder.setVisible(R.id.iv_more,
							item.getCatalogId() != top_catid ? true : false);
				}
				holder.setText(R.id.tv_type_item, item.getCatalogName());
			}
		};
		lv_second_type.setAdapter(second_types_adapter);

		third_types_adapter = new ZuvAdapter<Catalog>(this, null,
				R.layout.activity_resource_specialtyped_type_item) {
			@Override
			public void convert(ZuvViewHolder holder, Catalog item) {
				// Third-level rows never show the arrow. Red marks the row whose id equals
				// current_selected_third_catid.
				holder.setVisible(R.id.iv_more, false);
				holder.setTextColor(R.id.tv_type_item, item.getCatalogId() == current_selected_third_catid ? Color.RED
						: Color.BLACK);
				holder.setText(R.id.tv_type_item, item.getCatalogName());
			}
		};
		lv_third_type.setAdapter(third_types_adapter);

		filter_list = new ArrayList<Filter>();
		filter_adapter = new ZuvAdapter<Filter>(_context_, filter_list,
				R.layout.activity_resource_specialtyped_filter_item) {
			@Override
			public void convert(ZuvViewHolder helper, Filter item) {
				// Highlighting runs only while the stored position lies inside filter_list.
				// Otherwise rows show just their name.
				if (filter_list != null && !filter_list.isEmpty()
						&& filter_list.size() > current_selected_filter_pos) {
					Filter selected = filter_list
							.get(current_selected_filter_pos);
					helper.setTextColor(R.id.tv_order,
							item.getId().equals(selected.getId()) ? Color.RED
									: Color.BLACK);
					helper.setBackgroundColor(
							R.id.filter_item,
							ContextCompat.getColor(_context_, item.getId()
									.equals(selected.getId()) ? R.color.resource_type_list_selected
									: R.color.resource_type_list_normal));
				}
				helper.setText(R.id.tv_order, item.getName());
			}
		};
		lv_filter.setAdapter(filter_adapter);

		grade_list = new ArrayList<NsmTags.Tag>();
		gradeAdapter = new ZuvAdapter<NsmTags.Tag>(_context_, grade_list,
				R.layout.activity_resource_specialtyped_filter_item) {
			@Override
			public void convert(ZuvViewHolder helper, NsmTags.Tag item) {
				// The same guard applies to grade_list and current_selected_grade_pos, with rows
				// matched by tag id.
				if (grade_list != null && !grade_list.isEmpty()
						&& grade_list.size() > current_selected_grade_pos) {
					NsmTags.Tag selected = grade_list.get(current_selected_grade_pos);
					helper.setTextColor(R.id.tv_order,
							item.getTagid() == selected.getTagid() ? Color.RED
									: Color.BLACK);
					helper.setBackgroundColor(
							R.id.filter_item,
							ContextCompat.getColor(_context_, item.getTagid() == selected
									.getTagid() ? R.color.resource_type_list_selected
									: R.color.resource_type_list_normal));
				}
				helper.setText(R.id.tv_order, item.getName());
			}
		};
		lv_grade.setAdapter(gradeAdapter);

		// The resource rows use a separate adapter class, and render fills it.
		resource_adapter = new ResourceAdapter(_context_, _container_, mapp,
				null, false, false);
		lv_resource.setAdapter(resource_adapter);
	}

	@Override
	public void post() {
		rec_start = 0;
		lstn_resourcepager.setMessageView(_messageview_);
		execute_postpager(final_selected_catid, final_seleted_catname, gradeid,
				filter, rec_start, true);
	}

	@Override
	public void _destroy() {
		// Cancels any page task still running once the base teardown has finished.
		super._destroy();
		destroy_postpager();
	}

	@Override
	public void cancel_loaddata() {
		destroy_postpager();
	}

	@Override
	protected void on_page_remain(long remain) {
		StatEvent stat = new StatEvent();
		stat.setStatid(3);
		stat.setPageid(7);
		stat.setCatid((int) final_selected_catid);
		stat.setStaytime(remain);
		postEvent(stat);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_type:
				proc_type();
				break;
			case R.id.ll_grade:
				proc_grade();
				break;
			case R.id.ll_filter:
				proc_filter();
				break;
			case R.id.res_restype_top:
				// Toggles stackFromBottom on and then off so the list is laid out again, and hides
				// the button.
				if (!lv_resource.isStackFromBottom()) {
					lv_resource.setStackFromBottom(true);
				}
				lv_resource.setStackFromBottom(false);
				res_restype_top.setVisibility(View.GONE);
				break;

			case R.id.title_left_btn:
				finish();
				break;

			case R.id.title_right_btn:
				// Closes any open panel, then opens search with the current catalog, grade and
				// sort.
				if (is_filter_showing)
					showFilter(true);
				if (is_type_showing)
					showTypes(true);
				if (is_grade_showing)
					showGrade(true);
				Intent intent_search = new Intent(_context_,
						CResourceSearchActivity.class);
				intent_search.putExtra("res_type_cat_id",
						final_selected_catid);
				intent_search.putExtra("res_resource_grade",
						gradeid);
				intent_search.putExtra("res_resource_filter",
						filter);
				startActivity(intent_search);
				break;
			}
		}
	};

	/**
	 * Passing the current flag toggles the panel: an open panel gets true and hides, and a closed
	 * one gets false and shows.
	 */
	private void proc_type() {
		showTypes(is_type_showing); // Opposite last state
	}

	private void proc_filter() {
		showFilter(is_filter_showing);
	}

	private void proc_grade() {
		showGrade(is_grade_showing);
	}

	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The back-to-top button hides at the first row. Away from it, the button appears only
			// once at least PAGE_SIZE rows are loaded, so with 7 rows it stays hidden.
			if (lv_resource.getFirstVisiblePosition() == 0) {
				res_restype_top.setVisibility(View.GONE);
			} else {
				if (resource_adapter.getCount() >= PAGE_SIZE)
					res_restype_top.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * isShow set to true hides the panel, and false shows it.
	 */
	private void showTypes(boolean isShow) {
		// Each show path first closes the other two panels, so at most one panel is open at a time
		// and these mutual calls stay shallow.
		if (is_filter_showing)
			showFilter(true);
		if (is_grade_showing)
			showGrade(true);

		if (isShow) { // Hide
			is_type_showing = false;
			res_type.setTextColor(ContextCompat.getColor(_context_,
					R.color.res_index_type_text_color666666));
			type_layout.setVisibility(View.GONE);
			res_type_arrow.setImageResource(R.mipmap.icon_arrow_down);

			// Hiding empties both lists and clears selected_second_type, so the next open starts
			// from the committed ids.
			if (second_types_adapter.getCount() != 0) {
				second_types.clear();
				second_types_adapter.clear();
				second_types_adapter.notifyDataSetChanged();
			}
			if (third_types_adapter.getCount() != 0) {
				third_types.clear();
				third_types_adapter.clear();
				third_types_adapter.notifyDataSetChanged();
			}

			selected_second_type = null;

		} else {
			is_type_showing = true;
			res_type.setTextColor(ContextCompat.getColor(_context_, R.color.red));

			type_layout.setVisibility(View.VISIBLE);
			res_type_arrow.setImageResource(R.mipmap.icon_arrow_up);

			// The list is reloaded from the database on each open, with a 全部 entry carrying
			// top_catid first. The second-list click checks for that id.
			second_types = mapp.DbLoadWhere(Catalog.class,
					"parentId=" + top_catid);
			if (second_types != null) {
				Catalog second_all = new Catalog();
				second_all.setCatalogName("全部");
				second_all.setCatalogId(top_catid);
				second_all.setHasGrade(is_has_grade);
				second_types.add(0, second_all);

				second_types_adapter.replaceAll(second_types);
				second_types_adapter.notifyDataSetChanged();
			}

			// The third level is filled only when a real second level was committed. It gets a 全部
			// entry carrying the second's id.
			if (current_selected_second_catid != top_catid) {
				third_types = mapp.DbLoadWhere(Catalog.class,
						"parentId=" + current_selected_second_catid);
				if (third_types != null) {
					Catalog third_all = new Catalog();
					third_all.setCatalogId(current_selected_second_catid);
					third_all.setCatalogName("全部");
					third_types.add(0, third_all);

					third_types_adapter.replaceAll(third_types);
					third_types_adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setGradeEnable(boolean isEnable) {
		// Disabling also clears the grade selection, so gradeid 0 leaves tagid out of requests.
		if (!isEnable) {
			res_grade.setText(getString(R.string.resource_grades));
			current_selected_grade_pos = 0;
			gradeid = 0;
		}
		ll_grade.setEnabled(isEnable);
		res_grade
				.setTextColor(ContextCompat.getColor(_context_, isEnable ? R.color.res_index_type_text_color666666
						: R.color.resource_type_disabled));
		res_grade.setEnabled(isEnable);
		res_grade_arrow.setEnabled(isEnable);
	}

	/**
	 * isShow set to true hides the panel, and false shows it. The list is emptied on both paths.
	 */
	private void showFilter(boolean isShow) {
		if (is_type_showing)
			showTypes(true);
		if (is_grade_showing)
			showGrade(true);

		// Because it is cleared here, the two sort entries are rebuilt every time the panel opens.
		if (filter_adapter.getCount() != 0) {
			filter_adapter.clear();
			filter_adapter.notifyDataSetChanged();
		}

		if (isShow) { // Hide
			is_filter_showing = false;
			res_filter.setTextColor(ContextCompat.getColor(_context_,
					R.color.res_index_type_text_color666666));
			filter_layout.setVisibility(View.GONE);
			res_filter_arrow.setImageResource(R.mipmap.icon_arrow_down);

		} else { // Show
			is_filter_showing = true;
			res_filter.setTextColor(ContextCompat.getColor(_context_, R.color.red));

			filter_layout.setVisibility(View.VISIBLE);
			res_filter_arrow.setImageResource(R.mipmap.icon_arrow_up);

			// The Filter id drives highlighting, the second argument is the label, and the third
			// becomes the sort parameter.
			Filter filter_new = new Filter("1",
					getString(R.string.resource_sort_new),
					getString(R.string.resource_sort_new_en));

			Filter filter_hot = new Filter("2",
					getString(R.string.resource_sort_hot),
					getString(R.string.resource_sort_hot_en));

			filter_adapter.add(filter_new);
			filter_adapter.add(filter_hot);
			filter_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * isShow set to true hides the grade panel, and false shows it after filling it from stored
	 * data.
	 */
	private void showGrade(boolean isShow) {
		if (is_type_showing)
			showTypes(true);
		if (is_filter_showing)
			showFilter(true);

		if (gradeAdapter.getCount() != 0) {
			gradeAdapter.clear();
			gradeAdapter.notifyDataSetChanged();
		}

		if (isShow) { // Hide
			is_grade_showing = false;
			res_grade.setTextColor(ContextCompat.getColor(_context_,
					R.color.res_index_type_text_color666666));
			grade_layout.setVisibility(View.GONE);
			res_grade_arrow.setImageResource(R.mipmap.icon_arrow_down);
		} else { // Show
			is_grade_showing = true;
			res_grade.setTextColor(ContextCompat.getColor(_context_, R.color.red));

			grade_layout.setVisibility(View.VISIBLE);
			res_grade_arrow.setImageResource(R.mipmap.icon_arrow_up);

			// Grade tags come from a stored TreeMap and are added in its key order. Each value is
			// cast to NsmTags.Tag.
			TreeMap<String, Object> grades_map = mapp
					.VarLoad("res_resource_grade");
			if ((grades_map != null) && !grades_map.isEmpty()) {
				Iterator<String> iterator = grades_map.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					NsmTags.Tag filter = (NsmTags.Tag) grades_map.get(key);
					gradeAdapter.add(filter);
				}
				gradeAdapter.notifyDataSetChanged();
			}
			logger.debug("grades size=" + grade_list.size());
			// When no stored grades exist, a sync event is posted. The panel stays open but empty.
			if (gradeAdapter.isEmpty()) {
				postEvent(new SrvDataSyncEvent());
			}
		}
	}

	/**
	 * Sent as pagesize. A page with fewer docs turns load-more off, and the back-to-top button
	 * needs at least this many rows.
	 */
	int PAGE_SIZE = 10;
	/**
	 * Zero-based page number. Refresh paths set it to 0, and load-more adds one.
	 */
	int rec_start = 0;
	AsyncTask<Object, Void, ResourcePager> task_resourcepager;

	/**
	 * The six arguments go to the task as Objects in this order and are unboxed by position in
	 * preload, so the order and types must stay in step with it.
	 */
	protected void execute_postpager(long catid, String catname, int gradeid,
			String filter, int start, boolean refresh) {
		if (refresh) {
			destroy_postpager();
			// A cancelled load-more never renders, so its footer is reset here.
			lv_resource.onLoadMoreComplete();
		}
		// A new task replaces the stored reference, so only the latest task can later be
		// cancelled.
		task_resourcepager = new ProviderConnector<>(_context_,
				lstn_resourcepager).execute(catid, catname, gradeid, filter,
				start, refresh);
	}

	protected void destroy_postpager() {
		// cancel(true) asks AsyncTask to interrupt the running task.
		if (task_resourcepager != null) {
			logger.debug("runing : "
					+ (task_resourcepager.getStatus() == AsyncTask.Status.RUNNING));
			task_resourcepager.cancel(true);
		}
	}

	private Listener<ResourcePager> lstn_resourcepager = new Listener<ResourcePager>() {

		// Copies of the six task arguments. preload writes them, and loading and render read them.
		private long _catid_;
		private String _catname_;
		private int _gradeid_;
		private String _filter_;
		private int _start_;
		private boolean _refresh_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly six arguments are required. The casts below expect Long, String, Integer,
			// String, Integer and Boolean.
			if ((params == null) || (params.length != 6)) {
				throw new ZuvException("参数错误.", 101);
			}

			_catid_ = (Long) params[0];
			_catname_ = (String) params[1];
			_gradeid_ = (Integer) params[2];
			_filter_ = (String) params[3];
			_start_ = (Integer) params[4];
			_refresh_ = (Boolean) params[5];
		}

		@Override
		public ResourcePager loading() throws ZuvException {
			// Parameters go into a TreeMap and so are kept in key order. For example, catid 12,
			// gradeid 0, an empty filter and start 2 give catid, catname, pagenum=2 and
			// pagesize=10, with no tagid or sort.
			String _url = mapp
					.getApisURL("/pskb/docs/recoms");
			Map<String, Object> _params = new TreeMap<String, Object>();
			// An id of -1 leaves out both catalog parameters.
			if (_catid_ != -1) {
				_params.put("catid", _catid_);
				_params.put("catname", _catname_);
			}
			if (_gradeid_ != 0) {
				_params.put("tagid", _gradeid_);
			}
			if (StringUtils.NotEmpty(_filter_)) {
				_params.put("sort", _filter_);
			}
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<ResourcePager> caller = mapp
					.getCaller();

			return caller.get(_url, _params, ResourcePager.class);
		}

		@Override
		public void render(ResourcePager result) {
			// Load-more stays off until a full page arrives, so null, failed or short results
			// leave it off.
			lv_resource.setCanLoadMore(false);

			// The footer or header that started this task is closed first, before any early
			// return.
			if (_refresh_)
				lv_resource.onRefreshComplete();
			else
				lv_resource.onLoadMoreComplete();
			// When rows already exist, the message view is hidden before the result is checked.
			if (resource_adapter.getCount() > 0)
				hide();

			if (result == null)
				return;

			// A failed result shows its description and leaves the current rows in place.
			if (!result.isSuccess()) {
				message(result.getDescription());
				return;
			}

			// A refresh drops the old rows only once a successful result is in hand.
			if (_refresh_) {
				resource_adapter.clear();
				resource_adapter.notifyDataSetChanged();
			}

			// The empty message shows only when no rows remain and this page brought none. A
			// load-more that brings nothing into a non-empty list just stops loading more.
			if ((resource_adapter.getCount() == 0)
					&& ((result.getData() == null)
							|| (result.getData().getDocs() == null) || result
							.getData().getDocs().isEmpty())) {
				message("暂无数据");
			} else {
				List<Resource> docs = (result.getData() != null) ? result
						.getData().getDocs() : null;

				if ((docs != null) && !docs.isEmpty()) {
					resource_adapter.addAll(docs);
					// A full page leaves room for more. With PAGE_SIZE 10, 10 docs keep load-more
					// on and 7 turn it off.
					lv_resource.setCanLoadMore(docs.size() >= PAGE_SIZE);
				} else
					lv_resource.setCanLoadMore(false);

				resource_adapter.notifyDataSetChanged();

				if (resource_adapter.getCount() > 0)
					hide();

				// 刷新后回到列表顶部
				if (_refresh_ && (resource_adapter.getCount() > 0))
					lv_resource.setSelection(0);
			}
		}
	};

	/**
	 * One sort choice: the id is compared for highlighting, the name is shown, and the tag is sent
	 * as sort.
	 */
	private class Filter {
		private String id;
		private String name;
		private String tag;

		public Filter(String id, String name, String tag) {
			this.id = id;
			this.name = name;
			this.tag = tag;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getTag() {
			return tag;
		}
	}
}
