/*
 * Screen for creating or editing a reel, made of a title, a summary, an ordered list of picture
 * rows that each carry text, and tag and grade chips, which it sends to the server. One ListView
 * hosts the title and summary header, the picture rows and the tag and grade footer, and three
 * ZuvAdapter instances own the rows and wire each row's buttons. When the intent marks an existing
 * reel, post loads it through lstn_getreel, which also fills the m_old_* baseline fields that
 * proc_back compares against before leaving. Publishing runs proc_pub's checks, uploads any local
 * /storage/ pictures through lstn_uploads, swaps the returned server names into the rows, then
 * hands the remote rows to lstn_pubreel (POST) or lstn_updatereel (PUT) depending on whether
 * m_reel_id is zero. Each request runs as a ProviderConnector task kept in a task_* field so
 * _destroy and cancel_loaddata can cancel it.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.compent.UIToast;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.android.utility.ImageUtils;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshReelEvent;
import cn.selrilia.android.reslib.provider.FileListener;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.ResultFile;
import cn.selrilia.android.reslib.ui.result.PskbCatalog;
import cn.selrilia.android.reslib.ui.result.ReelDetailResult;
import cn.selrilia.android.reslib.ui.result.ReelPubResult;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup is split across the prev, find, bind, rend and post overrides; find must run before bind
 * and rend because they use the views it assigns, and rend must run before post because getreel's
 * render writes into the adapters that rend creates.
 */
public class CReelEditActivity extends CBaseCommonActivity {
    private static final Logger logger = LoggerFactory.getLogger(CReelEditActivity.class);

    //是否是新建的作品
    private boolean m_reel_is_new;
    //作品类别
    private String m_reel_cat;
    //作品id
    private long m_reel_id;
    //作品分类id
    private int m_cat_id;
    /**
     * The left title bar button goes through clicklistener to proc_back.
     */
    private TitleBar _titlebar_;
    private ListView m_listview;
    private View m_header, m_footer;
    /**
     * m_et_current_txt is the edit field last touched (title, summary or a picture row's text);
     * proc_pub hides the keyboard through its window token and skips that while it is still null.
     */
    private EditText m_et_title, m_et_summary, m_et_current_txt;
    private TextView m_tv_title_len, m_tv_summary_len;
    private FixedGridView m_gv_tags, m_gv_grades;
    private Button m_btn_pub;

    /**
     * Picture rows are read and changed through m_adapter everywhere except proc_back, which
     * passes m_img_list to isImgsChg; m_img_list is created in rend and handed to this adapter.
     */
    private ZuvAdapter<ReelDetailResult.ImgItem> m_adapter;
    /**
     * In the tag and grade adapters an empty string stands for the add cell and any other string
     * is shown as a removable chip.
     */
    private ZuvAdapter<String> m_tags_adapter, m_grades_adapter;
    private List<ReelDetailResult.ImgItem> m_img_list;
    private List<String> m_tags, m_grades;
    /**
     * Row index remembered when an empty picture slot is tapped; onActivityResult fills that row,
     * and inserts after it, once the picture screen returns.
     */
    private int m_current_sel_img_pos;
    /**
     * Written by lstn_uploads.loading and read by its render; render treats null or an empty list
     * as failure of every file.
     */
    private List<ResultFile> m_uploads;
    private ProgressDialog m_progress_dialog;
    private InputMethodManager m_imm;
    /**
     * Task handles are kept so the destroy_* methods can cancel a running request; each execute_*
     * call overwrites its handle.
     */
    private AsyncTask<Object, Void, ResultFile> task_uploadfiles;
    private AsyncTask<Object, Void, ReelPubResult> task_pubreel;
    private AsyncTask<Object, Void, ReelPubResult> task_updatereel;
    private AsyncTask<Object, Void, ReelDetailResult> task_getreel;

    //之前缓存的数据，用于判断修改
    private String m_old_title, m_old_summary;
    /**
     * Baseline picture rows for change detection. They start as one blank row, matching the blank
     * row rend puts in the list, and are replaced from server data in getreel's render and from
     * the current rows in set_olds.
     */
    private List<ReelDetailResult.ImgItem> m_old_imgs;
    private List<String> m_old_tags, m_old_grades;

    /**
     * Used here as the denominator of the title counter, e.g. a six-character title shows 6/20.
     */
    public static final int MAX_TITLE_LEN = 20;
    /**
     * Denominator of the summary counter, e.g. a 40-character summary shows 40/255.
     */
    public static final int MAX_SUMMARY_LEN = 255;
    /**
     * The add-row icon is shown on the last row while there are fewer than nine rows, so once the
     * ninth row exists it is hidden everywhere.
     */
    public static final int MAX_IMG_COUNT = 9;
    /**
     * proc_pub refuses to publish unless at least three rows carry a picture, whatever the total
     * row count.
     */
    public static final int MIN_IMG_COUNT = 3;

    //拍照添加图片
    public static final int RESULT_TAKEPICTURE = 8;

    //从相册添加图片
    public static final int RESULT_SYSPICTURE = 9;


    /**
     * Baselines get non-null defaults so proc_back can compare them before any data arrives; prev
     * then adds the blank entries.
     */
    public CReelEditActivity() {
        m_old_title = "";
        m_old_summary = "";
        m_old_imgs = new ArrayList<ReelDetailResult.ImgItem>();
        m_old_tags = new ArrayList<String>();
        m_old_grades = new ArrayList<String>();
    }

    /**
     * One handler serves the publish button and the title bar buttons; ids other than the two
     * cases do nothing.
     */
    private View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_pub:
                    proc_pub();
                    break;
                case R.id.title_left_btn:
                    proc_back();
                    break;
            }
        }
    };

    /**
     * Reads the launch extras: reel_cat is shown in the title and sent as the only entry of cats,
     * reel_cat_id goes to the tags picker, and reel_is_new defaults to true when the extra is
     * absent.
     */
    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_reel_edit);
        m_reel_cat = getIntent().getStringExtra("reel_cat");
        m_cat_id = getIntent().getIntExtra("reel_cat_id", 0);
        m_reel_is_new = getIntent().getBooleanExtra("reel_is_new", true);
        if (!m_reel_is_new) {
            // The id is read with getIntExtra and widened to long; it stays 0 for a new reel, and
            // proc_pub and lstn_uploads.render treat 0 as create and anything else as update.
            m_reel_id = getIntent().getIntExtra("reel_id", 0);
        }
        logger.debug("m_reel_cat=" + m_reel_cat + ", m_reel_id=" + m_reel_id + ", m_reel_is_new=" + m_reel_is_new);
        // Blank baseline entries mirror the single blank picture row and the blank add cells that
        // rend creates; for tags and grades this makes an untouched form compare as unchanged,
        // while the picture comparison rests on ImgItem.equals.
        m_old_imgs.add(new ReelDetailResult.ImgItem("", "", false));

        m_old_tags.add("");
        m_old_grades.add("");

        // Kept for proc_pub, which hides the soft keyboard before validating.
        m_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void find() {
        _titlebar_ = (TitleBar) getView(R.id.title_bar);
        m_listview = (ListView) getView(R.id.lv_editinfos);
        m_btn_pub = (Button) getView(R.id.btn_pub);
        // Header and footer are inflated against the list with attachToRoot false, so they get
        // list layout params but are attached only when rend calls addHeaderView and
        // addFooterView.
        m_header = LayoutInflater.from(_context_).inflate(R.layout.activity_reel_edit_header, m_listview, false);
        m_footer = LayoutInflater.from(_context_).inflate(R.layout.activity_reel_edit_footer, m_listview, false);

        // Title, summary and their counters live in the header view, so they are looked up in
        // m_header rather than in the activity layout.
        m_et_title = (EditText) getView(m_header, R.id.et_title);
        m_et_summary = (EditText) getView(m_header, R.id.et_summary);

        m_tv_title_len = (TextView) getView(m_header, R.id.tv_title_len);
        m_tv_summary_len = (TextView) getView(m_header, R.id.tv_summary_length);

        // The tag and grade grids live in the footer and are found there.
        m_gv_tags = (FixedGridView) getView(m_footer, R.id.gv_add_tags);
        m_gv_grades = (FixedGridView) getView(m_footer, R.id.gv_add_grades);
    }

    @Override
    public void bind() {
        _titlebar_.setBtnLeftOnclickListener(clicklistener);
        _titlebar_.setBtnRightOnclickListener(clicklistener);

        m_btn_pub.setOnClickListener(clicklistener);
        // Touching the title only records it as the current field; returning false lets the
        // EditText handle the touch as usual.
        m_et_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_et_current_txt = m_et_title;
                return false;
            }
        });
        m_et_summary.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_et_current_txt = m_et_summary;
                // The summary can scroll inside the list, so the parent is asked not to intercept
                // touches while the finger is down, and ACTION_UP hands interception back.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        m_et_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counter shows current length over the maximum and refreshes on every change,
                // including setText from getreel's render; e.g. Spring gives 6/20.
                m_tv_title_len.setText(String.valueOf((s.length()) + "/" + MAX_TITLE_LEN));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        m_et_summary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_tv_summary_len.setText(String.valueOf((s.length()) + "/" + MAX_SUMMARY_LEN));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView counts the header in positions, so the first picture row reports 1.
                toast("postion=" + position);
            }
        });
    }

    /**
     * Builds everything that needs resources and data holders: the progress dialog, the styled
     * hints, the picture adapter with all per-row handlers, and the tag and grade grids, each
     * seeded with one blank entry.
     */
    @Override
    public void rend() {
        // One dialog instance is reused for every publish; touches outside it do not dismiss it,
        // so it closes through the dismiss calls in proc_pub, onActivityResult and the listeners.
        m_progress_dialog = new ProgressDialog(_container_);
        m_progress_dialog.setMessage("正在上传，请稍等...");
        m_progress_dialog.setCanceledOnTouchOutside(false);

        _titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
        // Title is the fixed prefix string followed by the category name from the intent.
        _titlebar_.setTitleText(getString(R.string.reel_edit_pub_title) + m_reel_cat);
        String title_hint_prefix = getString(R.string.reel_edit_title_hint_prefix) + " ";
        String title_hint_suffix = getString(R.string.reel_edit_title_hint_suffix);
        // The prefix gets a trailing space so the starred part starts after a gap; render_hint
        // splits the joined string at the stars.
        render_hint(title_hint_prefix, title_hint_suffix, R.color.reel_edit_color2, R.color.reel_edit_color1, m_et_title);

        String summary_hint_prefix = getString(R.string.reel_edit_summary_hint_prefix) + " ";
        String summary_hint_suffix = getString(R.string.reel_edit_hint_suffix);
        render_hint(summary_hint_prefix, summary_hint_suffix, R.color.reel_edit_color2, R.color.reel_edit_color1, m_et_summary);

        // Header and footer are added before setAdapter is called further down, which older
        // ListView versions require.
        m_listview.addHeaderView(m_header);
        m_listview.addFooterView(m_footer);

        m_img_list = new ArrayList<ReelDetailResult.ImgItem>();
        // The list starts with one blank row showing the add-picture icon; proc_pub and the
        // add-row handler both treat a row with an empty picture name as unfilled.
        m_img_list.add(new ReelDetailResult.ImgItem("", "", false));
        m_adapter = new ZuvAdapter<ReelDetailResult.ImgItem>(_context_, m_img_list, R.layout.activity_reel_edit_add_img_item) {
            @Override
            public void convert(ZuvViewHolder holder, ReelDetailResult.ImgItem imgItem) {
                // The add-row icon appears on the last row only while the count is below
                // MAX_IMG_COUNT; with 9 rows no row shows it.
                holder.setVisible(R.id.iv_add_new_img, (holder.getPosition() == m_adapter.getCount() - 1 && m_adapter.getCount() < MAX_IMG_COUNT));
                // Up takes reel_edit_color1 on the first row and down takes it on the last row,
                // the rows where the matching click handler only shows a toast.
                holder.setTextColor(R.id.tv_up, ContextCompat.getColor(_context_, holder.getPosition() == 0 ? R.color.reel_edit_color1 : R.color.reel_edit_color6));
                holder.setTextColor(R.id.tv_down, ContextCompat.getColor(_context_, holder.getPosition() == m_adapter.getCount() - 1 ? R.color.reel_edit_color1 : R.color.reel_edit_color6));
                String add_img_hint_prefix = getString(R.string.reel_edit_add_text_hint_prefix) + " ";
                String add_img_hint_suffix = getString(R.string.reel_edit_hint_suffix);
                // The picture hint shows only while the row has no picture; it is styled as a
                // suffix-only hint in white, and the row's text field gets a prefix-only hint.
                holder.setVisible(R.id.tv_img_hint, StringUtils.IsEmpty(imgItem.getPicfilename()));
                render_hint("", add_img_hint_suffix, 0, R.color.white, (TextView) holder.getView(R.id.tv_img_hint));
                render_hint(add_img_hint_prefix, "", R.color.reel_edit_color1, R.color.reel_edit_color1, (EditText) holder.getView(R.id.et_add_img));
                // Text is set to an empty string when the row has none, because a recycled row
                // view may still hold another row's text.
                if (StringUtils.NotEmpty(imgItem.getContent())) {
                    holder.setText(R.id.et_add_img, imgItem.getContent());
                } else {
                    holder.setText(R.id.et_add_img, "");
                }
                if (StringUtils.NotEmpty(imgItem.getPicfilename())) {
                    holder.setVisible(R.id.iv_add, false);
                    holder.setVisible(R.id.iv_img, true);
                    // A name under /storage/ is a picture still on the device and loads from file;
                    // any other name is a server name turned into a URL by mapp.getImageURL, with
                    // the default icon shown while loading and on error.
                    if (imgItem.getPicfilename().startsWith("/storage/")) {
                        Glide.with((Context) _context_)
                                .load(new File(imgItem.getPicfilename()))
                                .dontAnimate()
                                .placeholder(R.mipmap.icon_res_default)
                                .error(R.mipmap.icon_res_default)
                                .into((ImageView) holder.getView(R.id.iv_img));
                    } else {
                        Glide.with((Context) _context_)
                                .load(mapp.getImageURL(imgItem.getPicfilename()))
                                .dontAnimate()
                                .placeholder(R.mipmap.icon_res_default)
                                .error(R.mipmap.icon_res_default)
                                .into((ImageView) holder.getView(R.id.iv_img));
                    }
                } else {
                    holder.setVisible(R.id.iv_img, false);
                    holder.setVisible(R.id.iv_add, true);
                }

                ((EditText) holder.getView(R.id.et_add_img)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ReelDetailResult.ImgItem imgItem = (ReelDetailResult.ImgItem) m_adapter.getItem(holder.getPosition());
                        imgItem.setContent(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                holder.getView(R.id.et_add_img).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Records this row's field for keyboard hiding and shows its cursor;
                        // parent interception is paused while the finger is down, as for the
                        // summary.
                        m_et_current_txt = (EditText) holder.getView(R.id.et_add_img);
                        m_et_current_txt.setCursorVisible(true);
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        return false;
                    }
                });

                holder.setOnClickListener(R.id.tv_up, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the row up by removing it and reinserting it one slot earlier;
                        // e.g. the row at position 3 goes to 2 and the former row 2 shifts to 3.
                        if (holder.getPosition() != 0) {
                            ReelDetailResult.ImgItem move_item = (ReelDetailResult.ImgItem) m_adapter.getItem(holder.getPosition());
                            m_adapter.remove(holder.getPosition());
                            m_adapter.add(holder.getPosition() - 1, move_item);
                            m_adapter.notifyDataSetChanged();
                        } else {
                            toast("已经是第一个");
                        }
                    }
                });
                holder.setOnClickListener(R.id.tv_down, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same move downward, refused on the last row; e.g. row 1 of 4 goes to 2
                        // and the former row 2 shifts to 1.
                        if (holder.getPosition() != m_adapter.getCount() - 1) {
                            ReelDetailResult.ImgItem move_item = (ReelDetailResult.ImgItem) m_adapter.getItem(holder.getPosition());
                            m_adapter.remove(holder.getPosition());
                            m_adapter.add(holder.getPosition() + 1, move_item);
                            m_adapter.notifyDataSetChanged();
                        } else {
                            toast("已经是最后一个");
                        }
                    }
                });

                holder.setOnClickListener(R.id.iv_img_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReelDetailResult.ImgItem img_del = (ReelDetailResult.ImgItem) m_adapter.getItem(holder.getPosition());

                        // The list is never emptied here: with one row left, a row holding a
                        // picture or text is swapped for a fresh blank row and a blank row stays
                        // as it is. With more rows the tapped row is removed, e.g. 4 rows become
                        // 3.
                        if (m_adapter.getCount() == 1) {
                            if (img_del != null && (StringUtils.NotEmpty(img_del.getPicfilename()) || StringUtils.NotEmpty(img_del.getContent()))) {
                                m_adapter.remove(img_del);
                                m_adapter.add(new ReelDetailResult.ImgItem("", "", false));
                            }
                        } else {
                            m_adapter.remove(img_del);
                        }
                        m_adapter.notifyDataSetChanged();
                    }
                });

                holder.setOnClickListener(R.id.iv_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Remembers which row asked for a picture before opening the picture
                        // screen, because onActivityResult gets no row index back.
                        m_current_sel_img_pos = holder.getPosition();
                        proc_show_img_menu();
                    }
                });

                holder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer receives only rows with a picture: local paths as they are,
                        // server names turned into URLs. The tapped picture's index in that list
                        // is passed as the start index.
                        if (m_adapter.getCount() != 0) {
                            int index = -1;
                            List<String> img_list = new ArrayList<String>();
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                ReelDetailResult.ImgItem imgItem = m_adapter.getItem(i);
                                String picname = imgItem.getPicfilename();
                                logger.debug("picname=" + picname);
                                if (imgItem != null && StringUtils.NotEmpty(picname)) {
                                    if (!picname.startsWith("/storage")) {
                                        picname = mapp.getImageURL(picname);
                                    }
                                    // Index is the list size just before the tapped row's picture
                                    // is added; e.g. rows a, blank, b with b tapped give the list
                                    // a, b and index 1.
                                    if (i == holder.getPosition()) {
                                        index = img_list.size();
                                    }
                                    img_list.add(picname);
                                }
                            }
                            if (img_list.size() != 0) {
                                String[] imgs = img_list.toArray(new String[img_list.size()]);
                                // The viewer opens only when the tapped row itself had a picture;
                                // otherwise index stays -1 and nothing starts.
                                if (imgs.length != 0 && index >= 0 && index < imgs.length) {
                                    Intent intent = new Intent(_context_, CImgsViewerActivity.class);
                                    intent.putExtra("imgs", imgs);
                                    intent.putExtra("index", index);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                });

                holder.setOnClickListener(R.id.iv_add_new_img, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new row is refused while any row lacks a picture, so the row this
                        // button adds is the only blank one.
                        if (m_adapter.getCount() != 0) {
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                ReelDetailResult.ImgItem imgItem = m_adapter.getItem(i);
                                if (imgItem != null && StringUtils.IsEmpty(imgItem.getPicfilename())) {
                                    toast("请先填充上面的空白图片");
                                    return;
                                }
                            }
                        }
                        m_adapter.add(new ReelDetailResult.ImgItem("", "", false));
                        m_adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        m_listview.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();

        m_tags = new ArrayList<String>();
        m_tags.add("");
        // An empty string renders as the add cell and any other string as a label with a delete
        // icon; the grade grid below uses the same layout.
        m_tags_adapter = new ZuvAdapter<String>(_context_, m_tags, R.layout.activity_reel_edit_tag_item) {
            @Override
            public void convert(ZuvViewHolder holder, String s) {
                if (StringUtils.IsEmpty(s)) {
                    holder.setVisible(R.id.iv_del, false);
                    holder.setVisible(R.id.tv_tag, false);
                    holder.setVisible(R.id.iv_add_new, true);
                } else {
                    holder.setText(R.id.tv_tag, s);
                    holder.setVisible(R.id.iv_del, true);
                    holder.setVisible(R.id.tv_tag, true);
                    holder.setVisible(R.id.iv_add_new, false);
                }
                holder.setOnClickListener(R.id.iv_add_new, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only non-blank tags go to the picker, along with m_cat_id, which
                        // getreel's render may have replaced with the reel's base category.
                        ArrayList<String> tags = new ArrayList<String>();
                        for (int i = 0; i < m_tags_adapter.getCount(); i++) {
                            String tag_item = m_tags_adapter.getItem(i);
                            if (StringUtils.NotEmpty(tag_item)) {
                                tags.add(tag_item);
                            }
                        }
                        // Started without a result request; this screen changes its tag list only
                        // through getreel's render and onEventMainThread.
                        Intent intent = new Intent(_context_, CReelTagsActivity.class);
                        intent.putStringArrayListExtra("tags", tags);
                        intent.putExtra("reel_cat_id", m_cat_id);
                        startActivity(intent);
                    }
                });
                holder.setOnClickListener(R.id.iv_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by position; the add cell hides its delete icon, so it cannot be
                        // removed from here.
                        m_tags_adapter.remove(holder.getPosition());
                        m_tags_adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        m_gv_tags.setAdapter(m_tags_adapter);

        m_grades = new ArrayList<String>();
        m_grades.add("");
        m_grades_adapter = new ZuvAdapter<String>(_context_, m_grades, R.layout.activity_reel_edit_tag_item) {
            @Override
            public void convert(ZuvViewHolder holder, String s) {
                if (StringUtils.IsEmpty(s)) {
                    holder.setVisible(R.id.iv_del, false);
                    holder.setVisible(R.id.tv_tag, false);
                    holder.setVisible(R.id.iv_add_new, true);
                } else {
                    holder.setText(R.id.tv_tag, s);
                    holder.setVisible(R.id.iv_del, true);
                    holder.setVisible(R.id.tv_tag, true);
                    holder.setVisible(R.id.iv_add_new, false);
                }
                holder.setOnClickListener(R.id.iv_add_new, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The grades picker gets the non-blank grades only; unlike tags, no
                        // category id is passed.
                        ArrayList<String> grades = new ArrayList<String>();
                        for (int i = 0; i < m_grades_adapter.getCount(); i++) {
                            String grade_item = m_grades_adapter.getItem(i);
                            if (StringUtils.NotEmpty(grade_item)) {
                                grades.add(grade_item);
                            }
                        }
                        Intent intent = new Intent(_context_, CReelGradesActivity.class);
                        intent.putStringArrayListExtra("grades", grades);
                        startActivity(intent);
                    }
                });
                holder.setOnClickListener(R.id.iv_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_grades_adapter.remove(holder.getPosition());
                        m_grades_adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        m_gv_grades.setAdapter(m_grades_adapter);
    }

    @Override
    public void post() {
        //获取数据
        if (!m_reel_is_new) {
            execute_getreel(m_reel_id);
        }
    }

    @Override
    public void _destroy() {
        super._destroy();
        m_adapter.clear();
        m_tags_adapter.clear();
        m_grades_adapter.clear();
        m_adapter = null;
        m_tags_adapter = null;
        m_grades_adapter = null;
        destroy_uploadfiles();
        destroy_pubreel();
        destroy_getreel();
        destroy_updatereel();
    }

    @Override
    public void cancel_loaddata() {
        destroy_uploadfiles();
        destroy_pubreel();
    }

    /**
     * @param hint_prefix 前缀提示
     * @param hint_suffix 后缀提示，*之间的部分单独着色
     * @param prefixcolor 前缀颜色
     * @param suffixcolor 后缀颜色
     * @param tv          textview控件
     */
    private void render_hint(String hint_prefix, String hint_suffix, int prefixcolor, int suffixcolor, TextView tv) {
        // The prefix takes prefixcolor at text_size2, the suffix text between its first and last
        // star takes suffixcolor at text_size1, and both stars turn red. E.g. prefix Title plus a
        // space and suffix *required* give Title *required*: 0 to 6 prefix style, 6 to 7 and 15 to
        // 16 red, 7 to 15 suffix style. All offsets come from indexOf and lastIndexOf on the
        // joined string.
        SpannableStringBuilder style_title = new SpannableStringBuilder(hint_prefix + hint_suffix);
        String str = style_title.toString();
        if (StringUtils.NotEmpty(hint_prefix) && StringUtils.NotEmpty(hint_suffix)) {
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, prefixcolor)), 0, str.indexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size2)), 0, str.indexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.indexOf("*"), str.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.lastIndexOf("*"), str.lastIndexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, suffixcolor)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size1)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (StringUtils.NotEmpty(hint_prefix) && StringUtils.IsEmpty(hint_suffix)) {
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, prefixcolor)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size2)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (StringUtils.IsEmpty(hint_prefix) && StringUtils.NotEmpty(hint_suffix)) {
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.indexOf("*"), str.indexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, R.color.red)), str.lastIndexOf("*"), str.lastIndexOf("*") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_context_, suffixcolor)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style_title.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.reel_edit_text_size1)), str.indexOf("*") + 1, str.lastIndexOf("*"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // An EditText gets the styled string as its hint so it vanishes once text is typed; other
        // TextViews, such as the picture hint, show it as text.
        if (tv instanceof EditText) {
            tv.setHint(style_title);
        } else {
            tv.setText(style_title);
        }
    }

    /**
     * Leaves at once when title and summary match their baselines ignoring case and pictures, tags
     * and grades are unchanged; otherwise asks whether to publish. Confirming runs proc_pub, which
     * finishes the screen only after a successful save, and declining finishes without saving.
     */
    private void proc_back() {
        //判断是否有修改
        if (StringUtils.equalsIgnoreCase(m_et_title.getText().toString(), m_old_title) &&
                StringUtils.equalsIgnoreCase(m_et_summary.getText().toString(), m_old_summary) &&
                !isImgsChg(m_img_list, m_old_imgs) &&
                !isTagsChg(m_tags, m_old_tags) &&
                !isTagsChg(m_grades, m_old_grades)) {
            // Nothing differs from the baseline, so the screen closes without a prompt.
            finish();
        } else {
            new AlertDialog.Builder(_container_).setTitle("是否发布？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    proc_pub();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        }
    }

    /**
     * Reports a change when the sizes differ or any pair at the same index differs by
     * ImgItem.equals, so reordering counts as a change; e.g. A, B against B, A passes the contains
     * loop but fails at index 0 and returns true.
     */
    private boolean isImgsChg(List<ReelDetailResult.ImgItem> news, List<ReelDetailResult.ImgItem> olds) {
        boolean result = true;
        if (news.size() != olds.size()) {
            result = true;
        } else {
            for (ReelDetailResult.ImgItem new_img : news) {
                if (!olds.contains(new_img)) {
                    return true;
                }
            }
            //图片长度一致、图片、顺序也一样
            for (int i = 0; i < news.size(); i++) {
                ReelDetailResult.ImgItem new_img = news.get(i);
                ReelDetailResult.ImgItem old_img = olds.get(i);
                if (!new_img.equals(old_img)) {
                    return true;
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Unlike the picture check, order is ignored: equal sizes and every new tag present in the old
     * list mean unchanged, so a, b and a blank against b, a and a blank returns false. Blank
     * add-cell entries take part like any other string.
     */
    private boolean isTagsChg(List<String> news, List<String> olds) {
        boolean result = true;
        if (news.size() != olds.size()) {
            result = true;
        } else {
            for (String new_tag : news) {
                if (!olds.contains(new_tag)) {
                    return true;
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Opens the picture source screen with request code 1, the only code onActivityResult handles;
     * current_img_count is the row count minus one, e.g. 4 rows send 3.
     */
    private void proc_show_img_menu() {
        Intent intent = new Intent(_context_, CReelChgImgActivity.class);
        intent.putExtra("current_img_count", m_adapter.getCount() - 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: title present, title
     * at least 4 characters, summary present, at least MIN_IMG_COUNT rows with pictures, first row
     * has a picture. Once all pass it disables the publish button, shows the dialog, and either
     * uploads local pictures or goes straight to publish or update.
     */
    private void proc_pub() {
        //关闭键盘
        if (m_et_current_txt != null) {
            // Hidden before any check; skipped while no field has been touched yet.
            m_imm.hideSoftInputFromWindow(m_et_current_txt.getWindowToken(), 0);
        }
        String title = m_et_title.getText().toString();
        if (StringUtils.IsEmpty(title)) {
            toast("请填写作品标题");
        } else if (title.length() < 4) {
            toast("作品标题不能少于4个字");
        } else {
            String summary = m_et_summary.getText().toString();
            if (StringUtils.IsEmpty(summary)) {
                toast("请填写作品简介或材料");
            } else {

                //强制三张图片
                List<ReelDetailResult.ImgItem> imgs = new ArrayList<ReelDetailResult.ImgItem>();
                // Counts rows with a picture, so blank rows may sit between them; e.g. a, blank,
                // b, c passes the three-picture rule and the blank row is not sent.
                for (int i = 0; i < m_adapter.getCount(); i++) {
                    ReelDetailResult.ImgItem img = m_adapter.getItem(i);
                    if (StringUtils.NotEmpty(img.getPicfilename())) {
                        imgs.add(img);
                    }
                }

                if (imgs.size() < MIN_IMG_COUNT) {
                    toast("至少选择" + MIN_IMG_COUNT + "张图片");
                } else {
                    //第一张图片不能为空
                    if (m_adapter.getCount() != 0 && StringUtils.IsEmpty(m_adapter.getItem(0).getPicfilename())) {
                        toast("第一张图片不能为空");
                    } else {
                        // Blank add cells are dropped from tags and grades; an empty list is then
                        // left out of the request by the listeners.
                        List<String> tags = new ArrayList<String>();
                        for (int i = 0; i < m_tags_adapter.getCount(); i++) {
                            if (StringUtils.NotEmpty(m_tags_adapter.getItem(i))) {
                                tags.add(m_tags_adapter.getItem(i));
                            }
                        }
                        List<String> grades = new ArrayList<String>();
                        for (int i = 0; i < m_grades_adapter.getCount(); i++) {
                            if (StringUtils.NotEmpty(m_grades_adapter.getItem(i))) {
                                grades.add(m_grades_adapter.getItem(i));
                            }
                        }
                        // The category goes out as a one-element list holding the intent's
                        // reel_cat.
                        List<String> cats = new ArrayList<String>();
                        cats.add(m_reel_cat);
                        // From here the button stays disabled until a listener's render or error
                        // re-enables it or one of the branches below does so itself.
                        m_progress_dialog.show();
                        m_btn_pub.setEnabled(false);
                        m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color1));
                        if (m_adapter != null && m_adapter.getCount() != 0) {
                            // Local pictures are rows whose name starts with /storage/ and whose
                            // file still exists; a local path whose file is gone goes neither into
                            // the upload nor into the remote lists below, so that row is not sent.
                            List<String> exist_local_imgs = new ArrayList<String>();
                            for (int i = 0; i < m_adapter.getCount(); i++) {
                                String pic_file = m_adapter.getItem(i).getPicfilename();
                                if (StringUtils.NotEmpty(pic_file)) {
                                    if (pic_file.startsWith("/storage/")) {
                                        File local_img_file = new File(pic_file);
                                        if (local_img_file.exists()) {
                                            exist_local_imgs.add(pic_file);
                                        }
                                    }
                                }
                            }
                            if (exist_local_imgs.size() != 0) {
                                // Upload comes first; lstn_uploads.render then swaps server names
                                // into the rows and starts publish or update itself. The 5 is
                                // passed through as the upload's filetype parameter.
                                execute_uploadfiles(mapp.getFileURL("/file"), 5, exist_local_imgs.toArray(new String[exist_local_imgs.size()]), title, summary, cats, tags, grades);
                            } else {
                                //发布时，没有本地图片，直接发布
                                if (m_reel_id == 0) {
                                    //新建
                                    if (m_progress_dialog != null && m_progress_dialog.isShowing()) {
                                        // Creating: the dialog is closed here, before the request,
                                        // because lstn_pubreel.render does not close it.
                                        m_progress_dialog.dismiss();
                                    }
                                    if (m_adapter.getCount() != 0) {
                                        List<ReelDetailResult.ImgItem> remote_imgs = new ArrayList<ReelDetailResult.ImgItem>();
                                        for (int i = 0; i < m_adapter.getCount(); i++) {
                                            ReelDetailResult.ImgItem pic_file = m_adapter.getItem(i);
                                            if (pic_file != null && StringUtils.NotEmpty(pic_file.getPicfilename())) {
                                                if (!pic_file.getPicfilename().startsWith("/storage/")) {
                                                    remote_imgs.add(pic_file);
                                                }
                                            }
                                        }
                                        if (remote_imgs.size() != 0) {
                                            execute_pubreel(title, summary, cats, remote_imgs, tags, grades);
                                        } else {
                                            // No remote picture to send, so the button is
                                            // re-enabled and nothing is published.
                                            m_btn_pub.setEnabled(true);
                                            m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
                                        }
                                    } else {
                                        m_btn_pub.setEnabled(true);
                                        m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
                                    }
                                } else {
                                    //修改
                                    List<ReelDetailResult.ImgItem> remote_imgs = new ArrayList<ReelDetailResult.ImgItem>();
                                    // Updating keeps the dialog open; lstn_updatereel.render
                                    // closes it when the PUT returns.
                                    for (int i = 0; i < m_adapter.getCount(); i++) {
                                        ReelDetailResult.ImgItem pic_file = m_adapter.getItem(i);
                                        if (pic_file != null && StringUtils.NotEmpty(pic_file.getPicfilename())) {
                                            if (!pic_file.getPicfilename().startsWith("/storage/")) {
                                                //已经提交服务器
                                                remote_imgs.add(pic_file);
                                            }
                                        }
                                    }
                                    if (remote_imgs.size() != 0) {
                                        execute_updatereel(title, summary, cats, remote_imgs, tags, grades, m_reel_id);
                                    }
                                }
                            }
                        } else {
                            // Reached when the picture adapter is null or empty.
                            toast("上传失败");
                            if (m_progress_dialog != null && m_progress_dialog.isShowing()) {
                                m_progress_dialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted and key repeats get the default handling;
        // returning true stops the default back action so proc_back can ask first.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            proc_back();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 1 from proc_show_img_menu; result codes other than the two picture
        // codes, such as a cancelled screen, change nothing.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_TAKEPICTURE:
                        if (data != null) {
                            String takepic = data.getStringExtra("takepic");
                            // A camera picture replaces the selected row's picture name; the bound
                            // check skips the update when the remembered index is past the current
                            // row count.
                            if (m_current_sel_img_pos < m_adapter.getCount()) {
                                ReelDetailResult.ImgItem imgItem = m_adapter.getItem(m_current_sel_img_pos);
                                imgItem.setPicfilename(takepic);
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case RESULT_SYSPICTURE:
                        if (data != null) {
                            // Gallery picks are filtered to files that exist on disk before any
                            // row changes.
                            ArrayList<String> imgs = data.getStringArrayListExtra("sysimgs");
                            if (imgs != null && imgs.size() > 0) {
                                List<String> exist_imgs = new ArrayList<>();
                                for (String img : imgs) {
                                    File file = new File(img);
                                    if (file.exists()) {
                                        exist_imgs.add(img);
                                    }
                                }
                                if (exist_imgs.size() != 0) {
                                    // The first existing pick fills the selected row and the rest
                                    // are inserted right after it in order; e.g. with row 1
                                    // selected and picks a, b, c, row 1 becomes a, b goes in at 2
                                    // and c at 3, pushing the former row 2 to 4.
                                    for (int i = 0; i < exist_imgs.size(); i++) {
                                        if (i == 0) {
                                            ReelDetailResult.ImgItem imgItem = m_adapter.getItem(m_current_sel_img_pos);
                                            imgItem.setPicfilename(exist_imgs.get(i));
                                        } else {
                                            m_adapter.add(m_current_sel_img_pos + i, new ReelDetailResult.ImgItem(exist_imgs.get(i), "", false));
                                        }
                                    }
                                    m_adapter.notifyDataSetChanged();
                                } else {
                                    // No pick exists on disk: a toast, and the progress dialog is
                                    // closed if it is showing.
                                    toast("待上传的文件不存在");
                                    if (m_progress_dialog != null && m_progress_dialog.isShowing()) {
                                        m_progress_dialog.dismiss();
                                    }
                                }
                            } else {
                                toast("上传失败");
                                if (m_progress_dialog != null && m_progress_dialog.isShowing()) {
                                    m_progress_dialog.dismiss();
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Upload stage of publishing: preload captures the eight arguments of execute_uploadfiles in
     * order, loading compresses each local picture and uploads all of them in one request, and
     * render maps the results back onto the rows and starts the publish or update request.
     */
    private FileListener<ResultFile> lstn_uploads = new FileListener<ResultFile>() {
        private String _url_;
        private int _filetype_;
        private String[] _files_;
        private String[] _upload_imgs_;
        private String _title_, _summary_;
        private List<String> _cats_, _tags_, _grades_;

        @Override
        public void preload(Object... params) throws ZuvException {
            // A wrong argument count raises ZuvException with code 101 before any work starts.
            if (params == null || params.length != 8) {
                throw new ZuvException("参数错误.", 101);
            }
            _url_ = (String) params[0];
            // The cast to Integer works because execute_uploadfiles passes an int, which varargs
            // boxes to Integer.
            _filetype_ = (Integer) params[1];
            _files_ = (String[]) params[2];
            _title_ = (String) params[3];
            _summary_ = (String) params[4];
            _cats_ = (List<String>) params[5];
            _tags_ = (List<String>) params[6];
            _grades_ = (List<String>) params[7];
        }

        @Override
        public ResultFile loading() throws ZuvException {
            // With no files nothing is uploaded and m_uploads keeps its earlier value; proc_pub
            // calls this only with at least one file.
            if (_files_.length != 0) {
                String[] upload_imgs = new String[_files_.length];
                for (int i = 0; i < _files_.length; i++) {
                    String source_img = _files_[i];
                    File source_file = new File(source_img);
                    // Compressed copies go next to the source with an m_ name prefix, e.g.
                    // /storage/x/a.jpg gives /storage/x/m_a.jpg; compressMaxsize gets the limits
                    // 4096, 4096 and 2097152, and the path it returns is what gets uploaded.
                    String distin_img = source_file.getParent() + "/m_" + source_file.getName();
                    logger.debug("distin image " + distin_img);
                    upload_imgs[i] = ImageUtils.compressMaxsize(source_img, distin_img, 2 * 2048, 2 * 2048, 2 * 1024 * 1024);
                }
                _upload_imgs_ = upload_imgs;
                //打印测试
                for (int j = 0; j < m_adapter.getCount(); j++) {
                    ReelDetailResult.ImgItem imgItem = m_adapter.getItem(j);
                    logger.debug(imgItem.getPicfilename());
                }
                Map<String, Object> _para_ = new TreeMap<>();
                _para_.put("filetype", _filetype_);
                ProviderCaller<ResultFile> caller = mapp.getCaller();
                // Timeout is set to 60000 ms for the multi-file request.
                caller.setTimeout(60 * 1000);
                // All compressed files go in one call, and the returned list lands in the shared
                // m_uploads field, which render reads.
                m_uploads = caller.upload_post_m(_url_, _para_, upload_imgs, ResultFile.class);
            }
            // Returns null; render does not use its result parameter and gets the results from
            // m_uploads.
            return null;
        }

        @Override
        public void render(ResultFile result) {

            // The dialog closes before any publish starts, so the publish or update that follows
            // runs without it.
            m_progress_dialog.dismiss();
            // The row holding each original path is repointed to its compressed path. Only the
            // first matching row changes.
            for (int i = 0; i < _files_.length; i++) {
                for (int j = 0; j < m_adapter.getCount(); j++) {
                    ReelDetailResult.ImgItem imgItem = m_adapter.getItem(j);
                    if (imgItem != null && StringUtils.NotEmpty(imgItem.getPicfilename()) && imgItem.getPicfilename().equals(_files_[i])) {
                        imgItem.setPicfilename(_upload_imgs_[i]);
                        break;
                    }
                }
            }
            // No results at all counts as failure of every file; rows keep their compressed local
            // paths.
            if (m_uploads == null || m_uploads.size() == 0) {
                toast("您有图片上传失败，请尝试重新发布");
                m_btn_pub.setEnabled(true);
                m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
            } else {
                // Failures are files sent minus results returned, e.g. 3 sent and 2 returned gives
                // 1; zero or below takes the success branch.
                int upload_fail_cnt = _files_.length - m_uploads.size();
                if (upload_fail_cnt > 0) {
                    toast("您有图片上传失败，请尝试重新发布");
                    m_btn_pub.setEnabled(true);
                    m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));

                    //更新本地文件的url
                    for (int i = 0; i < _files_.length; i++) {
                        // Rows whose compressed file did upload get the server filename, matched
                        // by the result file's absolute path, so a later proc_pub sends them as
                        // remote pictures; the others keep their local path.
                        for (ResultFile resultFile : m_uploads) {
                            if (resultFile.file().getAbsolutePath().equals(_upload_imgs_[i])) {
                                for (int j = 0; j < m_adapter.getCount(); j++) {
                                    ReelDetailResult.ImgItem imgItem = m_adapter.getItem(j);
                                    if (imgItem != null && imgItem.getPicfilename().equals(_upload_imgs_[i])) {
                                        imgItem.setPicfilename(resultFile.getData().getFilename());
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }

                } else {
                    //全部上传成功
                    for (int i = 0; i < m_adapter.getCount(); i++) {
                        // Each row still under /storage/ is matched to a result by absolute path
                        // and given the server filename.
                        ReelDetailResult.ImgItem imgItem = m_adapter.getItem(i);
                        if (imgItem != null && StringUtils.NotEmpty(imgItem.getPicfilename()) && imgItem.getPicfilename().startsWith("/storage/")) {
                            for (int j = 0; j < m_uploads.size(); j++) {
                                ResultFile resultFile = m_uploads.get(j);
                                if (imgItem.getPicfilename().equals(resultFile.file().getAbsolutePath())) {
                                    imgItem.setPicfilename(resultFile.getData().getFilename());
                                    break;
                                }
                            }
                        }
                    }

                    // Only rows with server names are sent; a local row with no matching result is
                    // left out.
                    List<ReelDetailResult.ImgItem> _imgs_ = new ArrayList<ReelDetailResult.ImgItem>();
                    for (int i = 0; i < m_adapter.getCount(); i++) {
                        ReelDetailResult.ImgItem imgItem = m_adapter.getItem(i);
                        if (imgItem != null && StringUtils.NotEmpty(imgItem.getPicfilename())) {
                            if (!imgItem.getPicfilename().startsWith("/storage/")) {
                                _imgs_.add(imgItem);
                            }
                        }
                    }

                    //更新
                    if (m_reel_id != 0) {
                        // A non-zero m_reel_id means the reel exists, so the rows go to the update
                        // request; otherwise they are published as new.
                        if (_imgs_.size() != 0) {
                            execute_updatereel(_title_, _summary_, _cats_, _imgs_, _tags_, _grades_, m_reel_id);
                        }
                    } else {
                        if (_imgs_.size() != 0) {
                            execute_pubreel(_title_, _summary_, _cats_, _imgs_, _tags_, _grades_);
                        }
                    }
                }
            }
        }

        @Override
        public void error(int status, String message) {
            logger.error(status + "," + message);
            m_btn_pub.setEnabled(true);
            m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
            m_progress_dialog.dismiss();
        }
    };

    /**
     * Creates a reel with a POST; preload takes the six arguments of execute_pubreel in order.
     */
    private Listener<ReelPubResult> lstn_pubreel = new Listener<ReelPubResult>() {
        private String _title_, _summary_;
        private List<String> _cats_, _tags_, _grades_;
        private List<ReelDetailResult.ImgItem> _imgs_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 6) {
                throw new ZuvException("参数错误.", 101);
            }

            _title_ = (String) params[0];
            _summary_ = (String) params[1];
            _cats_ = (List<String>) params[2];
            _imgs_ = (List<ReelDetailResult.ImgItem>) params[3];
            _tags_ = (List<String>) params[4];
            _grades_ = (List<String>) params[5];
            //封面
            for (int i = 0; i < _imgs_.size(); i++) {
                // Marks the first row sent as cover and every other row as not cover, so the cover
                // follows the current row order.
                _imgs_.get(i).setIscover(i == 0);
            }
        }

        @Override
        public ReelPubResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/showfield/posts");
            // A TreeMap iterates keys in sorted order: brief, cats, grades, isdraft, steps, tags,
            // title.
            Map<String, Object> _para_ = new TreeMap<>();
            _para_.put("isdraft", false);
            _para_.put("title", _title_);
            _para_.put("brief", _summary_);
            _para_.put("steps", _imgs_);
            _para_.put("cats", _cats_);
            // Tags and grades are left out when empty instead of being sent as empty lists.
            if (_tags_.size() != 0) {
                _para_.put("tags", _tags_);
            }
            if (_grades_.size() != 0) {
                _para_.put("grades", _grades_);
            }
            ProviderCaller<ReelPubResult> caller = mapp.getCaller();
            return caller.post_json(_url, _para_, ReelPubResult.class);
        }

        @Override
        public void render(ReelPubResult result) {
            // The button is re-enabled on every outcome, null result included; the dialog was
            // already closed by proc_pub or by the upload render.
            m_btn_pub.setEnabled(true);
            m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
            if (result != null) {
                // A failed response shows its description; a success with null data or postid 0
                // leaves the screen open with no message.
                if (!result.isSuccess()) {
                    toast("保存失败：" + result.getDescription());
                } else {
                    if (result.getData() != null) {
                        logger.debug("postid=" + result.getData().getPostid());
                        if (result.getData().getPostid() != 0) {
                            UIToast.showToastLong(CReelEditActivity.this, "发布成功，您可以到 我->我的作品 中查看");
                            // On success the new id is stored and the form marked as existing
                            // before set_olds snapshots the baseline and the screen finishes.
                            m_reel_id = result.getData().getPostid();
                            m_reel_is_new = false;
                            set_olds();
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * Saves changes to an existing reel with a PUT to a URL ending in the reel id; preload, cover
     * marking and body building match lstn_pubreel.
     */
    private Listener<ReelPubResult> lstn_updatereel = new Listener<ReelPubResult>() {
        private long _reel_id;
        private String _title_, _summary_;
        private List<String> _cats_, _tags_, _grades_;
        private List<ReelDetailResult.ImgItem> _imgs_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 7) {
                throw new ZuvException("参数错误.", 101);
            }

            _title_ = (String) params[0];
            _summary_ = (String) params[1];
            _cats_ = (List<String>) params[2];
            _imgs_ = (List<ReelDetailResult.ImgItem>) params[3];
            _tags_ = (List<String>) params[4];
            _grades_ = (List<String>) params[5];
            // The cast to Long matches the long reel_id that execute_updatereel boxes; the id is
            // the last of seven arguments.
            _reel_id = (Long) params[6];

            //封面
            for (int i = 0; i < _imgs_.size(); i++) {
                _imgs_.get(i).setIscover(i == 0);
            }
        }

        @Override
        public ReelPubResult loading() throws ZuvException {
            // The reel id is appended to the path, e.g. id 42 gives /showfield/posts/42.
            String _url = mapp.getApisURL("/showfield/posts/" + _reel_id);
            Map<String, Object> _para_ = new TreeMap<>();
            _para_.put("isdraft", false);
            _para_.put("title", _title_);
            _para_.put("brief", _summary_);
            _para_.put("steps", _imgs_);
            _para_.put("cats", _cats_);
            if (_tags_.size() != 0) {
                _para_.put("tags", _tags_);
            }
            if (_grades_.size() != 0) {
                _para_.put("grades", _grades_);
            }
            ProviderCaller<ReelPubResult> caller = mapp.getCaller();
            return caller.put_json(_url, _para_, ReelPubResult.class);
        }

        @Override
        public void render(ReelPubResult result) {
            m_btn_pub.setEnabled(true);
            m_btn_pub.setBackgroundColor(ContextCompat.getColor(_context_, R.color.reel_edit_color3));
            // Unlike the publish listener, this one closes the dialog, since proc_pub leaves it
            // open on the update path.
            if (m_progress_dialog != null && m_progress_dialog.isShowing()) {
                m_progress_dialog.dismiss();
            }
            if (result != null) {
                if (!result.isSuccess()) {
                    toast("保存失败：" + result.getDescription());
                } else {
                    if (result.getData() != null) {
                        logger.debug("postid=" + result.getData().getPostid());
                        if (result.getData().getPostid() != 0) {
                            toast("保存成功");
                            set_olds();
                            finish();
                        }
                    }
                }
            }
        }
    };

    /**
     * Snapshots the current form as the new baseline: title and summary text, the rows with
     * pictures with the cover moved to the front, and the raw tag and grade lists including blank
     * add cells. E.g. rows A, B (cover), blank become B, A. Each list is replaced only when its
     * adapter has rows.
     */
    private void set_olds() {
        //保存之前的数据，用于判断是否有修改
        m_old_title = m_et_title.getText().toString();
        m_old_summary = m_et_summary.getText().toString();
        if (m_adapter.getCount() != 0) {
            List<ReelDetailResult.ImgItem> temp_items = new ArrayList<ReelDetailResult.ImgItem>();
            for (int i = 0; i < m_adapter.getCount(); i++) {
                ReelDetailResult.ImgItem imgItem = m_adapter.getItem(i);
                if (imgItem != null && StringUtils.NotEmpty(imgItem.getPicfilename())) {
                    // Each cover is inserted at the front, so with several covers the last one
                    // seen ends up first.
                    if (imgItem.iscover()) {
                        temp_items.add(0, imgItem);
                    } else {
                        temp_items.add(imgItem);
                    }
                }
            }
            m_old_imgs = temp_items;
        }
        List<String> temp_tags = new ArrayList<String>();
        if (m_tags_adapter.getCount() != 0) {
            for (int i = 0; i < m_tags_adapter.getCount(); i++) {
                temp_tags.add(m_tags_adapter.getItem(i));
            }
            m_old_tags = temp_tags;
        }
        List<String> temp_grades = new ArrayList<String>();
        if (m_grades_adapter.getCount() != 0) {
            for (int i = 0; i < m_grades_adapter.getCount(); i++) {
                temp_grades.add(m_grades_adapter.getItem(i));
            }
            m_old_grades = temp_grades;
        }
    }

    /**
     * Loads an existing reel for editing with a GET on /showfield/editpost, then fills the form
     * and sets the baselines from the same data.
     */
    private Listener<ReelDetailResult> lstn_getreel = new Listener<ReelDetailResult>() {
        private long _reelid_;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }

            // The cast to Long works because execute_getreel passes a long.
            _reelid_ = (Long) params[0];
        }

        @Override
        public ReelDetailResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/showfield/editpost");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("postid", _reelid_);
            ProviderCaller<ReelDetailResult> caller = mapp.getCaller();
            return caller.get(_url, _params, ReelDetailResult.class);
        }

        @Override
        public void render(ReelDetailResult result) {
            if (result != null) {
                // An invalid token logs the user out instead of showing the data.
                if (isTokenInvalid(result)) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        message(result.getDescription());
                    } else {
                        ReelDetailResult.Data data = result.getData();
                        if (data != null) {
                            //分类
                            PskbCatalog.Item cat = data.getBasecat();
                            if (cat != null) {
                                // The reel's base category replaces the id from the intent, so the
                                // tags picker receives this one.
                                m_cat_id = cat.getCatid();
                            }
                            //标题
                            m_et_title.setText(data.getTitle());
                            // Baseline comes from the server value; setText above also refreshes
                            // the counter through its watcher.
                            m_old_title = data.getTitle();

                            //摘要
                            m_et_summary.setText(data.getBrief());
                            m_old_summary = data.getBrief();

                            //步骤
                            List<ReelDetailResult.ImgItem> steps = data.getSteps();
                            if (steps != null && steps.size() != 0) {
                                List<ReelDetailResult.ImgItem> temp_items = new ArrayList<>();
                                for (ReelDetailResult.ImgItem imgItem : steps) {
                                    // Cover rows move to the front, the same cover-first order
                                    // that publishing sends.
                                    if (imgItem.iscover()) {
                                        temp_items.add(0, imgItem);
                                    } else {
                                        temp_items.add(imgItem);
                                    }
                                }
                                //保存旧值，用于判断是否做有修改
                                m_old_imgs = new ArrayList<ReelDetailResult.ImgItem>();
                                for (ReelDetailResult.ImgItem imgItem : temp_items) {
                                    // Baseline rows are fresh ImgItem copies, so text later typed
                                    // into the live rows cannot alter them.
                                    m_old_imgs.add(new ReelDetailResult.ImgItem(imgItem.getPicfilename(), imgItem.getContent(), imgItem.iscover()));
                                }
                                m_adapter.replaceAll(temp_items);
                                m_adapter.notifyDataSetChanged();
                            }

                            //标签
                            List<String> tags = data.getTags();
                            if (tags != null) {
                                // A blank entry is appended so the add cell shows after the loaded
                                // tags; the same list object is stored as the baseline and handed
                                // to replaceAll.
                                tags.add("");
                                m_old_tags = tags;
                                m_tags_adapter.replaceAll(tags);
                                m_tags_adapter.notifyDataSetChanged();
                            }

                            //年级
                            List<String> grades = data.getGrades();
                            if (grades != null) {
                                // Grades get the same blank add cell, with one list object serving
                                // as baseline and replaceAll input.
                                grades.add("");
                                m_old_grades = grades;
                                m_grades_adapter.replaceAll(grades);
                                m_grades_adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    //标签、年级回调
    public void onEventMainThread(RefreshReelEvent event) {
        // Flag 1 replaces the tags and flag 2 the grades, both from event.getTags(); any other
        // flag is ignored.
        switch (event.getFlag()) {
            case 1:
                m_tags_adapter.replaceAll(event.getTags());
                m_tags_adapter.notifyDataSetChanged();
                break;
            case 2:
                m_grades_adapter.replaceAll(event.getTags());
                m_grades_adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * -------------------------守护任务--------------------------------
     */

    protected void execute_uploadfiles(String url, int filetype, String[] files, String title, String summary, List<String> cats, List<String> tags, List<String> grades) {
        // Arguments go in the order lstn_uploads.preload reads them; the returned task is kept for
        // destroy_uploadfiles.
        task_uploadfiles = new ProviderConnector<>(_context_, lstn_uploads).execute(url, filetype, files, title, summary, cats, tags, grades);
    }

    protected void destroy_uploadfiles() {
        if (task_uploadfiles != null) {
            // cancel(true) lets AsyncTask interrupt the worker thread if it is running.
            task_uploadfiles.cancel(true);
        }
    }

    protected void execute_pubreel(String title, String summary, List<String> cats, List<ReelDetailResult.ImgItem> imgs, List<String> tags, List<String> grades) {
        // Six arguments, in the order lstn_pubreel.preload reads them.
        task_pubreel = new ProviderConnector<>(_context_, lstn_pubreel).execute(title, summary, cats, imgs, tags, grades);
    }

    protected void destroy_pubreel() {
        if (task_pubreel != null) {
            task_pubreel.cancel(true);
        }
    }

    protected void execute_updatereel(String title, String summary, List<String> cats, List<ReelDetailResult.ImgItem> imgs, List<String> tags, List<String> grades, long reel_id) {
        // reel_id goes last and is boxed to Long, which lstn_updatereel.preload casts back.
        task_updatereel = new ProviderConnector<>(_context_, lstn_updatereel).execute(title, summary, cats, imgs, tags, grades, reel_id);
    }

    protected void destroy_updatereel() {
        if (task_updatereel != null) {
            task_updatereel.cancel(true);
        }
    }

    protected void execute_getreel(long reel_id) {
        // The long id is boxed to Long for lstn_getreel.preload.
        task_getreel = new ProviderConnector<>(_context_, lstn_getreel).execute(reel_id);
    }

    protected void destroy_getreel() {
        if (task_getreel != null) {
            // Logs whether the load is still running before cancelling it.
            logger.debug("runing : " + (task_getreel.getStatus() == AsyncTask.Status.RUNNING));
            task_getreel.cancel(true);
        }
    }

}
