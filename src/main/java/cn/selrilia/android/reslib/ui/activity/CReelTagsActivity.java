/*
 * An Android screen where the user picks up to five tags for a reel, choosing from server-supplied
 * system tags and custom tags. prev reads the category id and the reel's current tags from the
 * intent, and those tags start out selected. rend builds two grid adapters. post then starts an
 * asynchronous fetch of the category's system tags, but only when the id is non-zero. When the
 * fetch returns, render splits the incoming tags into system and custom lists and fills both
 * grids. The custom grid always ends with an empty-string cell that acts as the add button. Both
 * grids' click handlers and proc_confirm share m_list_selected_tags, and proc_confirm posts it in
 * a RefreshReelEvent before closing.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编辑片单 功能标签设置
 */
public class CReelTagsActivity extends CBaseCommonActivity {

    private final static Logger logger = LoggerFactory.getLogger(CReelTagsActivity.class);

    private TitleBar _titlebar_;
    private FixedGridView m_gv_sys_tags, m_gv_customer_tags;
    private ZuvAdapter<String> m_sys_tags_adapter, m_customer_tags_adapter;
    private TextView m_tv_tag_hint;
    /**
     * m_list_tags holds the system tag names plus custom names created here; m_reel_sys_tags and
     * m_reel_customer_tags split the incoming tags. Duplicate checks use m_list_tags and
     * m_reel_customer_tags, and m_reel_sys_tags drives each system cell's colour.
     */
    private List<String> m_list_tags, m_list_selected_tags, m_reel_sys_tags, m_reel_customer_tags, m_reel_tags;
    /**
     * Read with getIntExtra, so it holds an int value widened to long. Zero means the extra was
     * absent, and then no tags are fetched.
     */
    private long m_reel_cat_id;

    /**
     * The most recent "new tag" dialog built by proc_add_new_tag.
     */
    private AlertDialog m_tag_create_dialog;

    /**
     * Maximum length of a custom tag name after trimming.
     */
    private static final int MAX_TAG_LEN = 6;
    /**
     * Upper bound on selected tags, counting system and custom tags together.
     */
    private static final int MAX_TAG_COUNT = 5;
    /**
     * The running tag fetch, kept so destroy_posttags can cancel it.
     */
    private AsyncTask<Object, Void, NsmTags> task_tags;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_reel_tags);
        m_list_tags = new ArrayList<>();
        m_list_selected_tags = new ArrayList<>();
        m_reel_sys_tags = new ArrayList<>();
        m_reel_customer_tags = new ArrayList<>();

        m_reel_cat_id = getIntent().getIntExtra("reel_cat_id", 0);
        // This may be null when the extra is missing. When present, every tag is copied into the
        // selection, so the reel's existing tags count toward MAX_TAG_COUNT from the start.
        m_reel_tags = getIntent().getStringArrayListExtra("tags");
        if (m_reel_tags != null) {
            for (String reel_tag : m_reel_tags) {
                m_list_selected_tags.add(reel_tag);
            }
        }
    }

    @Override
    public void find() {
        _titlebar_ = (TitleBar) getView(R.id.title_bar);
        m_tv_tag_hint = (TextView) getView(R.id.tv_hint);
        m_gv_sys_tags = (FixedGridView) getView(R.id.gv_sys_tags);
        m_gv_customer_tags = (FixedGridView) getView(R.id.gv_customer_tags);
    }

    @Override
    public void bind() {
        _titlebar_.setBtnLeftOnclickListener(clicklistener);
        _titlebar_.setBtnRightOnclickListener(clicklistener);
        m_gv_sys_tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked cell's colours are changed directly here rather than through the
                // adapter.
                TextView tv_tag = (TextView) getView(view, R.id.tv_tag);
                String tag = (String) m_sys_tags_adapter.getItem(position);
                // A selected, non-empty tag is toggled off. Anything else is treated as a request
                // to select it.
                if (StringUtils.NotEmpty(tag) && m_list_selected_tags.contains(tag)) {
                    m_list_selected_tags.remove(tag);
                    tv_tag.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color5));
                    tv_tag.setBackgroundResource(R.drawable.bg_reel_tag_white);
                } else {
                    // The limit covers both grids: with 5 tags already selected anywhere, a sixth
                    // click only shows the toast.
                    if (m_list_selected_tags.size() < MAX_TAG_COUNT) {
                        m_list_selected_tags.add(tag);
                        tv_tag.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
                        tv_tag.setBackgroundResource(R.drawable.bg_reel_tag_red);
                    } else {
                        toast("总共最多只能选择" + MAX_TAG_COUNT + "个标签");
                    }
                }
            }
        });
    }

    @Override
    public void rend() {
        _titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
        _titlebar_.setTitleText(R.string.reel_edit_tags_title);
        _titlebar_.setBtnRight(R.string._determine_);
        _titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
        // An empty prefix sends render_hint into its third branch. That branch styles only the
        // suffix's '*' markers and the text between them.
        String title_hint_prefix = "";
        String title_hint_suffix = getString(R.string.reel_edit_tags_hint);
        render_hint(title_hint_prefix, title_hint_suffix, 0, R.color.reel_edit_color7, m_tv_tag_hint);
        // Starts with no data; render fills it with m_list_tags after the fetch.
        m_sys_tags_adapter = new ZuvAdapter<String>(_context_, null, R.layout.activity_reel_edit_tag_item) {
            @Override
            public void convert(ZuvViewHolder holder, String tag) {
                holder.setVisible(R.id.iv_del, false);
                holder.setVisible(R.id.iv_add_new, false);
                holder.setVisible(R.id.tv_tag, true);
                holder.setText(R.id.tv_tag, tag);
                // System cells are coloured red when the tag was among the reel's incoming system
                // tags, not by the live selection.
                holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, (!m_reel_sys_tags.contains(tag)) ? R.color.reel_edit_color5 : R.color.reel_edit_color3));
                holder.setBackgroundResource(R.id.tv_tag, (!m_reel_sys_tags.contains(tag)) ? R.drawable.bg_reel_tag_white : R.drawable.bg_reel_tag_red);
            }
        };
        m_gv_sys_tags.setAdapter(m_sys_tags_adapter);

        List<String> customer_tags = new ArrayList<>();
        // The empty string is the placeholder that convert draws as the add button. With no fetch,
        // it is the grid's only cell.
        customer_tags.add("");
        m_customer_tags_adapter = new ZuvAdapter<String>(_context_, customer_tags, R.layout.activity_reel_edit_tag_item) {
            @Override
            public void convert(final ZuvViewHolder holder, final String tag) {
                holder.setVisible(R.id.iv_del, false);
                // An empty tag shows the add icon instead of a label; every other tag shows its
                // text.
                if (StringUtils.IsEmpty(tag)) {
                    holder.setVisible(R.id.tv_tag, false);
                    holder.setVisible(R.id.iv_add_new, true);
                } else {
                    holder.setVisible(R.id.tv_tag, true);
                    holder.setVisible(R.id.iv_add_new, false);
                    holder.setText(R.id.tv_tag, tag);
                }

                // Custom cells are coloured by whether the tag is currently in the selection.
                holder.setTextColor(R.id.tv_tag, ContextCompat.getColor(_context_, (!m_list_selected_tags.contains(tag)) ? R.color.reel_edit_color5 : R.color.reel_edit_color3));
                holder.setBackgroundResource(R.id.tv_tag, (!m_list_selected_tags.contains(tag)) ? R.drawable.bg_reel_tag_white : R.drawable.bg_reel_tag_red);
                holder.setOnClickListener(R.id.iv_add_new, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        proc_add_new_tag();
                    }
                });
                holder.setOnClickListener(R.id.tv_tag, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv_tag = (TextView) holder.getView(R.id.tv_tag);
                        // The item is looked up by the holder's position at click time, not by the
                        // tag captured when the cell was bound.
                        String customer_tag = (String) m_customer_tags_adapter.getItem(holder.getPosition());
                        if (StringUtils.NotEmpty(customer_tag) && m_list_selected_tags.contains(customer_tag)) {
                            m_list_selected_tags.remove(customer_tag);
                            tv_tag.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color5));
                            tv_tag.setBackgroundResource(R.drawable.bg_reel_tag_white);
                        } else {
                            if (m_list_selected_tags.size() < MAX_TAG_COUNT) {
                                m_list_selected_tags.add(customer_tag);
                                tv_tag.setTextColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
                                tv_tag.setBackgroundResource(R.drawable.bg_reel_tag_red);
                            } else {
                                toast("总共最多只能选择" + MAX_TAG_COUNT + "个标签");
                            }
                        }
                    }
                });
            }
        };
        m_gv_customer_tags.setAdapter(m_customer_tags_adapter);
    }

    @Override
    public void post() {
        // With a zero id the grids keep their initial state: no system tags, and only the add
        // button among the custom tags.
        if (m_reel_cat_id != 0) {
            execute_posttags();
        }
    }

    @Override
    public void _destroy() {
        super._destroy();
        // Cancels the tag fetch so render does not run against a finished screen.
        destroy_posttags();
    }

    @Override
    public void cancel_loaddata() {
        destroy_posttags();
    }

    private Listener<NsmTags> lstn_tags = new Listener<NsmTags>() {

        @Override
        public void preload(Object... loadparams) throws ZuvException {
        }

        @Override
        public NsmTags loading() throws ZuvException {
            // GET request to the tags endpoint, filtered by catid. TreeMap keeps the parameters
            // ordered by key.
            String _url = mapp.getApisURL("/showfield/tags");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("catid", m_reel_cat_id);
            ProviderCaller<NsmTags> caller = mapp.getCaller();
            return caller.get(_url, _params, NsmTags.class);
        }

        @Override
        public void render(NsmTags result) {
            // A failed, empty or zero-count response leaves both grids and all tag lists
            // untouched.
            if (result != null && result.isSuccess() && result.getData() != null && result.getData().getTotalcnt() != 0) {
                m_list_tags.clear();
                for (NsmTags.Tag sys_tag : result.getData().getTags()) {
                    m_list_tags.add(sys_tag.getName());
                }

                // Each incoming tag is matched exactly against the system names. For example,
                // incoming ["A","X"] with system ["A","B"] gives m_reel_sys_tags [A] and
                // m_reel_customer_tags [X].
                if (m_reel_tags != null && m_reel_tags.size() != 0) {
                    for (String reel_tag : m_reel_tags) {
                        boolean is_sys_tag = false;
                        for (String sys_tag : m_list_tags) {
                            if (sys_tag.equals(reel_tag)) {
                                is_sys_tag = true;
                                break;
                            }
                        }
                        if (is_sys_tag) {
                            m_reel_sys_tags.add(reel_tag);
                        } else {
                            m_reel_customer_tags.add(reel_tag);
                        }
                    }
                }

                // The system grid shows m_list_tags, which at this point holds only the fetched
                // names.
                m_sys_tags_adapter.replaceAll(m_list_tags);
                m_sys_tags_adapter.notifyDataSetChanged();

                // The empty entry is appended last so the add button ends up after the custom
                // tags. It also becomes part of m_reel_customer_tags.
                m_reel_customer_tags.add("");
                m_customer_tags_adapter.replaceAll(m_reel_customer_tags);
                m_customer_tags_adapter.notifyDataSetChanged();
            }
        }
    };

    protected void execute_posttags() {
        // The listener's loading() runs off the UI thread, and render() receives the result.
        task_tags = new ProviderConnector<>(_context_, lstn_tags).execute();
    }

    protected void destroy_posttags() {
        if (task_tags != null) {
            // Logs whether the task was still running; cancel(true) may also interrupt it.
            logger.debug("runing : " + (task_tags.getStatus() == AsyncTask.Status.RUNNING));
            task_tags.cancel(true);
        }
    }

    private View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_left_btn:
                    finish();
                    break;
                case R.id.title_right_btn:
                    proc_confirm();
                    break;
            }
        }
    };

    /**
     * Styles hint text around '*' markers. The prefix is everything before the first '*', and the
     * styled middle lies between the first and last '*'. For example, prefix "" and suffix "*abc*"
     * give stars at [0,1) and [4,5) in red, and "abc" at [1,4) in suffixcolor at text_size1.
     * prefixcolor is used only when the prefix is non-empty.
     */
    private void render_hint(String hint_prefix, String hint_suffix, int prefixcolor, int suffixcolor, TextView tv) {
        // 创建SpannableStringBuilder对象
        SpannableStringBuilder style_title = new SpannableStringBuilder(hint_prefix + hint_suffix);
        // All span offsets are computed on the concatenated plain string.
        String str = style_title.toString();
        if (StringUtils.NotEmpty(hint_prefix) && StringUtils.NotEmpty(hint_suffix)) {
            // 前缀颜色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, prefixcolor)), 0, str.indexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 前缀字号
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size2)), 0, str.indexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            //设置 * 为红色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.indexOf("*"), str.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //后 * 为红色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.lastIndexOf("*"), str.lastIndexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 后缀颜色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, suffixcolor)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 后缀字号
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size1)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (StringUtils.NotEmpty(hint_prefix) && StringUtils.IsEmpty(hint_suffix)) {
            // 前缀颜色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, prefixcolor)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 前缀字号
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size2)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (StringUtils.IsEmpty(hint_prefix) && StringUtils.NotEmpty(hint_suffix)) {
            //设置 * 为红色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.indexOf("*"), str.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            //后 * 为红色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.lastIndexOf("*"), str.lastIndexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 后缀颜色
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, suffixcolor)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 后缀字号
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size1)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // An EditText receives the styled text as its hint; any other TextView shows it as its
        // text.
        if (tv instanceof EditText) {
            tv.setHint(style_title);
        } else {
            tv.setText(style_title);
        }
    }

    /**
     * With nothing selected, the user must confirm before leaving. Both paths then add an empty
     * entry to the selection, post it with code 1, and finish.
     */
    private void proc_confirm() {
        if (m_list_selected_tags == null || m_list_selected_tags.size() == 0) {
            new AlertDialog.Builder(_container_).setMessage("当前没有选择任何标签，确认退出吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The empty entry is added to the selection list itself, so the event's list
                    // always ends with "".
                    m_list_selected_tags.add("");
                    postEvent(new RefreshReelEvent(1, m_list_selected_tags));
                    finish();
                }
            }).create().show();
        } else {
            // Same as the confirmed path: the event carries the selected tags followed by one
            // empty string.
            m_list_selected_tags.add("");
            postEvent(new RefreshReelEvent(1, m_list_selected_tags));
            finish();
        }
    }

    /**
     * 增加自定义标签逻辑
     */
    private void proc_add_new_tag() {
        // The throwaway LinearLayout only supplies layout parameters for inflation. Nothing is
        // attached, because attachToRoot is false.
        View v_et = LayoutInflater.from(_container_).inflate(R.layout.activity_reel_edit_add_tag, new LinearLayout(_container_), false);
        TextView tv_hint = (TextView) getView(v_et, R.id.tv_hint);
        // This hint is set as plain text and gets none of render_hint's '*' styling.
        tv_hint.setText(String.valueOf("*" + " 自定义标签最大长度为" + MAX_TAG_LEN + "个字符 " + "*"));
        final EditText et_tag = (EditText) getView(v_et, R.id.et_tag_name);
        et_tag.setFocusable(true);
        et_tag.setFocusableInTouchMode(true);
        // The keyboard request is delayed 300 ms on the timer's own thread, and the timer cancels
        // itself after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) et_tag.getContext().getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et_tag, 0);
                timer.cancel();
            }
        }, 300);
        m_tag_create_dialog = new AlertDialog.Builder(_container_).setTitle("新建标签").setView(v_et)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed before both checks. For example, " abcdefg " becomes
                        // 7 characters, which is over MAX_TAG_LEN of 6, so it is rejected.
                        String tag_name = et_tag.getText().toString().trim();
                        if (StringUtils.IsEmpty(tag_name)) {
                            toast("标签名称不能为空");
                            return;
                        }
                        if (tag_name.length() > MAX_TAG_LEN) {
                            toast("最大长度为" + MAX_TAG_LEN + "个字符");
                            return;
                        }
                        // Both system names and names created in this screen (m_list_tags) and the
                        // custom tags that came with the intent are checked.
                        if (m_list_tags.contains(tag_name) || m_reel_customer_tags.contains(tag_name)) {
                            toast("已有该名称的标签");
                            return;
                        }

                        // Adding the name to m_list_tags makes later duplicate checks catch it.
                        // The new tag is not added to the selection.
                        m_list_tags.add(tag_name);
                        // 新标签插在末尾的添加按钮之前
                        m_customer_tags_adapter.add(m_customer_tags_adapter.getCount() - 1, tag_name);
                        m_customer_tags_adapter.notifyDataSetChanged();
                    }
                }).create();
        // The dialog is shown right away, while the keyboard timer is still pending.
        m_tag_create_dialog.show();
    }

}
