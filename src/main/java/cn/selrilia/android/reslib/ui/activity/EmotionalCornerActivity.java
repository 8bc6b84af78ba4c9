/*
 * Shows a paged feed of posts with pictures, like counts and threaded comments, and lets a
 * logged-in user comment, reply, like or unlike, and delete their own posts and comments. The
 * views are looked up in find, wired in bind and filled in rend, where a row adapter builds nested
 * adapters for each post's pictures and comments; bind and rend use the fields find sets, so find
 * must run first. Every network action runs as an AsyncTask through ProviderConnector with a
 * Listener whose preload, loading and render steps take the execute arguments, call the API and
 * update the UI. Each successful write, a login or logout event and a new-post event reload the
 * list from page 0 as a refresh. The list position lives in pageNum and listCount, and the target
 * of the next comment lives in comType, postid and parentcomid, which row handlers set and closing
 * the edit mask resets.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.SendEmotionalSucessEvent;
import cn.selrilia.android.reslib.event.UploadImageFailedEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.persist.LTagHandler;
import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.EmotionalCornerResult;
import cn.selrilia.android.reslib.ui.result.ResourceCommentPubResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.MEditText;
import cn.selrilia.android.reslib.ui.view.MTextView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;
import cn.selrilia.android.widget.clistview.CListView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses mapp, _context_, _container_ and helpers such as toast, message, hide and UserLogonShow,
 * none of which are declared here, so they are inherited.
 */
public class EmotionalCornerActivity extends CBaseCommonActivity {

    /*LOG*/
    private static final Logger logger = LoggerFactory.getLogger(EmotionalCornerActivity.class);

    private CMessageView ld_emotional;//加载进度
    private TitleBar tb_emotional;//标题栏
    private CListView lv_emotional;//数据列表
    private ImageView iv_emotional_top;//返回顶部
    private LinearLayout ll_emotional_mask;//编辑
    private View vv_emotional_mask;//编辑阴影
    /**
     * Input inside the edit mask; its hint holds the default text or "回复 " plus the nickname of
     * the comment being answered.
     */
    private MEditText et_emotional_comt;
    private TextView tv_emotional_cancel;
    private TextView tv_emotional_send;

    /**
     * Zero-based index of the next page to request. render recomputes it from listCount as the
     * number of whole or partial pages shown.
     */
    private int pageNum = 0;//起始页
    /**
     * Also the smallest page size that keeps load-more enabled, and the row count the list must
     * reach before the back-to-top button can show.
     */
    private int pageSize = 5;//默认请求数量
    /**
     * Set to the adapter's row count after each non-empty render, and reset to 0 by the login and
     * logout events so their refresh asks for only one page.
     */
    private int listCount = 0;//记录实际数量
    /**
     * Square pixel size passed to getImageURL for avatars in fiterOwner. rend sets it before
     * creating the adapter, so rows always bind with it set.
     */
    private int logowidth;//头像尺寸

    private ZuvAdapter<EmotionalCorner> madapter;//适配器

    //回复评论
    private InputMethodManager imm;
    /**
     * With postid and parentcomid this is the target of the next send. Row handlers set the values
     * and editMskVisable(false) restores them to 1, 0 and 0.
     */
    private int comType = 1;//评论类型 1评论 2回复
    private long postid = 0;//主贴ID
    private long parentcomid = 0;//被回复ID

    //软键盘上次是否可见
    boolean sLastVisiable;

    /**
     * Replaced on each list request; execute_getEmotionalCorner checks its status to cancel an
     * unfinished one first.
     */
    AsyncTask<Object, Void, EmotionalCornerResult> task_getEmotionalCorner;//获取帖子列表

    AsyncTask<Object, Void, ResourceCommentPubResult> task_sendComment;//发表评论

    /**
     * Read from mapp before every list request; comment rows compare it with the commenter's id to
     * decide whether to add the delete link.
     */
    private long muserid;

    //当前列表请求是否为刷新
    private boolean taskRefresh;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_emotionalcorner);
        // editMskVisable uses this manager to show and hide the keyboard for the comment input.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void find() {
        // Every view field is set here, and bind and rend dereference them, so this must run
        // before both.
        ld_emotional = (CMessageView) getView(R.id.loading);
        tb_emotional = (TitleBar) getView(R.id.title_bar);
        lv_emotional = (CListView) getView(R.id.lv_emotional);
        //顶部视图
        iv_emotional_top = (ImageView) getView(R.id.iv_emotional_top);
        //编辑视图
        ll_emotional_mask = (LinearLayout) getView(R.id.ll_emotional_mask);
        vv_emotional_mask = getView(R.id.vv_emotional_mask);
        tv_emotional_cancel = (TextView) getView(R.id.tv_emotional_cancel);
        tv_emotional_send = (TextView) getView(R.id.tv_emotional_send);
        et_emotional_comt = (MEditText) getView(R.id.et_emotional_comment);
    }


    @Override
    public void bind() {
        // Every clickable control in the activity shares one listener that switches on the view
        // id.
        tb_emotional.setBtnLeftOnclickListener(onClickListener);
        tb_emotional.setBtnRightOnclickListener(onClickListener);
        iv_emotional_top.setOnClickListener(onClickListener);
        vv_emotional_mask.setOnClickListener(onClickListener);
        tv_emotional_cancel.setOnClickListener(onClickListener);
        tv_emotional_send.setOnClickListener(onClickListener);
        // The loading view reports reloads through the same click listener, which handles the
        // bt_reload id.
        ld_emotional.setOnRefreshListener(onClickListener);
        lv_emotional.setOnRefreshListener(onRefreshListener);
        lv_emotional.setOnLoadListener(onLoadMoreListener);
        lv_emotional.setOnCustomScrollListener(onCustomScrollListener);
        // _container_ is passed as the Activity whose decor view is watched for keyboard changes.
        addOnSoftKeyBoardVisibleListener(_container_);
    }

    @Override
    public void rend() {
        //初始化头部标题栏
        String title = getIntent().getStringExtra("title");
        // A blank or missing "title" extra falls back to the default discover string.
        if (StringUtils.IsEmpty(title))
            title = getString(R.string.discover_emotional);
        tb_emotional.setVisibility(View.VISIBLE, View.VISIBLE);
        tb_emotional.setTitleText(title);
        tb_emotional.setBtnLeftImage(R.mipmap.public_title_back);
        tb_emotional.setBtnRightImage(R.mipmap.icon_title_edit);
        //设置头像尺寸
        logowidth = getResources().getDimensionPixelSize(R.dimen.emotional_avatar_width_height);
        // The list starts empty; the listener's render fills it.
        List<EmotionalCorner> mlist = new ArrayList<EmotionalCorner>();
        // convert runs for each row as it is bound. It builds that row's picture and comment
        // adapters again on every bind, and the click handlers capture the row's post.
        madapter = new ZuvAdapter<EmotionalCorner>(_context_, mlist, R.layout.item_emotionalcorner) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, EmotionalCorner emotionalCorner) {
                // Captured as a final local, so the handlers below use the value the post had when
                // the row was bound.
                final boolean _anonymous = emotionalCorner.isAnonymous();//是否匿名发表
                // fiterOwner always returns a new, filled Owner, so the calls below need no null
                // check even when the post has no owner.
                final Owner owner = fiterOwner(emotionalCorner.getOwnuser());
                //设置昵称
                zuvViewHolder.setText(R.id.tv_emotional_authorname, owner.getNickname());
                //获取头像
                CircleImageView imageView = (CircleImageView) zuvViewHolder.getView(R.id.ci_emotional_authoravatar);
                Glide.with(_container_)
                        .load(owner.getHeadfile())
                        .placeholder(R.mipmap.icon_logo_user_default)
                        .error(R.mipmap.icon_logo_user_default)
                        .dontAnimate()
                        .into(imageView);
                //昵称/头像点击首页跳转
                zuvViewHolder.setOnClickListener(R.id.tv_emotional_authorname, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posts marked anonymous keep their name and avatar on screen but do not
                        // open a home page.
                        if (!_anonymous) {
                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                            intent.putExtra("userid", owner.getUserid());
                            startActivity(intent);
                        }
                    }
                });
                zuvViewHolder.setOnClickListener(R.id.ci_emotional_authoravatar, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!_anonymous) {
                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                            intent.putExtra("userid", owner.getUserid());
                            startActivity(intent);
                        }
                    }
                });
                //message
                zuvViewHolder.setText(R.id.tv_emotional_content, emotionalCorner.getContent());
                // The content view is hidden when the text is null or empty.
                zuvViewHolder.setVisible(R.id.tv_emotional_content, StringUtils.NotEmpty(emotionalCorner.getContent()));
                //获取image
                ArrayList<String> imgurls = new ArrayList<String>();
                ArrayList<String> pictures = emotionalCorner.getPictures();
                // When present, imgurls then refers to the post's own list, not a copy.
                if (null != pictures) {
                    imgurls = pictures;
                }
                // Each non-empty picture key is shown as a 150 by 150 variant built by getImageURL
                // with mode 1; empty keys show the default picture icon.
                ZuvAdapter<String> imageadapter = new ZuvAdapter<String>(_context_, imgurls, R.layout.item_image) {
                    @Override
                    public void convert(ZuvViewHolder viewHolder, String s) {
                        if (StringUtils.NotEmpty(s)) {
                            viewHolder.setImageResource(_container_, R.id.iv_image,
                                    mapp.getImageURL(s, 1, 150, 150),
                                    R.mipmap.icon_em_default, R.mipmap.icon_em_default);
                        } else {
                            viewHolder.setImageResource(_container_, R.id.iv_image, R.mipmap.icon_em_default);
                        }
                    }
                };
                zuvViewHolder.setGridViewAdapter(R.id.gv_emotional, imageadapter);
                // The grid is hidden when the post has no pictures, including when the list was
                // null.
                zuvViewHolder.setVisible(R.id.gv_emotional, imageadapter.getCount() == 0 ? false : true);
                zuvViewHolder.setViewOnItemClickListener(R.id.gv_emotional, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // At tap time the viewer gets full-size URLs built with the one-argument
                        // getImageURL, plus the tapped index. Nothing opens if the list is null.
                        ArrayList<String> pictures = emotionalCorner.getPictures();
                        if (null != pictures) {
                            int size = pictures.size();
                            String[] imgs = new String[size];
                            for (int i = 0; i < size; i++) {
                                imgs[i] = mapp.getImageURL(pictures.get(i));
                            }
                            Intent intent = new Intent(_context_, CImgsViewerActivity.class);
                            intent.putExtra("imgs", imgs);
                            intent.putExtra("index", position);
                            startActivity(intent);
                        }
                    }
                });
                //刷贴时间
                zuvViewHolder.setText(R.id.tv_emotional_time, DateUtil.getElapsedTime(emotionalCorner.getCreatetime()));
                //是否自己刷贴
                zuvViewHolder.setVisible(R.id.tv_emotional_delete, emotionalCorner.ismine());
                // A user who is in neither common nor third-party login gets the login prompt.
                // Otherwise a confirm dialog runs execute_deletepost with this post's id when the
                // delete button is pressed.
                zuvViewHolder.setOnClickListener(R.id.tv_emotional_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("删除帖子");
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
                            builder.setTitle(getString(R.string.emotional_delete_hint));
                            builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    execute_deletepost(emotionalCorner.getId());
                                }
                            });
                            builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
                //设置点赞状态
                zuvViewHolder.setImageResource(_container_, R.id.iv_emotional_praise,
                        emotionalCorner.getMyflowerid() > 0 ? R.mipmap.icon_comment_like_selected : R.mipmap.icon_comment_like_default);
                //设置点赞数量
                zuvViewHolder.setText(R.id.tv_emotional_praisecount, getPCount(emotionalCorner.getFlowercnt()));
                // A single button both likes and unlikes. Unlike sends the like's own id and like
                // sends the post id, and either one reloads the list on success.
                zuvViewHolder.setOnClickListener(R.id.iv_emotional_praise, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("点赞");
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            //取消赞
                            if (emotionalCorner.getMyflowerid() > 0) {
                                execute_deletepraise(emotionalCorner.getMyflowerid());
                            } else {
                                //点赞
                                execute_addpraise(emotionalCorner.getId());
                            }
                        }
                    }
                });
                //帖子回复
                zuvViewHolder.setOnClickListener(R.id.iv_emotional_reply, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("回复");
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            // The mask opens first and the target is set after; parentcomid keeps
                            // whatever it held, but it is sent only when comType is 2.
                            editMskVisable(true);
                            comType = 1;//评论
                            postid = emotionalCorner.getId();//主贴ID
                        }
                    }
                });
                //显示回复信息
                final ArrayList<EmotionalCorner.PostComItem> comments = emotionalCorner.getComments();
                // The comment area is hidden when the list is null or empty; the adapter is still
                // built from that list.
                zuvViewHolder.setVisible(R.id.ll_emotional_comments, comments == null || comments.size() <= 0 ? false : true);
                ZuvAdapter<EmotionalCorner.PostComItem> commentAdapter = new ZuvAdapter<EmotionalCorner.PostComItem>(_context_, comments, R.layout.item_emotionalcorner_comments) {
                    @Override
                    public void convert(ZuvViewHolder commentholder, final EmotionalCorner.PostComItem postComItem) {
                        //评论者
                        final Owner m_owner = fiterOwner(postComItem.getOwnuser());
                        //被回复者
                        final Owner r_owner = fiterOwner(postComItem.getReply2ownuser());
                        // Builds markup for MTextView. If Ann replies to Bo with "hi" and a line
                        // break and "there", the markup is the homepage link for Ann, the reply
                        // word between &nbsp; pairs, the reply link for Bo, the colon string, then
                        // "hi<br>there".
                        StringBuilder str = new StringBuilder();
                        // Nicknames are HTML-encoded so characters such as < or & in a name stay
                        // text and cannot form tags.
                        str.append("<a><homepage>").append(TextUtils.htmlEncode(m_owner.getNickname())).append("</homepage></a>");
                        // Only comtype 2 (reply) names the person answered; other types show just
                        // the commenter.
                        if (postComItem.getComtype() == 2) {//回复
                            str.append("&nbsp;&nbsp;").append(getString(R.string._reply_)).append("&nbsp;&nbsp;")
                                    .append("<a><reply>").append(TextUtils.htmlEncode(r_owner.getNickname())).append("</reply></a>");
                        }
                        // The content is encoded before newlines become <br>, so the inserted
                        // breaks stay markup while user-typed angle brackets are escaped.
                        str.append(" ").append(getString(R.string._colon_)).append(" ").append(TextUtils.htmlEncode(postComItem.getContent()).replaceAll("\n", "<br>"));
                        //自己的评论可以删除
                        if (muserid == m_owner.getUserid()) {
                            str.append("&nbsp;&nbsp;&nbsp;&nbsp;<a><delete>删除</delete></a> ");
                        }
                        MTextView tv_reply = (MTextView) commentholder.getView(R.id.tv_emotional_reply);
                        // Each handler ties one custom tag name to a color, a text size and a
                        // click action. The homepage and reply links use the post's anonymity
                        // flag, not the comment's.
                        ArrayList<LTagHandler> tags = new ArrayList<LTagHandler>();
                        tags.add(new LTagHandler("homepage", R.color.emotional_comment_nikename_textcolor
                                , R.dimen.emotional_reply_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                if (!_anonymous) {
                                    Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                    intent.putExtra("userid", m_owner.getUserid());
                                    startActivity(intent);
                                }
                            }
                        }));
                        tags.add(new LTagHandler("reply", R.color.emotional_comment_nikename_textcolor
                                , R.dimen.emotional_reply_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                if (!_anonymous) {
                                    Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                    intent.putExtra("userid", r_owner.getUserid());
                                    startActivity(intent);
                                }
                            }
                        }));
                        // The delete link asks for confirmation and then deletes by comment id. A
                        // success reloads the list from page 0.
                        tags.add(new LTagHandler("delete", R.color.resource_comment_delete_textcolor
                                , R.dimen.emotional_time_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                logger.info("删除回复");
                                if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                                    UserLogonShow();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
                                    builder.setTitle(getString(R.string.emotional_deletecomment_hint));
                                    builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            execute_deletecommnet(postComItem.getComid());
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        }));
                        // Hands the markup and the tag handlers to the custom text view, which
                        // renders the tagged spans.
                        tv_reply.setMTextView(_context_, str.toString(), tags);
                    }
                };
                zuvViewHolder.setListViewAdapter(R.id.lv_emotional_comments, commentAdapter);
                // Tapping a comment row makes the next send a reply to that comment on this post.
                zuvViewHolder.setViewOnItemClickListener(R.id.lv_emotional_comments, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        logger.info("回复的回复");
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            // The clicked item is read back from the list's adapter. A null item
                            // leaves the edit mask closed and the target unchanged.
                            Object object = parent.getItemAtPosition(position);
                            //设置指定回复用户
                            if (object != null) {
                                EmotionalCorner.PostComItem postComItem = (EmotionalCorner.PostComItem) object;
                                editMskVisable(true);
                                // editMskVisable(true) runs first because it does not touch the
                                // hint; closing the mask later restores the default hint.
                                et_emotional_comt.setHint("回复 " + fiterOwner(postComItem.getOwnuser()).getNickname());
                                comType = 2;//回复
                                postid = emotionalCorner.getId();//主贴ID
                                parentcomid = postComItem.getComid();//被回复ID
                            }
                        }
                    }
                });
            }
        };
        // Rows appear only after the first render fills the adapter.
        lv_emotional.setAdapter(madapter);
    }

    //点赞数量
    private String getPCount(long count) {
        String scount = "";
        // Zero shows as an empty string and any count above 999 shows as "999". For example 0
        // gives "", 42 gives "42" and 1500 gives "999".
        if (count != 0) {
            if (count > 999) {
                scount = "999";
            } else {
                scount = String.valueOf(count);
            }
        }
        return scount;
    }

    @Override
    public void post() {
        // pageNum is still 0 here, so the first load is page 0 as a refresh.
        loadData();
    }

    @Override
    public void _destroy() {
        // All six request kinds are cancelled when the activity is destroyed; each destroy method
        // skips a task that was never started.
        super._destroy();
        destory_getEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    @Override
    public void cancel_loaddata() {
        // Cancels the same six requests as _destroy.
        super.cancel_loaddata();
        destory_getEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    private void loadData() {
        execute_getEmotionalCorner(pageNum, true);
    }

    private void sendComment() {
        // Input that is empty after trimming only shows a toast and sends nothing.
        String content = et_emotional_comt.getText().toString().trim();
        if (StringUtils.IsEmpty(content)) {
            toast("评论内容不能为空");
        } else {
            logger.info("[sendComment]");
            // Send stays disabled while the request runs; the send listener's render and every
            // call to editMskVisable enable it again.
            tv_emotional_send.setEnabled(false);
            execute_sendComment(comType, postid, parentcomid, content);
        }
    }

    private void editMskVisable(boolean isshow) {
        // Opening or closing the mask always re-enables send.
        tv_emotional_send.setEnabled(true);
        if (isshow) {
            ll_emotional_mask.setVisibility(View.VISIBLE);
            et_emotional_comt.setFocusable(true);
            et_emotional_comt.et_requestFocus();
            // toggleSoftInput switches the keyboard's current state instead of forcing it on.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ll_emotional_mask.setVisibility(View.GONE);
            // Closing restores the default hint and the default target: comType 1 and both ids 0.
            et_emotional_comt.setHint(getString(R.string.resource_edit_hint));
            et_emotional_comt.clearFocus();
            imm.hideSoftInputFromWindow(et_emotional_comt.getWindowToken(), 0);
            //设置默认状态值
            comType = 1;
            postid = 0;
            parentcomid = 0;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that isFastDoubleClick flags for this view are ignored, whichever control they
            // come from.
            if (!PlayerTimeUtils.isFastDoubleClick(v)) {
                switch (v.getId()) {
                    case R.id.iv_emotional_top://返回顶部
                        // Turns stack-from-bottom on if it is off, then off again, and hides the
                        // button until a later scroll shows it.
                        if (!lv_emotional.isStackFromBottom()) {
                            lv_emotional.setStackFromBottom(true);
                        }
                        lv_emotional.setStackFromBottom(false);
                        iv_emotional_top.setVisibility(View.GONE);
                        break;
                    case R.id.vv_emotional_mask://遮罩层
                    // Tapping the shade or the cancel button closes the mask and clears the
                    // comment target.
                    case R.id.tv_emotional_cancel:
                        editMskVisable(false);
                        break;
                    case R.id.tv_emotional_send://发送评论
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            sendComment();
                        }
                        break;
                    case R.id.bt_reload://重新加载
                        // Reloads page 0 as a refresh, leaving pageNum and listCount as they are.
                        execute_getEmotionalCorner(0, true);
                        break;
                    case R.id.title_left_btn:
                        finish();
                        break;
                    case R.id.title_right_btn://发表主贴
                        if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
                            UserLogonShow();
                        } else {
                            startActivity(new Intent(_context_, EmotionalCornerEditActivity.class));
                        }
                        break;
                }
            }
        }
    };

    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull-to-refresh re-enables load-more, because an earlier short page may have
            // turned it off.
            lv_emotional.setCanLoadMore(true);
            pageNum = 0;//重置为第一页
            execute_getEmotionalCorner(pageNum, true);
        }
    };

    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Requests the page at the current pageNum and appends it; render then moves pageNum
            // forward.
            execute_getEmotionalCorner(pageNum, false);
        }
    };

    private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView pView, int pScrollState) {
            //CListView中scroll顶部
            if (lv_emotional.getFirstVisiblePosition() == 0) {
                iv_emotional_top.setVisibility(View.GONE);
            } else {
                if (madapter.getCount() >= pageSize) {
                    iv_emotional_top.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * One listener instance serves every list request, so its fields hold the values of the most
     * recent request only.
     */
    private Listener<EmotionalCornerResult> listener = new Listener<EmotionalCornerResult>() {

        private int pagenum;
        private boolean refresh;

        @Override
        public void preload(Object... params) throws ZuvException {
            logger.trace("preload");
            // Expects exactly the page number and the refresh flag passed to execute; anything
            // else fails with code 101.
            if (null == params || params.length != 2)
                throw new ZuvException("参数错误.", 101);
            this.pagenum = (int) params[0];
            this.refresh = (boolean) params[1];
        }

        @Override
        public EmotionalCornerResult loading() throws ZuvException {
            logger.trace("loading");
            // Sends a GET with the page number and page size as query parameters.
            String _url = mapp.getApisURL("/emotionzone/post");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("pagenum", this.pagenum);
            // A refresh asks for as many rows as are already shown, rounded up to whole pages. With
            // listCount 13 and pageSize 5 it requests 15 rows, so the reloaded list keeps its
            // length instead of shrinking back to 5, and the next page starts where it ends.
            _params.put("pagesize", refresh ? listCount > pageSize ? (listCount + pageSize - 1) / pageSize * pageSize : pageSize : pageSize);
            ProviderCaller<EmotionalCornerResult> caller = mapp.getCaller();
            return caller.get(_url, _params, EmotionalCornerResult.class);
        }

        @Override
        public void render(EmotionalCornerResult result) {
            logger.trace("render");
            // The loading view is hidden before the result is checked whenever rows already exist,
            // so a failed reload keeps the old list visible.
            if (madapter.getCount() > 0)
                hide();
            // The pull state that is completed matches the kind of request that produced this
            // result.
            if (refresh)
                lv_emotional.onRefreshComplete();
            else
                lv_emotional.onLoadMoreComplete();
            if (null != result) {
                // An invalid token logs out at once here; the other listeners also require
                // UserLogonShow to return true.
                if (this.isTokenInvalid(result))
                    _execute_logout();
                else if (!result.isSuccess())
                    toast(result.getDescription());
                else {
                    if (result.getData() == null || result.getData().getItems().size() == 0) {
                        // An empty page shows the no-data message only for page 0. An empty later
                        // page leaves the list and the load-more state as they were.
                        if (pagenum == 0) {
                            message(getString(R.string.emotional_nodata), R.mipmap.icon_emptyview_null);
                        }
                    } else {
                        //进行页码设置
                        ArrayList<EmotionalCorner> mList = result.getData().getItems();
                        // A refresh replaces all rows and a load-more appends them.
                        if (refresh) {
                            madapter.replaceAll(mList);
                            madapter.notifyDataSetChanged();
                        } else {
                            madapter.addAll(mList);
                            madapter.notifyDataSetChanged();
                        }
                        listCount = madapter.getCount();
                        // Rounds the row count up to whole pages. For example 10 rows give page 2
                        // and 13 rows give page 3.
                        pageNum = listCount % pageSize == 0 ? listCount / pageSize : listCount / pageSize + 1;
                        // Load-more stays enabled only while a full page comes back. A shorter
                        // page is taken as the end of the data. A refresh that requested several
                        // pages also passes this test whenever at least pageSize rows return.
                        lv_emotional.setCanLoadMore(mList.size() >= pageSize);
                        // Repeats the hide because on the first load the adapter was empty when
                        // render began.
                        if (madapter.getCount() > 0)
                            hide();
                    }
                }
            }
        }
    };

    /**
     * Shares its four fields the same way the list listener does; they are set from the four
     * execute arguments in order.
     */
    private Listener<ResourceCommentPubResult> sendlistener = new Listener<ResourceCommentPubResult>() {

        private int _comtype;
        private long _postid;
        private long _parentcomid;
        private String _content;

        @Override
        public void preload(Object... params) throws ZuvException {
            logger.info("preload");
            // Expects comment type, post id, parent comment id and content, in that order; any
            // other count fails with code 101.
            if (null == params || params.length != 4)
                throw new ZuvException("参数错误.", 101);
            this._comtype = (int) params[0];
            this._postid = (long) params[1];
            this._parentcomid = (long) params[2];
            this._content = (String) params[3];
        }

        @Override
        public ResourceCommentPubResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/comment");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("comtype", _comtype);
            _params.put("postid", _postid);
            // The parent comment id is sent only for replies; a top-level comment carries just the
            // type, post id and content.
            if (_comtype == 2)//回复
                _params.put("parentcomid", _parentcomid);
            _params.put("content", _content);
            ProviderCaller<ResourceCommentPubResult> caller = mapp.getCaller();
            // The parameters go out as a JSON body in a POST.
            return caller.post_json(_url, _params, ResourceCommentPubResult.class);
        }

        @Override
        public void render(ResourceCommentPubResult result) {
            // Re-enabled before the result is checked, so a null result still leaves send usable.
            tv_emotional_send.setEnabled(true);
            if (null != result) {
                // The user is logged out only when the token is invalid and UserLogonShow returns
                // true. Otherwise an invalid-token result falls through to the failure branch.
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    if (StringUtils.NotEmpty(result.getDescription()))
                        toast(result.getDescription());
                    else
                        toast("回复 失败");
                } else {
                    toast("已回复");
                    // Clears the input, closes the mask, which resets the target, and reloads page
                    // 0 so the new comment shows.
                    et_emotional_comt.setText("");
                    editMskVisable(false);
                    execute_getEmotionalCorner(0, true);
                }
            }
        }
    };

    private Owner fiterOwner(Owner owner) {
        // Always builds a new Owner. A null owner gives id 0 and empty strings, and a non-empty
        // avatar key becomes a getImageURL square of logowidth pixels.
        Owner m_owner = new Owner();
        long userid = 0;
        String headfile = "";
        String nikename = "";
        if (owner != null) {
            userid = owner.getUserid();
            headfile = owner.getHeadfile();
            nikename = owner.getNickname();
            if (StringUtils.NotEmpty(headfile)) {
                headfile = mapp.getImageURL(headfile, 1, logowidth, logowidth);
            } else {
                headfile = "";
            }
            if (StringUtils.IsEmpty(nikename)) {
                nikename = "";
            }
        }
        m_owner.setUserid(userid);
        m_owner.setHeadfile(headfile);
        m_owner.setNickname(nikename);
        return m_owner;
    }

    private void execute_getEmotionalCorner(int pagenum, boolean refresh) {
        // Read before every request so the comment delete links follow the current login.
        muserid = mapp.getUserId_2();
        // The listener holds one request's page and flag, so a request still in flight is
        // cancelled and its pull state completed before a new one starts.
        if (null != task_getEmotionalCorner && task_getEmotionalCorner.getStatus() != AsyncTask.Status.FINISHED) {
            task_getEmotionalCorner.cancel(true);
            if (taskRefresh)
                lv_emotional.onRefreshComplete();
            else
                lv_emotional.onLoadMoreComplete();
        }
        // Remembers the kind of request just started, so the cancel branch above completes the
        // right pull state if a newer request replaces this one.
        taskRefresh = refresh;
        // The loading view is attached before each run.
        listener.setMessageView(ld_emotional);
        // The page number and the refresh flag become the two arguments that preload checks.
        task_getEmotionalCorner = new ProviderConnector<EmotionalCornerResult>(_context_, listener).execute(pagenum, refresh);
    }

    protected void destory_getEmotionalCorner() {
        if (null != task_getEmotionalCorner) {
            // cancel(true) may interrupt a running background call. On a task that has already
            // finished it has no effect.
            logger.debug("runing : " + (task_getEmotionalCorner.getStatus() == AsyncTask.Status.RUNNING));
            task_getEmotionalCorner.cancel(true);
        }
    }

    protected void execute_sendComment(int comtype, long postid, long parentcomid, String cotent) {
        // A comment with no post id or a reply with no parent id returns without any request.
        if (comtype == 1 && postid == 0)
            return;
        if (comtype == 2 && parentcomid == 0)
            return;
        // The four values are passed in the order sendlistener's preload reads them.
        task_sendComment = new ProviderConnector<ResourceCommentPubResult>(_context_, sendlistener).execute(comtype, postid, parentcomid, cotent);
    }

    protected void destory_sendComment() {
        if (null != task_sendComment) {
            logger.debug("runing : " + (task_sendComment.getStatus() == AsyncTask.Status.RUNNING));
            task_sendComment.cancel(true);
        }
    }

    //删除整个帖子
    private AsyncTask<Object, Void, Result> task_deletepost;

    protected void execute_deletepost(long postid) {
        // The post id arrives in preload as its only argument.
        task_deletepost = new ProviderConnector<Result>(_context_, lstn_deletepost).execute(postid);
    }

    private Listener<Result> lstn_deletepost = new Listener<Result>() {

        private long _postid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            this._postid = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // Sends a DELETE to the post's own path, with no parameters.
            String _url = mapp.getApisURL("/emotionzone/post/" + this._postid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(Result result) {
            if (null != result) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    // Any successful delete, comment, like or unlike in these listeners reloads
                    // page 0 as a refresh, keeping about as many rows as are shown.
                    execute_getEmotionalCorner(0, true);
                }
            }
        }

    };

    protected void destroy_deletepost() {
        if (null != task_deletepost) {
            logger.debug("runing : " + (task_deletepost.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepost.cancel(true);
        }
    }

    //删除评论
    private AsyncTask<Object, Void, Result> task_deletecomment;

    protected void execute_deletecommnet(long comid) {
        // Each call starts a new task and keeps only the latest one in task_deletecomment for
        // cancelling.
        task_deletecomment = new ProviderConnector<Result>(_context_, lstn_deletecomment).execute(comid);
    }

    private Listener<Result> lstn_deletecomment = new Listener<Result>() {

        private long _comid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            this._comid = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // Sends a DELETE for the comment by its id, with no parameters.
            String _url = mapp.getApisURL("/emotionzone/post/comment/" + _comid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(Result result) {
            if (null != result) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    execute_getEmotionalCorner(0, true);
                }
            }
        }
    };

    protected void destroy_deletecomment() {
        if (null != task_deletecomment) {
            logger.debug("runing : " + (task_deletecomment.getStatus() == AsyncTask.Status.RUNNING));
            task_deletecomment.cancel(true);
        }
    }

    //点赞
    private AsyncTask<Object, Void, Result> task_addpraise;

    protected void execute_addpraise(long postid) {
        // The post id is the single argument preload checks.
        task_addpraise = new ProviderConnector<Result>(_context_, lstn_addpraise).execute(postid);
    }

    private Listener<Result> lstn_addpraise = new Listener<Result>() {

        private long _postid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            this._postid = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // A like is created by posting the post id as JSON to the flower endpoint.
            String _url = mapp.getApisURL("/emotionzone/post/flower");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("postid", _postid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.post_json(_url, _params, Result.class);
        }

        @Override
        public void render(Result result) {
            if (null != result) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    execute_getEmotionalCorner(0, true);
                }
            }
        }

    };

    protected void destroy_addpraise() {
        if (null != task_addpraise) {
            logger.debug("runing : " + (task_addpraise.getStatus() == AsyncTask.Status.RUNNING));
            task_addpraise.cancel(true);
        }
    }

    //取消赞
    private AsyncTask<Object, Void, Result> task_deletepraise;

    protected void execute_deletepraise(long praiseid) {
        // The argument is the like's own id from getMyflowerid, not the post id.
        task_deletepraise = new ProviderConnector<Result>(_context_, lstn_deletepraise).execute(praiseid);
    }

    //取消赞
    private Listener<Result> lstn_deletepraise = new Listener<Result>() {

        private long _praise;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            this._praise = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // Removes the like by the id taken from the post's myflowerid.
            String _url = mapp.getApisURL("/emotionzone/post/flower/" + this._praise);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }

        @Override
        public void render(Result result) {
            if (null != result) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    execute_getEmotionalCorner(0, true);
                }
            }
        }

    };

    protected void destroy_deletepraise() {
        if (null != task_deletepraise) {
            logger.debug("runing : " + (task_deletepraise.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepraise.cancel(true);
        }
    }

    @Override
    public void onEventMainThread(UserLogonedEvent event) {
        logger.info("user logon");
        // Resetting listCount to 0 as well makes this refresh request a single page of pageSize
        // rows, because the rounding only applies when listCount exceeds pageSize.
        pageNum = 0;//重置为第一页
        listCount = 0;
        execute_getEmotionalCorner(pageNum, true);
    }

    @Override
    public void onEventMainThread(UserLogoffedEvent event) {
        logger.info("user logout");
        // Same reset as for login, so the delete links and like states are rebuilt for the
        // logged-out user.
        pageNum = 0;//重置为第一页
        listCount = 0;
        execute_getEmotionalCorner(pageNum, true);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(UploadImageFailedEvent event) {
        // A null event is ignored.
        if (event != null)
            toast(event.getDescription());
    }
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(SendEmotionalSucessEvent event) {
        // Only a successful post reloads. pageNum is reset but listCount is not, so the refresh
        // keeps the current length rounded up to whole pages.
        if (event.isSucess()) {
            pageNum = 0;//重置为第一页
            execute_getEmotionalCorner(pageNum, true);
            toast(event.getDescrption());
            //置顶刷新
            if (!lv_emotional.isStackFromBottom()) {
                lv_emotional.setStackFromBottom(true);
            }
            lv_emotional.setStackFromBottom(false);
        }
    }

    private void addOnSoftKeyBoardVisibleListener(Activity activity) {
        // Watches the decor view's layouts to tell whether the soft keyboard is showing.
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                // The keyboard counts as visible when under 80% of the window height is uncovered.
                // For example a 1200 px frame in a 2000 px window gives 0.6, so it is visible.
                int displayHight = rect.bottom - rect.top;
                int hight = decorView.getHeight();
                // 判断窗口可见区域大小
                boolean visible = ((double) displayHight / hight) < 0.8;
                // Acts only when the state changes, and then only when the keyboard hides: the
                // mask closes and the comment target resets. A keyboard appearing changes nothing
                // here.
                if (visible != sLastVisiable) {
                    if (!visible) {//隐藏
                        editMskVisable(false);
                    }
                }
                // Stored on every layout pass, so the next pass compares against this frame's
                // result.
                sLastVisiable = visible;
            }
        });
    }
}
