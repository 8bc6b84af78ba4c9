/*
 * Shows top-level catalogs as groups, each with one child row holding a grid of its subcatalogs.
 * getEntries loads the subcatalogs from the local database on every call and puts a "全部" entry
 * first. getChildrenCount, getGroupView and getChildView all call it, and getChildView calls it
 * through getChild. Each group's showAll flag decides whether the grid is cut to SHOW_COUNT cells,
 * and the group's more toggle flips the flag and redraws. A grid tap opens
 * CResourceSpecialTypedActivity for the whole catalog or for one subcatalog.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.ui.activity.CResourceSpecialTypedActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部分类: 组是一级分类, 组下一行是它的子分类格子 (本地库中 parentId 为其 id 的分类, 前加"全部").
 * 多于 SHOW_COUNT 个时先只显示前 SHOW_COUNT 个, 组头的"更多"切换全部显示; 点格子打开该分类的资源列表.
 */
public class ResouceCatalogListAdapter extends BaseExpandableListAdapter {

	/**
	 * Cells shown while a group is collapsed. The count includes the leading "全部" entry.
	 */
	private static final int SHOW_COUNT = 9;

	private Activity _activity_;
	private Context _context_;
	private MainerApplication _mapp_;
	private List<Catalog> _itemdata_;

	public ResouceCatalogListAdapter(Activity activity, Context context, MainerApplication mapp, List<Catalog> itemdata) {
		this._activity_ = activity;
		this._context_ = context;
		this._mapp_ = mapp;
		this._itemdata_ = itemdata;
	}

	public List<Catalog> getList() {
		return _itemdata_;
	}

	public void clear() {
		_itemdata_.clear();
	}

	public void setHeadSHowState(int groupPos, boolean showAll) {
		// Writes the flag onto the Catalog object in the list itself, so it holds until that
		// object is replaced.
		getGroup(groupPos).setShowAll(showAll);
	}

	/**
	 * 组的子分类, 首项"全部"带组自己的 id; 库中查不到(null)时为空.
	 */
	private List<Catalog> getEntries(Catalog group) {
		List<Catalog> entries = _mapp_.DbLoadWhere(Catalog.class, "parentId=" + group.getCatalogId());
		// A null query result gives an empty list, and then no "全部" entry is added.
		if (entries == null) {
			return new ArrayList<Catalog>();
		}
		// The "全部" entry carries the group's own id and grade flag, so opening it behaves like
		// opening the group.
		Catalog all = new Catalog();
		all.setCatalogId(group.getCatalogId());
		all.setHasGrade(group.isHasGrade());
		all.setCatalogName("全部");
		entries.add(0, all);
		return entries;
	}

	@Override
	public int getGroupCount() {
		return _itemdata_.size();
	}

	@Override
	public Catalog getGroup(int groupPosition) {
		return _itemdata_.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has at most one child: the grid row. It has none when no subcatalogs were
		// loaded.
		return getEntries(getGroup(groupPosition)).isEmpty() ? 0 : 1;
	}

	@Override
	public List<Catalog> getChild(int groupPosition, int childPosition) {
		// childPosition is not used, because the single child is the whole entry list.
		return getEntries(getGroup(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(_context_).inflate(R.layout.activity_resource_catalog_group_item, parent, false);
		final Catalog group = getGroup(groupPosition);
		ImageView iv_levelgroup_icon = (ImageView) view.findViewById(R.id.iv_levelgroup_icon);
		TextView tv_levelgroup_name = (TextView) view.findViewById(R.id.tv_levelgroup_name);
		TextView tv_levelgroup_more = (TextView) view.findViewById(R.id.tv_levelgroup_more);

		// The default icon is set first, because the row view may be reused from another group and
		// Picasso loads asynchronously.
		iv_levelgroup_icon.setImageResource(R.mipmap.icon_res_type_default);
		if (StringUtils.NotEmpty(group.getCatalogIconFile())) {
			Picasso.with(_activity_).load(_mapp_.getImageURL(group.getCatalogIconFile()))
					.error(R.mipmap.icon_res_type_default).into(iv_levelgroup_icon);
		}
		tv_levelgroup_name.setText(group.getCatalogName());
		// The toggle appears only above SHOW_COUNT entries. For example, 10 subcatalogs plus "全部"
		// make 11 entries, which is more than 9, so "more" is shown.
		if (getEntries(group).size() > SHOW_COUNT) {
			Drawable drawable = ContextCompat.getDrawable(_context_, group.isShowAll() ? R.mipmap.more_up : R.mipmap.more_down);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv_levelgroup_more.setCompoundDrawables(null, null, drawable, null);
			tv_levelgroup_more.setVisibility(View.VISIBLE);
			tv_levelgroup_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the flag and redraws. The arrow icon and the grid length then follow
					// the new state.
					group.setShowAll(!group.isShowAll());
					notifyDataSetChanged();
				}
			});
		} else {
			tv_levelgroup_more.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(_context_).inflate(R.layout.widget_catalog_child, parent, false);
		final Catalog group = getGroup(groupPosition);
		List<Catalog> entries = getChild(groupPosition, childPosition);
		// When collapsed, the grid keeps the first SHOW_COUNT entries. For example, 11 entries
		// become "全部" plus the first 8 subcatalogs.
		if (!group.isShowAll() && entries.size() > SHOW_COUNT) {
			// Copies the sublist into its own list, so the grid adapter does not hold a view
			// backed by the full list.
			entries = new ArrayList<Catalog>(entries.subList(0, SHOW_COUNT));
		}
		GridView gv_catalog = (GridView) view.findViewById(R.id.widget_catalog_grid);
		gv_catalog.setAdapter(new ZuvAdapter<Catalog>(_context_, entries, R.layout.widget_catalog_child_item) {
			@Override
			public void convert(ZuvViewHolder holder, Catalog item) {
				holder.setText(R.id.widget_catalog_item_name, item.getCatalogName());
			}
		});
		gv_catalog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is always "全部", because getEntries inserts it first and truncation
				// keeps the start of the list.
				openCatalog(group, (Catalog) parent.getItemAtPosition(position), position == 0);
			}
		});
		return view;
	}

	/**
	 * "全部" 打开整个一级分类 (与首页分类格子相同), 其他项以它为子分类打开.
	 */
	private void openCatalog(Catalog group, Catalog item, boolean all) {
		Intent intent = new Intent(_activity_, CResourceSpecialTypedActivity.class);
		// The form value is 0 for the whole catalog and 1 for a single subcatalog. Both forms
		// carry the group's id, name and grade flag.
		intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_FORM, all ? 0 : 1);
		intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_IS_HAS_GRADE, group.isHasGrade());
		intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_ID, group.getCatalogId());
		intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_NAME, group.getCatalogName());
		// Only a subcatalog tap adds the subcatalog id and name.
		if (!all) {
			intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_SUB_CAT_ID, item.getCatalogId());
			intent.putExtra(MainerConfig.TAG_RESOURCE_CAT_SUB_CAT_NAME, item.getCatalogName());
		}
		_activity_.startActivity(intent);
	}
}
