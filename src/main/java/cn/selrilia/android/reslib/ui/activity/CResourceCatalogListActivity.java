/*
 * Fetches a catalog of top-level categories from the "/pskb/cats" API and shows each category as
 * an always-expanded group in a pinned-header expandable list. post() attaches the message view to
 * the listener and starts a ProviderConnector task with vtype "layer". The listener's preload
 * stores that argument, loading performs the GET, and render rebuilds the adapter from the result.
 * The running task is cancelled both on destroy and through cancel_loaddata. The pinned header is
 * refilled for the first visible group, using sub-catalogs read from the local database and a
 * "more" toggle that flips that group's show-all state in the adapter.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResouceCatalogListAdapter;
import cn.selrilia.android.reslib.ui.result.PskbCatalog;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.exlistview.PinnedHeaderExpandableListView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CResourceCatalogListActivity extends CBaseCommonActivity implements
                PinnedHeaderExpandableListView.OnHeaderUpdateListener {
        private static final Logger logger = LoggerFactory.getLogger(CResourceCatalogListActivity.class);
        private CMessageView _messageview_;
        private TitleBar _titlebar_;

        private PinnedHeaderExpandableListView lv_catalog;
        private ResouceCatalogListAdapter m_adapter;
        /**
         * Holds only the most recently started task, which is the one destroy_catalogdata cancels.
         */
        AsyncTask<Object, Void, PskbCatalog> task_catalogdata;
        /**
         * Shared by every request; _vtype_ written in preload is read later by loading, so preload
         * must have run for the same request first.
         */
        private Listener<PskbCatalog> lstn_catalog = new Listener<PskbCatalog>() {
                private String _vtype_;

                @Override
                public void preload(Object... params) throws ZuvException {
                        // Exactly one argument is accepted; null or any other count fails with
                        // code 101, and a non-String first argument would throw ClassCastException
                        // on the cast below.
                        if (params == null || params.length != 1) {
                                throw new ZuvException("参数错误.", 101);
                        }
                        this._vtype_ = (String) params[0];
                }

                @Override
                public PskbCatalog loading() throws ZuvException {
                        String _url = mapp.getApisURL("/pskb/cats");
                        // TreeMap keeps the query keys sorted; the only entry is vtype, e.g.
                        // "layer" from post() or the refresh button.
                        Map<String, Object> _params = new TreeMap<String, Object>();
                        _params.put("vtype", _vtype_);
                        ProviderCaller<PskbCatalog> caller = mapp.getCaller();
                        // The response body is mapped straight into a PskbCatalog, which render
                        // receives.
                        return caller.get(_url, _params, PskbCatalog.class);
                }

                @Override
                public void render(PskbCatalog result) {
                        // hide() runs here whenever groups are already present, before the result
                        // is checked, so it also runs when the result is null or failed.
                        if (m_adapter.getGroupCount() > 0) {
                                this.hide();
                        }
                        // A null result and an empty category list both fall through with no UI
                        // change; an unsuccessful result shows its description as a toast, and a
                        // result with no data shows the no-data message.
                        if (result == null) {
                        } else if (result != null && !result.isSuccess()) {
                                CResourceCatalogListActivity.this.toast(result.getDescription());
                        } else if (result.getData() == null) {
                                message("暂无数据");
                        } else if (result.getData().getCategorys() == null
                                        || result.getData().getCategorys().size() <= 0) {
                        } else {
                                List<PskbCatalog.Item> _level_1_list = result.getData()
                                                .getCategorys();
                                // Clearing first makes a refresh replace the groups instead of
                                // appending duplicates.
                                m_adapter.clear();
                                for (PskbCatalog.Item catitem : _level_1_list) {
                                        // Each API item becomes a Catalog carrying id, grade flag,
                                        // name and icon file; child rows are not filled here.
                                        Catalog cat_level_1 = new Catalog();
                                        cat_level_1.setCatalogId(catitem.getCatid());
                                        cat_level_1.setHasGrade(catitem.isHasgrade());
                                        cat_level_1.setCatalogName(catitem.getName());
                                        cat_level_1.setCatalogIconFile(catitem.getIconfile());
                                        m_adapter.getList().add(cat_level_1);
                                }
                                // The adapter is notified before expanding so getGroupCount
                                // reflects the new list; with 3 categories, groups 0, 1 and 2 are
                                // expanded.
                                m_adapter.notifyDataSetChanged();
                                for (int i = 0, size = m_adapter.getGroupCount(); i < size; i++) {
                                        lv_catalog.expandGroup(i);
                                }
                                this.hide();
                        }
                }
        };

        @Override
        public void prev(Bundle savedInstanceState) {
                super.prev(savedInstanceState);
                setContentView(R.layout.activity_resource_cataloglist);
                // Loading is marked to stop when the screen pauses.
                this.setStopLoadDataOnPause(true);
        }

        @Override
        public void find() {
                _messageview_ = (CMessageView) getView(R.id.loading);
                _titlebar_ = (TitleBar) getView(R.id.title_bar);
                lv_catalog = (PinnedHeaderExpandableListView) getView(R.id.lv_catalog);
        }

        @Override
        public void bind() {
                _titlebar_.setBtnLeftOnclickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Only the title bar's left button id finishes the screen; other
                                // ids are ignored.
                                switch (v.getId()) {
                                case R.id.title_left_btn:
                                        finish();
                                        break;
                                }
                        }
                });
                _messageview_.setOnRefreshListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Refresh repeats the same "layer" request that post() issues,
                                // through a new task.
                                execute_catalogdata("layer");
                        }
                });
                lv_catalog.setOnHeaderUpdateListener(this);
                lv_catalog.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                                // Returning true consumes the click, so tapping a group header
                                // never collapses the groups expanded in render.
                                return true;
                        }
                }, false);
        }

        @Override
        public void rend() {
                _titlebar_.setVisibility(View.VISIBLE, View.GONE);
                _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
                _titlebar_.setTitleText("所有");
                // The adapter starts empty here and must exist before render or updatePinnedHeader
                // use m_adapter.
                m_adapter = new ResouceCatalogListAdapter(_container_, _context_, mapp,
                                new ArrayList<Catalog>());
                lv_catalog.setAdapter(m_adapter);
        }

        @Override
        public void post() {
                // The message view is given to the listener before the first task starts.
                lstn_catalog.setMessageView(_messageview_);
                execute_catalogdata("layer");
        }

        @Override
        public void _destroy() {
                super._destroy();
                this.destroy_catalogdata();
        }

        @Override
        public void cancel_loaddata() {
                this.destroy_catalogdata();
        }

        protected void execute_catalogdata(String vtype) {
                // A new ProviderConnector is built on each call, because an AsyncTask can only be
                // executed once.
                task_catalogdata = new ProviderConnector<PskbCatalog>(_context_, lstn_catalog).execute(vtype);
        }

        protected void destroy_catalogdata() {
                if (task_catalogdata != null) {
                        // Logs whether the task was still running; cancel(true) also interrupts it
                        // if it is in progress.
                        logger.debug("runing : " + (task_catalogdata.getStatus() == AsyncTask.Status.RUNNING));
                        task_catalogdata.cancel(true);
                }
        }

        @Override
        public View getPinnedHeader() {
                // A throwaway LinearLayout parent with attachToRoot false lets the row layout
                // inflate without being attached; its params are then replaced with full width and
                // wrap-content height.
                final RelativeLayout headerView = (RelativeLayout) getLayoutInflater()
                                .inflate(R.layout.activity_resource_catalog_group_item,
                                                new LinearLayout(_context_), false);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                headerView.setLayoutParams(lp);
                return (headerView);
        }

        @Override
        public void updatePinnedHeader(View headerView, final int firstVisibleGroupPos) {
                ImageView iv_levelgroup_icon = (ImageView) getView(headerView,
                                R.id.iv_levelgroup_icon);
                TextView tv_levelgroup_name = (TextView) getView(headerView, R.id.tv_levelgroup_name);
                final TextView tv_levelgroup_more = (TextView) getView(headerView,
                                R.id.tv_levelgroup_more);
                // -1 means no group is visible; the header is left unchanged after the view
                // lookups.
                if (firstVisibleGroupPos == -1) {
                        return;
                }
                final Catalog m_catitem = m_adapter.getGroup(firstVisibleGroupPos);
                if (m_catitem == null) {
                        return;
                }
                String catname = m_catitem.getCatalogName();
                String catfile = m_catitem.getCatalogIconFile();

                // Nothing is updated for a group with an empty name; the icon is only loaded when
                // an icon file is set, with the default type icon used on load errors.
                if (StringUtils.NotEmpty(catname)) {
                        if (StringUtils.NotEmpty(catfile)) {
                                Picasso.with(this._container_).load(mapp.getImageURL(catfile))
                                                .error(R.mipmap.icon_res_type_default)
                                .into(iv_levelgroup_icon);
                        }
                        tv_levelgroup_name.setText(catname);
                        // Sub-catalogs come from the local database by parent id, e.g.
                        // "parentId=12"; a synthetic "全部" (all) entry with the parent's id and
                        // grade flag is prepended.
                        List<Catalog> item_list = mapp.DbLoadWhere(Catalog.class, "parentId="
                                        + m_catitem.getCatalogId());
                        if (item_list != null) {
                                Catalog cat_level_1 = new Catalog();
                                cat_level_1.setCatalogId(m_catitem.getCatalogId());
                                cat_level_1.setHasGrade(m_catitem.isHasGrade());
                                cat_level_1.setCatalogName("全部");
                                item_list.add(0, cat_level_1);
                        }
                        // The count includes the prepended entry, so 9 stored children give 10 and
                        // show the toggle, while 8 give 9 and hide it; the arrow points up when
                        // the group shows all.
                        if (item_list != null && item_list.size() > 9) {
                                Drawable drawable = ContextCompat.getDrawable(this._context_,
                                                (m_catitem.isShowAll() ? R.mipmap.more_up
                                                        : R.mipmap.more_down));
                                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                                drawable.getMinimumHeight());
                                tv_levelgroup_more.setCompoundDrawables(null, null, drawable, null);
                                tv_levelgroup_more.setVisibility(View.VISIBLE);
                        } else {
                                tv_levelgroup_more.setVisibility(View.GONE);
                        }
                        // A new listener is attached on every header update, capturing this call's
                        // group position and Catalog.
                        tv_levelgroup_more.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // The arrow is chosen from the state before the flip;
                                        // setHeadSHowState then stores the opposite state and
                                        // notifyDataSetChanged redraws the list.
                                        Drawable drawable = ContextCompat.getDrawable(_context_,
                                                        (m_catitem.isShowAll() ? R.mipmap.more_up
                                                                        : R.mipmap.more_down));
                                        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                                                        drawable.getMinimumHeight());
                                        tv_levelgroup_more.setCompoundDrawables(null, null,
                                                        drawable, null);
                                        m_adapter.setHeadSHowState(firstVisibleGroupPos,
                                                        !m_catitem.isShowAll());
                                        m_adapter.notifyDataSetChanged();
                                }
                        });
                }
        }
}
