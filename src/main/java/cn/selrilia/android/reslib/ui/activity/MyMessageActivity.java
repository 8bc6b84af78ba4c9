/*
 * Serves as the menu of the five message categories: comment, praise, favourite, subscription and
 * jobs. Each row click builds its intent from MainerIntentCaller and starts that page, and the
 * title's left button closes this one. The category pages post a UIPostEvent aimed at this class
 * when they go back.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.MainerIntentCaller;
import cn.selrilia.android.reslib.ui.view.TitleBar;

/**
 * 我的消息: 评论, 赞, 收藏, 订阅, 通知 五类消息的入口. 各消息页返回时给它发 UIPostEvent.
 */
public class MyMessageActivity extends CBaseCommonActivity {

	private TitleBar _titlebar_;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_mymessage);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(onClickListener);
		getView(R.id.tv_mymessage_comment).setOnClickListener(onClickListener);
		getView(R.id.tv_mymessage_praise).setOnClickListener(onClickListener);
		getView(R.id.tv_mymessage_favorite).setOnClickListener(onClickListener);
		getView(R.id.tv_mymessage_subscribe).setOnClickListener(onClickListener);
		getView(R.id.tv_mymessage_jobs).setOnClickListener(onClickListener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.user_message);
	}

	@Override
	public void post() {
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays null for the back button and for any unmatched view, and then nothing is
			// started.
			Intent intent = null;
			switch (v.getId()) {
			case R.id.title_left_btn:
				finish();
				break;
			case R.id.tv_mymessage_comment:
				// Each category intent is built with the same -1L and -1 arguments. The jobs
				// intent also takes an extra null before them.
				intent = MainerIntentCaller.getMessageCommentIntent(_context_, -1L, -1);
				break;
			case R.id.tv_mymessage_praise:
				intent = MainerIntentCaller.getMessageApproveIntent(_context_, -1L, -1);
				break;
			case R.id.tv_mymessage_favorite:
				intent = MainerIntentCaller.getMessageFavoriteIntent(_context_, -1L, -1);
				break;
			case R.id.tv_mymessage_subscribe:
				intent = MainerIntentCaller.getMessageSubscribeIntent(_context_, -1L, -1);
				break;
			case R.id.tv_mymessage_jobs:
				intent = MainerIntentCaller.getMessageJobsIntent(_context_, null, -1L, -1);
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	};
}
