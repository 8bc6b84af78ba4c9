/*
 * Shows one emotion-zone post, chosen by the "postid" intent extra, in a refreshable single-item
 * list. A logged-in user can like or unlike the post, delete it, reply to it, reply to one of its
 * comments, or delete their own comments. Each network action runs as a ProviderConnector
 * AsyncTask driven by a Listener, whose preload, loading and render steps unpack the arguments,
 * call the API and update the UI. Every successful action ends by refetching the post through
 * execute_getSingleEmotionalCorner. Reply taps store the reply target in the shared fields
 * comType, postid and parentcomid; sendComment reads them and editMskVisable(false) resets them.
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
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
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
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.persist.LTagHandler;
import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.EmotionalCornerSingleResult;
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
 * Besides view references, the fields hold the reply target and one reference per request task, so
 * the lifecycle hooks can cancel whatever is still running.
 */
public class EmotionalCornerSingleActivity extends CBaseCommonActivity {
    private final static Logger logger = LoggerFactory.getLogger(EmotionalCornerSingleActivity.class);
    /**
     * Keyboard visibility seen on the previous global layout pass; comparing it with the new
     * reading closes the editor only on a shown-to-hidden change, not on every layout pass while
     * the keyboard is hidden.
     */
    boolean sLastVisiable;
    private CMessageView ld_emotional;
    private TitleBar tb_emotional;
    private CListView lv_emotional;
    private ImageView iv_emotional_top;
    private LinearLayout ll_emotional_mask;
    private View vv_emotional_mask;
    private TextView tv_emotional_cancel;
    private TextView tv_emotional_send;
    private MEditText et_emotional_comt;
    /**
     * Used both to pop up the keyboard when the reply editor opens and to hide it again when the
     * editor closes.
     */
    private InputMethodManager imm;

    /**
     * Id of the current user, read just before each fetch; each comment's owner id is compared
     * with it to decide whether that comment gets a delete link.
     */
    private long muserid;
    //评论类型：1-帖子评论，2-评论回复
    private int comType = 1;
    //帖子id
    private long postid = 0;
    //上一级评论id
    private long parentcomid = 0;

    //情绪id
    private long emid = 0;
    /**
     * Adapter for the outer list; after a successful refresh it holds at most one element, the
     * fetched post.
     */
    private ZuvAdapter<EmotionalCorner> madapter;
    /**
     * Avatar edge in pixels, read in rend; fiterOwner asks for avatar images at this width and
     * height, so it must be set before any row is bound.
     */
    private int logowidth;

    @Override
    public void prev(Bundle savedInstanceState) {
        // The views looked up in find come from the layout set here, and imm is ready before the
        // editor is first toggled.
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_emotionalcorner);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Each lookup needs the layout set in prev; a wrong id here fails only when the field is first
     * used.
     */
    @Override
    public void find() {
        ld_emotional = getView(R.id.loading);
        tb_emotional = getView(R.id.title_bar);
        lv_emotional = getView(R.id.lv_emotional);
        iv_emotional_top = getView(R.id.iv_emotional_top);
        ll_emotional_mask = getView(R.id.ll_emotional_mask);
        vv_emotional_mask = getView(R.id.vv_emotional_mask);
        tv_emotional_cancel = getView(R.id.tv_emotional_cancel);
        tv_emotional_send = getView(R.id.tv_emotional_send);
        et_emotional_comt = getView(R.id.et_emotional_comment);
    }

    /**
     * All buttons share onClickListener, which dispatches on the view id; the list's
     * pull-to-refresh has its own listener.
     */
    @Override
    public void bind() {
        tb_emotional.setBtnLeftOnclickListener(onClickListener);
        iv_emotional_top.setOnClickListener(onClickListener);
        vv_emotional_mask.setOnClickListener(onClickListener);
        tv_emotional_cancel.setOnClickListener(onClickListener);
        tv_emotional_send.setOnClickListener(onClickListener);
        ld_emotional.setOnRefreshListener(onClickListener);
        lv_emotional.setOnRefreshListener(onRefreshListener);
        // The keyboard listener watches the window of _container_, which is passed here as an
        // Activity.
        addOnSoftKeyBoardVisibleListener(_container_);
    }

    @Override
    public void rend() {
        // The post to show. The extra key is "postid", but the value goes into emid, not into the
        // postid field that holds the reply target; a missing extra gives 0.
        emid = getIntent().getLongExtra("postid", 0);
        tb_emotional.setVisibility(View.VISIBLE, View.VISIBLE);
        tb_emotional.setTitleText(R.string.emotional_details);
        tb_emotional.setBtnLeftImage(R.mipmap.public_title_back);
        logowidth = getResources().getDimensionPixelSize(R.dimen.emotional_avatar_width_height);
        List<EmotionalCorner> mlist = new ArrayList<>();
        // Starts empty; render swaps in the fetched post, and convert binds that post together
        // with its nested image grid and comment list.
        madapter = new ZuvAdapter<EmotionalCorner>(_context_, mlist, R.layout.item_emotionalcorner) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final EmotionalCorner emotionalCorner) {
                // Read once per bind; the post's anonymous flag also blocks the profile links on
                // its comment names, not only on the author.
                final boolean _anonymous = emotionalCorner.isAnonymous();
                // fiterOwner returns a new Owner even for a null input (id 0, empty strings), so
                // the getters below need no null checks.
                final Owner owner = fiterOwner(emotionalCorner.getOwnuser());
                //昵称和头像
                zuvViewHolder.setText(R.id.tv_emotional_authorname, owner.getNickname());
                CircleImageView imageView = (CircleImageView) zuvViewHolder.getView(R.id.ci_emotional_authoravatar);
                Glide.with(_container_)
                        .load(owner.getHeadfile())
                        .placeholder(R.mipmap.icon_logo_user_default)
                        .error(R.mipmap.icon_logo_user_default)
                        .dontAnimate()
                        .into(imageView);
                //昵称
                zuvViewHolder.setOnClickListener(R.id.tv_emotional_authorname, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An anonymous author has no profile to open, so the tap does nothing.
                        if (!_anonymous) {
                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                            intent.putExtra("userid", owner.getUserid());
                            startActivity(intent);
                        }
                    }
                });
                //头像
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

                //正文
                zuvViewHolder.setText(R.id.tv_emotional_content, emotionalCorner.getContent());
                // Empty content hides the text view instead of leaving a blank gap.
                zuvViewHolder.setVisible(R.id.tv_emotional_content, StringUtils.NotEmpty(emotionalCorner.getContent()));
                //图片
                ArrayList<String> images = new ArrayList<>();
                // A null picture list falls back to the empty list, so the grid adapter always
                // gets a source list.
                ArrayList<String> pictures = emotionalCorner.getPictures();
                if (pictures != null) {
                    images = pictures;
                }
                // Grid cells load 150x150 thumbnails through getImageURL(s, 1, 150, 150); an empty
                // path shows the default icon without loading anything.
                final ZuvAdapter<String> imageadapter = new ZuvAdapter<String>(_context_, images, R.layout.item_image) {
                    @Override
                    public void convert(ZuvViewHolder viewHolder, String s) {
                        if (StringUtils.NotEmpty(s)) {
                            viewHolder.setImageResource(_container_, R.id.iv_image, mapp.getImageURL(s, 1, 150, 150), R.mipmap.icon_em_default, R.mipmap.icon_em_default);
                        } else {
                            viewHolder.setImageResource(_container_, R.id.iv_image, R.mipmap.icon_em_default);
                        }
                    }
                };
                zuvViewHolder.setGridViewAdapter(R.id.gv_emotional, imageadapter);
                // The grid is hidden when the adapter has no items, which covers both a null and
                // an empty picture list.
                zuvViewHolder.setVisible(R.id.gv_emotional, imageadapter.getCount() == 0 ? false : true);
                zuvViewHolder.setViewOnItemClickListener(R.id.gv_emotional, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //获取图片
                        ArrayList<String> pictures = emotionalCorner.getPictures();
                        // Reads the pictures again from the post; a null list opens no viewer.
                        // Each path goes through the one-argument getImageURL, and the tapped grid
                        // position becomes the viewer's starting index.
                        if (pictures != null) {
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

                //时间
                zuvViewHolder.setText(R.id.tv_emotional_time, DateUtil.getElapsedTime(emotionalCorner.getCreatetime()));
                //删除
                zuvViewHolder.setVisible(R.id.tv_emotional_delete, emotionalCorner.ismine());
                // The delete link is visible only on a post the server marks as the current user's
                // own (ismine).
                zuvViewHolder.setOnClickListener(R.id.tv_emotional_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("删除帖子");
                        // Login is checked at tap time; a logged-out user gets the logon prompt
                        // instead of the confirmation dialog.
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
                            builder.setTitle(getString(R.string.emotional_delete_hint));
                            builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //执行删除帖子
                                    execute_deletepost(emotionalCorner.getId());
                                }
                            });
                            builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // The delete request is sent only from the positive button; the
                            // negative button just dismisses the dialog.
                            builder.create().show();
                        } else {
                            UserLogonShow();
                        }
                    }
                });

                //赞图标
                zuvViewHolder.setImageResource(_container_, R.id.iv_emotional_praise, emotionalCorner.getMyflowerid() > 0 ? R.mipmap.icon_comment_like_selected : R.mipmap.icon_comment_like_default);
                //赞数
                zuvViewHolder.setText(R.id.tv_emotional_praisecount, getPCount(emotionalCorner.getFlowercnt()));
                // The count label above comes from getPCount, so a count of 0 shows an empty label
                // and 1500 shows "999".
                zuvViewHolder.setOnClickListener(R.id.iv_emotional_praise, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("点赞");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // A positive myflowerid is the id of the current user's existing like,
                            // so the tap removes that like by its own id; otherwise a new like is
                            // added by post id. Either way the post is refetched, which updates
                            // the icon and the count.
                            if (emotionalCorner.getMyflowerid() > 0) {
                                execute_deletepraise(emotionalCorner.getMyflowerid());
                            } else {
                                execute_addpraise(emotionalCorner.getId());
                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });
                //回复
                zuvViewHolder.setOnClickListener(R.id.iv_emotional_reply, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("回复");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // Opens the editor and targets the post itself: comType 1 with this
                            // post's id, which execute_sendComment requires to be non-zero.
                            editMskVisable(true);
                            comType = 1;
                            postid = emotionalCorner.getId();
                        } else {
                            UserLogonShow();
                        }
                    }
                });
                //1.评论
                final ArrayList<EmotionalCorner.PostComItem> comments = emotionalCorner.getComments();
                // The comment section is hidden when the list is null or empty.
                zuvViewHolder.setVisible(R.id.ll_emotional_comments, comments != null && comments.size() > 0);
                // Nested adapter. Each comment row is built as markup with custom tags and
                // rendered into an MTextView, with a click action attached to each tag.
                ZuvAdapter<EmotionalCorner.PostComItem> commentAdapter = new ZuvAdapter<EmotionalCorner.PostComItem>(_context_, comments, R.layout.item_emotionalcorner_comments) {
                    @Override
                    public void convert(ZuvViewHolder commentholder, final EmotionalCorner.PostComItem postComItem) {
                        // Both owners pass through fiterOwner, so a top-level comment with no
                        // reply target gets an r_owner with id 0 and an empty nickname; that owner
                        // is used only when comtype is 2.
                        final Owner m_owner = fiterOwner(postComItem.getOwnuser());
                        final Owner r_owner = fiterOwner(postComItem.getReply2ownuser());
                        //1评论
                        StringBuilder stringBuilder = new StringBuilder();
                        // Markup shape: the author in a homepage tag, then for a reply two
                        // non-breaking spaces, the reply word and the target in a reply tag, then
                        // a colon and the content. For example, A replying to B gives "A reply B :
                        // text".
                        stringBuilder.append("<a><homepage>" + m_owner.getNickname() + "</homepage></a>");
                        // Comtype 2 marks a reply to another comment, and only then is the target
                        // user named.
                        if (postComItem.getComtype() == 2) {
                            stringBuilder.append("&nbsp;&nbsp;" + getString(R.string._reply_) + "&nbsp;&nbsp;" + "<a><reply>" + r_owner.getNickname() + "</reply></a>");
                        }
                        stringBuilder.append(" ");
                        stringBuilder.append(getString(R.string._colon_) + " ");
                        // Newlines become <br> so a multi-line comment keeps its line breaks in
                        // the markup.
                        stringBuilder.append(postComItem.getContent().replaceAll("\n", "<br>"));
                        // Only the comment's author sees the delete link. muserid is read again
                        // before each fetch, so after a logon or logoff the next reload shows or
                        // hides these links.
                        if (muserid == m_owner.getUserid()) {
                            stringBuilder.append("&nbsp;&nbsp;&nbsp;&nbsp;<a><delete>删除</delete></a> ");
                        }
                        MTextView tv_reply = commentholder.getView(R.id.tv_emotional_reply);
                        ArrayList<LTagHandler> tags = new ArrayList<LTagHandler>();
                        // Each LTagHandler matches one custom tag name in the markup and supplies
                        // its color, text size and click action; the delete tag uses a different
                        // color and the smaller time text size.
                        tags.add(new LTagHandler("homepage",
                                R.color.emotional_comment_nikename_textcolor, R.dimen.emotional_reply_textsize,
                                new MTextView.OnLClickListener() {
                                    @Override
                                    public void setOnLClickListener() {
                                        // Uses the post's anonymous flag, not a flag of the
                                        // comment.
                                        if (!_anonymous) {
                                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                            intent.putExtra("userid", m_owner.getUserid());
                                            startActivity(intent);
                                        }
                                    }
                                }));
                        tags.add(new LTagHandler("reply",
                                R.color.emotional_comment_nikename_textcolor, R.dimen.emotional_reply_textsize,
                                new MTextView.OnLClickListener() {
                                    @Override
                                    public void setOnLClickListener() {
                                        if (!_anonymous) {
                                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                            intent.putExtra("userid", r_owner.getUserid());
                                            startActivity(intent);
                                        }
                                    }
                                }));
                        // Same confirm-then-delete flow as for the post, keyed by the comment id
                        // and sent through execute_deletecommnet.
                        tags.add(new LTagHandler("delete",
                                R.color.resource_comment_delete_textcolor, R.dimen.emotional_time_textsize,
                                new MTextView.OnLClickListener() {
                                    @Override
                                    public void setOnLClickListener() {
                                        logger.info("删除回复");
                                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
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
                                        } else {
                                            UserLogonShow();
                                        }
                                    }
                                }));
                        // setMTextView receives the markup and the tag handlers together; a new
                        // handler list is built for every bind of a row.
                        tv_reply.setMTextView(_context_, stringBuilder.toString(), tags);
                    }
                };
                zuvViewHolder.setListViewAdapter(R.id.lv_emotional_comments, commentAdapter);
                // Tapping a comment row, outside its tagged links, sets up a reply to that
                // comment: comType 2, the post id, the comment id as parent, and a hint naming the
                // comment's author.
                zuvViewHolder.setViewOnItemClickListener(R.id.lv_emotional_comments, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        logger.info("回复的回复");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // The item comes from the comment adapter as a PostComItem; a null
                            // item leaves the editor closed.
                            Object object = parent.getItemAtPosition(position);
                            if (object != null) {
                                EmotionalCorner.PostComItem postComItem = (EmotionalCorner.PostComItem) object;
                                editMskVisable(true);
                                et_emotional_comt.setHint("回复 " + fiterOwner(postComItem.getOwnuser()).getNickname());
                                comType = 2;
                                postid = emotionalCorner.getId();
                                parentcomid = postComItem.getComid();
                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });
            }
        };

        // Pull-to-refresh stays on through onRefreshListener, while load-more is turned off
        // because the list shows a single post.
        lv_emotional.setAdapter(madapter);
        lv_emotional.setCanLoadMore(false);
    }

    /**
     * 获取点在数字
     */
    private String getPCount(long count) {
        // Like-count label: 0 gives "", 42 gives "42", and anything above 999, for example 1500,
        // is capped at "999".
        String scount = "";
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
        // First fetch of the post, done as a refresh so that render replaces the adapter contents.
        loadData();
    }

    /*Android Life Cycle*/
    @Override
    public void _destroy() {
        // Cancels all six request tasks; each destroy helper skips a task that was never started.
        super._destroy();
        destory_geSingletEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    @Override
    public void cancel_loaddata() {
        // Same cancellation of all six tasks as in _destroy.
        super.cancel_loaddata();
        destory_geSingletEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    /*User Defined Method*/

    //初始加载数据
    private void loadData() {
        //从服务器获取数据
        execute_getSingleEmotionalCorner(emid, true);
    }

    /**
     * 发布回复
     */
    private void sendComment() {
        // The text is trimmed, so input made only of whitespace counts as empty and is rejected
        // with a toast before anything is sent.
        String content = et_emotional_comt.getText().toString().trim();
        if (StringUtils.IsEmpty(content)) {
            toast("评论内容不能为空");
            return;
        }
        logger.info("[sendComment]");

        // Disabled to block repeat sends while the request runs; sendlistener.render and
        // editMskVisable enable it again. If execute_sendComment returns without starting a
        // request, the button stays disabled until the editor is opened or closed again.
        tv_emotional_send.setEnabled(false);
        execute_sendComment(comType, postid, parentcomid, content);
    }

    /**
     * 回复编辑显示隐藏
     *
     * @param isshow
     */
    private void editMskVisable(boolean isshow) {
        // Opening and closing both enable send again, undoing the disable from sendComment.
        tv_emotional_send.setEnabled(true);
        if (isshow) {
            ll_emotional_mask.setVisibility(View.VISIBLE);
            et_emotional_comt.setFocusable(true);
            et_emotional_comt.et_requestFocus();
            // toggleSoftInput switches the keyboard state; it runs after the edit text has taken
            // focus, so typing goes to the reply field.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//弹出键盘
        } else {
            ll_emotional_mask.setVisibility(View.GONE);
            et_emotional_comt.setHint(getString(R.string.resource_edit_hint));
            et_emotional_comt.clearFocus();
            imm.hideSoftInputFromWindow(et_emotional_comt.getWindowToken(), 0);//隐藏键盘
            // The target goes back to its defaults, so a send without a new reply tap hits the
            // postid == 0 guard in execute_sendComment and is dropped.
            comType = 1;
            postid = 0;
            parentcomid = 0;
        }
    }

    /**
     * 对符合业务要求的人过滤
     *
     * @param owner
     * @return
     */
    private Owner fiterOwner(Owner owner) {
        // Builds a new Owner instead of changing the input. A null owner gives id 0, an empty
        // avatar and an empty nickname; a non-empty head file becomes an image URL sized logowidth
        // by logowidth.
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



    /*加载帖子详情*/
    AsyncTask<Object, Void, EmotionalCornerSingleResult> task_getEmotionalCorner;
    /**
     * Fetch listener: preload takes (postid, refresh), loading GETs the post, and render updates
     * the list and the message view. Its private fields pass the arguments from preload to the
     * later steps, and each new execute overwrites them.
     */
    private Listener<EmotionalCornerSingleResult> listener = new Listener<EmotionalCornerSingleResult>() {
        private long _postid;
        private boolean _refresh;

        @Override
        public void preload(Object... postid) throws ZuvException {
            logger.trace("preload");
            // Exactly two arguments are required, otherwise ZuvException code 101. The casts
            // expect a boxed Long and Boolean, which execute(long, boolean) supplies through
            // autoboxing.
            if (postid == null || postid.length != 2)
                throw new ZuvException("参数错误.", 101);
            _postid = (long) postid[0];
            _refresh = (boolean) postid[1];
        }

        @Override
        public EmotionalCornerSingleResult loading() throws ZuvException {
            logger.trace("loading");
            // The post id appears both in the path and as a query parameter; TreeMap keeps the
            // parameters in key order.
            String _url = mapp.getApisURL("/emotionzone/post/" + _postid);
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("postid", _postid);
            ProviderCaller<EmotionalCornerSingleResult> caller = mapp.getCaller();
            EmotionalCornerSingleResult result = caller.get(_url, _params, EmotionalCornerSingleResult.class);
            return result;
        }

        @Override
        public void render(final EmotionalCornerSingleResult result) {
            logger.trace("render");
            //1.加载成功
            if (madapter.getCount() > 0) {
                //加载数据成功
                hide();
            }
            //刷新完成
            if (_refresh) {
                // The refresh or load-more indicator is stopped before the result is checked, so
                // it also stops when the call fails or returns null.
                lv_emotional.onRefreshComplete();
            } else {
                lv_emotional.onLoadMoreComplete();
            }
            // A null result leaves the list and the message view unchanged.
            if (result != null) {
                // An invalid token triggers logout straight away here, without the UserLogonShow
                // condition used by the other listeners.
                if (isTokenInvalid(result)) {
                    _execute_logout();
                    return;
                }
                // A failed call shows the server's description in the message view with the
                // empty-view icon.
                if (!result.isSuccess()) {
                    message(result.getDescription(), R.mipmap.icon_emptyview_null);
                    return;
                }
                // A successful call with no data leaves the list as it was.
                if (result.getData() != null) {
                    //3添加新数据到列表
                    EmotionalCorner emotionalCorner = result.getData();
                    ArrayList<EmotionalCorner> mList = new ArrayList<>();
                    if (emotionalCorner != null) {
                        mList.add(emotionalCorner);
                    }
                    // Only a refresh replaces the list. Every caller in this activity passes
                    // refresh as true, so the adapter ends up holding just the fetched post.
                    if (_refresh) {
                        madapter.replaceAll(mList);
                        madapter.notifyDataSetChanged();
                    }
                    // hide runs again after the replacement, because the first check ran against
                    // the old contents, which are empty on the first load.
                    if (madapter.getCount() > 0) {
                        //加载数据成功
                        hide();
                    }
                }
            }
        }
    };

    /**
     * The one entry point for fetching: every action, pull-to-refresh, reload button and logon
     * change calls it with emid.
     */
    private void execute_getSingleEmotionalCorner(long postid, boolean refresh) {
        // Read before each request, so the delete-link check in convert uses the current user.
        muserid = mapp.getUserId_2();
        // The loading and message view is attached to the listener before the task starts.
        listener.setMessageView(ld_emotional);
        // Each new task replaces the stored reference, so destory_geSingletEmotionalCorner can
        // cancel only the latest fetch.
        task_getEmotionalCorner = new ProviderConnector<>(_context_, listener).execute(postid, refresh);
    }

    protected void destory_geSingletEmotionalCorner() {
        if (task_getEmotionalCorner != null) {
            logger.debug("runing : " + (task_getEmotionalCorner.getStatus() == AsyncTask.Status.RUNNING));
            // cancel(true) allows the running request thread to be interrupted; a task that has
            // already finished is not affected.
            task_getEmotionalCorner.cancel(true);
        }
    }

    /*发布回复*/
    AsyncTask<Object, Void, ResourceCommentPubResult> task_sendComment;
    /**
     * Reply listener: preload takes (comtype, postid, parentcomid, content), loading POSTs the
     * comment, and render reports the outcome.
     */
    private Listener<ResourceCommentPubResult> sendlistener = new Listener<ResourceCommentPubResult>() {
        private int _comtype;
        private long _postid;
        private long _parentcomid;
        private String _content;

        @Override
        public void preload(Object... args) throws ZuvException {
            logger.info("preload");
            if (args == null || args.length != 4)
                throw new ZuvException("参数错误.", 101);
            // The casts expect a boxed Integer, Long, Long and String in that order, which is how
            // execute_sendComment passes them.
            _comtype = (int) args[0];
            _postid = (long) args[1];
            _parentcomid = (long) args[2];
            _content = (String) args[3];
        }

        @Override
        public ResourceCommentPubResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/comment");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("comtype", _comtype);
            _params.put("postid", _postid);
            // parentcomid is sent only for a reply to a comment (comtype 2); a reply to the post
            // sends only comtype, postid and content.
            if (_comtype == 2) {
                _params.put("parentcomid", _parentcomid);
            }
            _params.put("content", _content);

            logger.info("[comtype]:" + _comtype);
            logger.info("[_postid]:" + _postid);
            logger.info("[comtype]:" + _comtype);
            logger.info("[comtype]:" + _comtype);

            ProviderCaller<ResourceCommentPubResult> caller = mapp.getCaller();
            // The parameters go as a JSON body, unlike the GET query of the fetch.
            ResourceCommentPubResult result = caller.post_json(_url, _params, ResourceCommentPubResult.class);
            return result;
        }

        @Override
        public void render(ResourceCommentPubResult result) {
            // Enabled again first, so the button works whatever the outcome, including a null
            // result.
            tv_emotional_send.setEnabled(true);
            if (result != null) {
                // Logout runs only when the token is invalid and UserLogonShow() also returns
                // true; otherwise an invalid-token result goes on to the success check.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    //用户未登录或者是用户信息不可用
                    _execute_logout();
                    return;
                }
                //不成功
                if (!result.isSuccess()) {
                    //不成功
                    if (StringUtils.NotEmpty(result.getDescription())) {
                        toast(result.getDescription());
                    } else {
                        toast("回复 失败");
                    }
                    return;
                }
                // On success the input is cleared and the editor is closed, which resets the reply
                // target, before the post is refetched to show the new comment.
                toast("已回复");
                //清空数据
                et_emotional_comt.setText("");
                editMskVisable(false);
                //重新加载最新回复内容
                execute_getSingleEmotionalCorner(emid, true);
            }

        }
    };

    protected void execute_sendComment(int comtype, long postid, long parentcomid, String cotent) {
        // && binds tighter than ||, so this reads (comtype 1 and no post) or (comtype 2 and no
        // parent). For example, comType 1 with postid 0 returns, and comType 2 with postid 7 and
        // parentcomid 0 returns, without any request.
        if (comtype == 1 && postid == 0 || comtype == 2 && parentcomid == 0) {
            return;
        }
        // The argument order must match sendlistener.preload.
        task_sendComment = new ProviderConnector<>(_context_, sendlistener).execute(comtype, postid, parentcomid, cotent);
    }

    protected void destory_sendComment() {
        if (task_sendComment != null) {
            logger.debug("runing : " + (task_sendComment.getStatus() == AsyncTask.Status.RUNNING));
            task_sendComment.cancel(true);
        }
    }

    /*删除帖子*/
    private AsyncTask<Object, Void, Result> task_deletepost;
    /**
     * Post-delete listener: a DELETE on the post path with no parameters, followed by a refetch on
     * success.
     */
    private Listener<Result> lstn_deletepost = new Listener<Result>() {
        private long _postid;

        @Override
        public void preload(Object... args) throws ZuvException {
            if (args == null || args.length != 1)
                throw new ZuvException("参数错误.", 101);
            _postid = (long) args[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // Same path as the fetch, with DELETE instead of GET.
            String _url = mapp.getApisURL("/emotionzone/post/" + _postid);
            ProviderCaller<Result> caller = mapp.getCaller();
            Result result = caller.delete(_url, null, Result.class);
            return result;
        }

        @Override
        public void render(Result result) {
            // A null result is ignored; token handling follows the same rule as for replies, and a
            // failure shows the server description as a toast.
            if (result != null) {
                //检测token是否过期
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    return;
                }
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                    return;
                }
                //重新加载最新回复内容
                execute_getSingleEmotionalCorner(emid, true);
            }
        }
    };

    /**
     * Each call replaces task_deletepost, so destroy_deletepost can cancel only the newest delete.
     */
    protected void execute_deletepost(long postid) {
        task_deletepost = new ProviderConnector<>(_context_, lstn_deletepost).execute(postid);
    }

    protected void destroy_deletepost() {
        if (task_deletepost != null) {
            logger.debug("runing : " + (task_deletepost.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepost.cancel(true);
        }
    }

    /*删除回复*/
    private AsyncTask<Object, Void, Result> task_deletecomment;
    /**
     * Comment-delete listener, keyed by the comment id alone.
     */
    private Listener<Result> lstn_deletecomment = new Listener<Result>() {
        private long _comid;

        @Override
        public void preload(Object... args) throws ZuvException {
            if (args == null || args.length != 1)
                throw new ZuvException("参数错误.", 101);
            _comid = (long) args[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // Only the comment id goes in the path; the post id is not sent.
            String _url = mapp.getApisURL("/emotionzone/post/comment/" + _comid);
            ProviderCaller<Result> caller = mapp.getCaller();
            Result result = caller.delete(_url, null, Result.class);
            return result;
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                //检测token是否过期
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    return;
                }
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                    return;
                }
                //重新加载最新回复内容
                execute_getSingleEmotionalCorner(emid, true);
            }
        }
    };

    /**
     * Each call replaces task_deletecomment, so only the newest comment delete can be cancelled.
     */
    protected void execute_deletecommnet(long comid) {
        task_deletecomment = new ProviderConnector<>(_context_, lstn_deletecomment).execute(comid);
    }

    protected void destroy_deletecomment() {
        if (task_deletecomment != null) {
            logger.debug("runing : " + (task_deletecomment.getStatus() == AsyncTask.Status.RUNNING));
            task_deletecomment.cancel(true);
        }
    }

    /*点赞*/
    private AsyncTask<Object, Void, Result> task_addpraise;
    /**
     * Like listener: POSTs the post id as JSON to the flower endpoint.
     */
    private Listener<Result> lstn_addpraise = new Listener<Result>() {
        private long _postid;

        @Override
        public void preload(Object... args) throws ZuvException {
            if (args == null || args.length != 1)
                throw new ZuvException("参数错误.", 101);
            _postid = (long) args[0];
        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/flower");
            Map<String, Object> _params = new TreeMap<String, Object>();
            _params.put("postid", _postid);

            ProviderCaller<Result> caller = mapp.getCaller();
            Result result = caller.post_json(_url, _params, Result.class);
            return result;
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                //检测token是否过期
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    return;
                }
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                    return;
                }
                //重新加载最新回复内容
                execute_getSingleEmotionalCorner(emid, true);
            }
        }
    };

    /**
     * Each call replaces task_addpraise; only the newest like request can be cancelled.
     */
    protected void execute_addpraise(long postid) {
        task_addpraise = new ProviderConnector<>(_context_, lstn_addpraise).execute(postid);
    }

    protected void destroy_addpraise() {
        if (task_addpraise != null) {
            logger.debug("runing : " + (task_addpraise.getStatus() == AsyncTask.Status.RUNNING));
            task_addpraise.cancel(true);
        }
    }

    /*取消赞*/
    private AsyncTask<Object, Void, Result> task_deletepraise;
    /**
     * Unlike listener: takes the like id from the post's myflowerid, not the post id, and DELETEs
     * it.
     */
    private Listener<Result> lstn_deletepraise = new Listener<Result>() {
        private long _praise;

        @Override
        public void preload(Object... args) throws ZuvException {
            if (args == null || args.length != 1)
                throw new ZuvException("参数错误.", 101);
            _praise = (long) args[0];
        }

        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/flower/" + _praise);
            ProviderCaller<Result> caller = mapp.getCaller();
            Result result = caller.delete(_url, null, Result.class);
            return result;
        }

        @Override
        public void render(Result result) {
            if (result != null) {
                //检测token是否过期
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                    return;
                }
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                    return;
                }
                //重新加载最新回复内容
                execute_getSingleEmotionalCorner(emid, true);
            }
        }
    };

    /**
     * Each call replaces task_deletepraise; only the newest unlike request can be cancelled.
     */
    protected void execute_deletepraise(long praiseid) {
        task_deletepraise = new ProviderConnector<>(_context_, lstn_deletepraise).execute(praiseid);
    }

    protected void destroy_deletepraise() {
        if (task_deletepraise != null) {
            logger.debug("runing : " + (task_deletepraise.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepraise.cancel(true);
        }
    }

    /**
     * Shared handler for the title bar, the top button, the mask, the cancel and send buttons, and
     * the reload button of the loading view.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Quick repeat taps on a view are dropped before dispatch, which limits duplicate
            // requests.
            if (PlayerTimeUtils.isFastDoubleClick(v)) {
                return;
            }
            switch (v.getId()) {
                case R.id.iv_emotional_top: {
                    //回到顶部
                    if (!lv_emotional.isStackFromBottom()) {
                        // Switching stack-from-bottom on and then off lays the list out again from
                        // its top, which brings back the first item; the top button is then
                        // hidden.
                        lv_emotional.setStackFromBottom(true);
                    }
                    lv_emotional.setStackFromBottom(false);
                    iv_emotional_top.setVisibility(View.GONE);
                }
                break;
                // Tapping the dim mask or cancel closes the editor and resets the reply target.
                case R.id.vv_emotional_mask:
                case R.id.tv_emotional_cancel: {
                    editMskVisable(false);
                }
                break;
                case R.id.tv_emotional_send: {
                    // Login is checked again before sending.
                    if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                        sendComment();
                    } else {
                        UserLogonShow();
                    }
                }
                break;
                // The retry button of the loading view refetches the post.
                case R.id.bt_reload:
                    execute_getSingleEmotionalCorner(emid, true);
                    break;
                // The back arrow in the title bar closes the screen.
                case R.id.title_left_btn:
                    finish();
                    break;
                case R.id.title_right_btn:
                    if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                        //发布
                        startActivity(new Intent(_context_, EmotionalCornerEditActivity.class));
                    } else {
                        UserLogonShow();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Pull-to-refresh refetches the post.
     */
    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            //重新获取数据
            execute_getSingleEmotionalCorner(emid, true);
        }
    };

    /**
     * A logon changes the current user, so the post is refetched and muserid, ismine and
     * myflowerid reflect the new user.
     */
    @Override
    public void onEventMainThread(UserLogonedEvent event) {
        //重新加载最新回复内容
        logger.info("user logon");
        execute_getSingleEmotionalCorner(emid, true);
    }

    /**
     * A logoff triggers the same refetch, so the delete links and the like state for the previous
     * user disappear.
     */
    @Override
    public void onEventMainThread(UserLogoffedEvent event) {
        //重新加载最新回复内容
        logger.info("user logout");
        execute_getSingleEmotionalCorner(emid, true);
    }

    /**
     * @param activity the Activity of the given View
     *                 监听软键盘隐藏，键盘隐藏时关闭回复编辑框
     */
    private void addOnSoftKeyBoardVisibleListener(Activity activity) {
        // The decor view is the top view of the window; its visible frame shrinks while the
        // keyboard covers part of the window.
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                //decorView是window中的最顶层view,可以从window中通过getDecorView获取到decorView.
                //通过decorView获取到程序显示的区域，包括标题栏，但不包括状态栏.
                decorView.getWindowVisibleDisplayFrame(rect);

                //获取屏幕的高度
                int screenHeight = decorView.getHeight();
                //计算出可见屏幕的高度
                int displayHight = rect.bottom - rect.top;

                // The keyboard counts as shown when less than 80% of the decor view height is
                // visible. For example, 1100 of 1920 px gives 0.57 (shown) and 1850 gives 0.96
                // (hidden). A zero height gives infinity or NaN, and both read as hidden.
                Boolean visiable = (double) displayHight / screenHeight < 0.8;
                // Only a change from shown to hidden closes the editor, so hiding the keyboard
                // also clears the reply target.
                if (visiable != sLastVisiable && !visiable) {
                    editMskVisable(false);
                }
                // Stored on every pass, so the next pass can detect a change.
                sLastVisiable = visiable;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }
}
