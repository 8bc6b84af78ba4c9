/*
 * Shows the settings screen: the masked phone number, the linked third-party account, and the
 * current cache size, plus entries for profile, about, cache cleaning and quitting. rend fills in
 * user details directly and starts a background thread that sums cache sizes. Cache cleaning runs
 * on another thread. Both threads report through _handler_ with the MSG_CACHE_* codes, and
 * _handlerlistener_ updates the views. _handler_ is created at the start of rend because the size
 * thread needs it as soon as it starts.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.android.fileio.StorageUtil;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PatternUtils;

import com.bumptech.glide.Glide;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUserSettingActivity extends CBaseFragmentActivity
{
	private static final Logger logger = LoggerFactory.getLogger(CUserSettingActivity.class);

	/**
	 * MSG_CACHE_COUNT carries the byte total as a Long in obj; the other two codes carry no data.
	 */
	private static final int MSG_CACHE_COUNT = 4097;
	private static final int MSG_CACHE_CLEAN_BEGIN = 4098;
	private static final int MSG_CACHE_CLEAN_FINISH = 4099;

	protected Handler _handler_;

	private TitleBar _titlebar_;

	private RelativeLayout rl_setting_phoneinfo;
	private RelativeLayout rl_setting_thirdinfo;
	private RelativeLayout rl_setting_aboutus;
	private RelativeLayout rl_setting_cacheclean;
	private TextView tv_setting_phonenum;
	private TextView tv_setting_thirdinfo;
	private TextView tv_setting_clean;
	private Button bt_setting_quit;
	private View vv_setting_thirdinfo_line;

	@Override
	public void prev(Bundle savedInstanceState)
	{
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_user_setting);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find()
	{
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		rl_setting_phoneinfo = (RelativeLayout) getView(R.id.rl_setting_phoneinfo);
		rl_setting_thirdinfo = (RelativeLayout) getView(R.id.rl_setting_thirdinfo);
		rl_setting_aboutus = (RelativeLayout) getView(R.id.rl_setting_aboutus);
		rl_setting_cacheclean = (RelativeLayout) getView(R.id.rl_setting_cacheclean);
		tv_setting_phonenum = (TextView) getView(R.id.tv_setting_phonnum);
		vv_setting_thirdinfo_line = (View) getView(R.id.vv_setting_thirdinfo_line);
		tv_setting_thirdinfo = (TextView) getView(R.id.tv_setting_thirdinfo);
		tv_setting_clean = (TextView) getView(R.id.tv_setting_clean);
		bt_setting_quit = (Button) getView(R.id.bt_setting_quit);
	}

	@Override
	public void bind()
	{
		_titlebar_.setBtnLeftOnclickListener(listener);

		rl_setting_phoneinfo.setOnClickListener(listener);
		rl_setting_aboutus.setOnClickListener(listener);
		rl_setting_cacheclean.setOnClickListener(listener);
		bt_setting_quit.setOnClickListener(listener);
	}

	@Override
	public void rend()
	{
		// Built before render_cache starts its thread, which posts to this handler.
		this._handler_ = new ViewRenderFragmentActivity.SafeHandler(_container_, _handlerlistener_);

		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.public_title_back);
		_titlebar_.setTitleText(R.string.label_title_user_setting);
		render_user();
		render_cache();
	}

	@Override
	public void post()
	{

	}

	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.rl_setting_phoneinfo:
					// Acts only for a logged-in user. A non-empty mobile opens the profile view;
					// otherwise the user is sent to set a phone number first.
					if (mapp.isCommonLogin() || mapp.isThirdLogin())
					{
						User user = (User) mapp.getUser_2();
						String mobile = user.getMobilePhone();
						if (StringUtils.NotEmpty(mobile))
							startActivity(new Intent(_context_, CUserProfileViewActivity.class));
						else
							startActivity(new Intent(_context_, CUserInitPhoneActivity.class));
					}
					break;
				case R.id.rl_setting_aboutus:
					startActivity(new Intent(_context_, CAboutUsActivity.class));
					break;
				case R.id.rl_setting_cacheclean:
					action_clean_cache();
					break;
				case R.id.bt_setting_quit:
					// Quitting is confirmed through the CUserExitDialog activity instead of
					// finishing this screen directly.
					startActivity(new Intent(_context_, CUserExitDialog.class));
					break;
				case R.id.title_left_btn:
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void _destroy()
	{
		super._destroy();
	}

	@Override
	public void cancel_loaddata()
	{

	}

	private void action_clean_cache()
	{
		// Runs off the main thread: Glide's clearDiskCache must not run on the UI thread, and
		// deleting files can be slow. The BEGIN and FINISH messages surround the work.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				_handler_.obtainMessage(MSG_CACHE_CLEAN_BEGIN).sendToTarget();
				// 清理 ImageCache
				Glide.get(_container_).clearDiskCache();
				// 清理WebLib
				File cacheDir = new File(mapp.getStoragePath("/cache/webview"));
				// Removes the webview cache contents and the directory itself.
				deleteFileSub(cacheDir);
				_handler_.obtainMessage(MSG_CACHE_CLEAN_FINISH).sendToTarget();
			}
		};
		t.start();
	}

	private void render_cache()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// The images directory is summed one level deep by file length, and the webview
				// directory recursively. For example, two images of 100 and 300 bytes plus a
				// webview subfolder holding 50 bytes give 450.
				long totalsize = 0;
				File imagesDir = new File(mapp.getStoragePath("/cache/images"));
				if (imagesDir.exists() && imagesDir.isDirectory())
				{
					File[] files = imagesDir.listFiles();
					for (File file : files)
					{
						totalsize += file.length();
					}
				}
				File cacheDir = new File(mapp.getStoragePath("/cache/webview"));
				if (cacheDir.exists() && cacheDir.isDirectory())
				{
					File[] files = cacheDir.listFiles();
					for (File file : files)
					{
						totalsize += sizeOfFile(file);
					}
				}
				// Boxed as Long because obj is an Object; the handler unboxes it.
				_handler_.obtainMessage(MSG_CACHE_COUNT, Long.valueOf(totalsize)).sendToTarget();
			}
		};
		t.start();
	}

	private void render_user()
	{
		if (mapp.isCommonLogin() || mapp.isThirdLogin())
		{
			User user = (User) mapp.getUser_2();
			String mobile = user.getMobilePhone();
			// The text is set only when a masked form exists; otherwise the layout's default text
			// stays.
			String maskmobile = PatternUtils.getMaskPhoneNum(mobile);
			if (maskmobile != null)
			{
				tv_setting_phonenum.setText(maskmobile);
			}
			String qqopenid = user.getQqOpenId();
			String qqname = user.getQqNickName();
			String wxopenid = user.getWxOpenId();
			String wxname = user.getWxNickName();
			String wbopenid = user.getWbOpenId();
			String wbname = user.getWbNickName();
			// QQ takes priority over WeChat, which takes priority over Weibo, and only the first
			// non-empty open id is shown. With none, both the row and its divider are hidden.
			if (StringUtils.NotEmpty(qqopenid))
			{
				tv_setting_thirdinfo.setText("腾讯QQ(" + qqname + ")");
			} else if (StringUtils.NotEmpty(wxopenid))
			{
				tv_setting_thirdinfo.setText("微信(" + wxname + ")");
			} else if (StringUtils.NotEmpty(wbopenid))
			{
				tv_setting_thirdinfo.setText("微博(" + wbname + ")");
			} else
			{
				rl_setting_thirdinfo.setVisibility(View.GONE);
				vv_setting_thirdinfo_line.setVisibility(View.GONE);
			}
		} else
		{
			// Logged-out users see neither account rows nor the quit button.
			rl_setting_phoneinfo.setVisibility(View.GONE);
			rl_setting_thirdinfo.setVisibility(View.GONE);
			vv_setting_thirdinfo_line.setVisibility(View.GONE);
			bt_setting_quit.setVisibility(View.GONE);
		}
	}

	private ViewRenderHandlerListener _handlerlistener_ = new ViewRenderHandlerListener()
	{
		@Override
		public void handleMessage(Message msg)
		{
			long size;
			String formatsize;
			switch (msg.what)
			{
				case MSG_CACHE_COUNT:
					size = (Long) msg.obj;
					// Converts the byte total into display text for the cache entry.
					formatsize = StorageUtil.convertStorage(size);
					tv_setting_clean.setText(formatsize);
					break;
				case MSG_CACHE_CLEAN_BEGIN:
					toast("开始清理缓存");
					break;
				case MSG_CACHE_CLEAN_FINISH:
					toast("完成清理缓存");
					// Shows "0" directly instead of recounting the directories.
					tv_setting_clean.setText("0");
					break;
			}
		}
	};

	private long sizeOfFile(File file)
	{
		// Walks directories recursively. A listFiles() result of null adds nothing, so an
		// unreadable directory counts as 0.
		if (file.isDirectory())
		{
			long size = 0;
			File[] files = file.listFiles();
			if (files != null)
			{
				for (File sub : files)
				{
					size += sizeOfFile(sub);
				}
			}
			return size;
		}
		// For a path that does not exist, File.length() returns 0.
		return file.length();
	}

	/**
	 * Deletes depth-first: children go before their parent, because File.delete cannot remove a
	 * non-empty directory.
	 */
	private void deleteFileSub(File file)
	{
		if (file.exists())
		{
			if (file.isFile())
			{
				file.delete();
			} else if (file.isDirectory())
			{
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					this.deleteFileSub(files[i]);
				}
			}
			file.delete();
		}
	}
}
