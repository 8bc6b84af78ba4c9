/*
 * Shows a full-screen, swipeable gallery of the image paths or URLs passed in the launching
 * intent, and lets the user save the image being viewed. The base class's hooks run in order: prev
 * reads the extras, find looks up the views, rend creates `_handler_` and the pager adapter, and
 * bind wires the save button and page tracking. A save of a remote URL runs as a
 * `ProviderConnector` task driven by `lstn_download`, while a local file is copied with streams.
 * Both paths post `MSG_SUCCESS` or `MSG_ERROR` through `_handler_`, and `_handlerlistener_` turns
 * them into toasts. Started download tasks are kept in `tasks_download` and cancelled when the
 * activity is destroyed or loading is cancelled.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.httpprovider.ProviderListener;
import cc.zuv.android.httpprovider.impl.FileResult;
import cc.zuv.android.ui.ViewRenderFragmentActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.view.HackyViewPager;
import cn.selrilia.android.reslib.utility.MediaScannerNotifier;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CImgsViewerActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory
			.getLogger(CImgsViewerActivity.class);

	private HackyViewPager _viewpager;

	private TextView _tv_nums;
	/**
	 * Both come from the intent extras "imgs" and "index". `index` then follows the selected page,
	 * so the save button always acts on the visible image.
	 */
	private String[] imgs;
	private int index;
	private TextView _tv_save;

	/**
	 * For `MSG_SUCCESS`, `msg.obj` is the saved file path. For `MSG_ERROR`, it is an error text or
	 * path, and the handler does not read it.
	 */
	private static final int MSG_ERROR = 0x1001;
	private static final int MSG_SUCCESS = 0x1002;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_save: {
				// Guards against a missing array or an out-of-range index. For example, index 3
				// with 3 images saves nothing.
				if (imgs != null && imgs.length != 0
						&& index >= 0 && index < imgs.length) {
					proc_save_img(imgs[index], ".png");
				}
				break;
			}
			default:
				break;
			}
		}
	};

    private ViewRenderHandlerListener _handlerlistener_ = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ERROR:
                toast("保存失败");
                break;
            case MSG_SUCCESS:
                String path = (String) msg.obj;
                logger.debug("path " + path);
                File file = new File(path);
                // The file is checked on disk again, so a success message whose path was never
                // written still shows the failure toast.
                if (file.exists()) {
                    Toast toast = Toast.makeText(_context_, "图片已保存到相册", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    new MediaScannerNotifier(_context_, path);
                } else {
                    toast("保存失败");
                }
                break;
            default:
                break;
            }
        }
    };

	/**
	 * Assigned only in rend, so both save paths depend on rend having run before any message is
	 * posted.
	 */
	protected Handler _handler_;

    /**
     * Holds the most recently started task, while the list below holds every task started, so
     * destroy_download can cancel them all.
     */
    AsyncTask<Object, Void, FileResult> task_download;

    private final List<AsyncTask<Object, Void, FileResult>> tasks_download =
            new ArrayList<AsyncTask<Object, Void, FileResult>>();

    /**
     * A single listener instance serves every task started by execute_download. `fileurl` and
     * `filepath` therefore hold the values from the latest preload.
     */
    private ProviderListener<FileResult> lstn_download = new ProviderListener<FileResult>(){

		private String fileurl;
		private String filepath;

		public void prepare() {}

		public void preload(final Object... params) throws ZuvException {
			// Expects exactly the URL and the target path, in the order execute_download passes
			// them. Any other count fails with code 101.
			if (params==null || params.length!=2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.fileurl = (String) params[0];
			this.filepath = (String) params[1];
		}

		public FileResult loading() throws ZuvException {
			try {
				final ProviderCaller<FileResult> caller = mapp.getCaller(false);
				final FileResult result = caller.download_get(fileurl, null, filepath, null, new HttpFileListener() {
					@Override
					public void onLength(String requesturl, long contentlength) {}

					@Override
					public void onProgess(String requesturl, long downloadlength) {}

					@Override
					public void onError(String requesturl, Throwable throwable) {
						logger.error("download error", throwable);
						_handler_.obtainMessage(MSG_ERROR, throwable.getMessage()).sendToTarget();
					}
				});
				return result;
			} catch (ZuvException ze) {
				throw ze;
			}
		}

		public void render(FileResult result) {
			// A null or non-200 result sends an error message, so the user sees the failure toast.
			if (result==null || result.status()!=200) {
				_handler_.obtainMessage(MSG_ERROR, filepath).sendToTarget();
				return;
			}
			_handler_.obtainMessage(MSG_SUCCESS, filepath).sendToTarget();
		}

		public void cancel(FileResult ft) {}

		// Forwards the provider's error text as a failure message.
		public void error(int err_code, String err_message) {
			_handler_.obtainMessage(MSG_ERROR, err_message).sendToTarget();
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_imgs_viewer);

		imgs = getIntent().getStringArrayExtra("imgs");
		// With no "index" extra, the gallery opens on the first image.
		index = getIntent().getIntExtra("index", 0);
	}

	@Override
	public void find() {
		_viewpager = getView(R.id.view_pager);
		_tv_nums = getView(R.id.tv_nums);
		_tv_save = getView(R.id.tv_save);
	}

	@Override
	public void rend() {
	    _handler_ = new ViewRenderFragmentActivity.SafeHandler(_container_, _handlerlistener_);
		if (imgs != null && imgs.length != 0) {
			// The counter is 1-based. Index 0 with 5 images shows "1/5".
			_tv_nums.setText(String.valueOf((index + 1) + "/" + imgs.length));
		}
		_viewpager.setIsShowIndicator(false);
		// Keeps two pages on each side of the current one alive, so destroyItem runs only for
		// pages further away.
		_viewpager.setOffscreenPageLimit(2);
		_viewpager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return imgs != null ? imgs.length : 0;
			}

			public Object instantiateItem(ViewGroup container,
					final int position) {
				String img = imgs[position];

				// The default icon shows until Glide finishes loading, and it is also Glide's
				// error image.
				PhotoView photoView = new PhotoView(_context_);
				photoView.setImageResource(R.mipmap.icon_res_default);

                // URLs are loaded with full disk caching. Anything else is treated as a local file
                // path.
                if (img.startsWith("http://") || img.startsWith("https://")) {
                    Glide.with(_container_).load(img)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.mipmap.icon_res_default)
                        .into(photoView);
                } else {
                    Glide.with(_container_).load(new File(img))
                        .error(R.mipmap.icon_res_default)
                        .into(photoView);
                }

                // Fetches the next image into Glide's cache ahead of a swipe. On page 2 of 5 it
                // prefetches imgs[3], and the last page skips this step.
                if (imgs.length > position + 1) {
                    Glide.with(_container_).load(imgs[position + 1])
                        .downloadOnly(50, 50);
                }
				
				container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT,
						ViewPager.LayoutParams.MATCH_PARENT);

				photoView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final String[] opts = new String[] { "保存", "取消" };
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_container_);
						builder.setTitle("保存图片")
								.setItems(opts,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (opts[which]
														.equals("保存")) {
													// Uses this page's own position rather than `index`,
													// so the pressed image is the one saved.
													proc_save_img(
															imgs[position],
															".png");
												} else if (opts[which]
														.equals("取消")) {
													dialog.dismiss();
												}
											}
										}).create().show();
						return false;
					}
				});

				photoView
						.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
							@Override
							public void onPhotoTap(View view, float x, float y) {
								// A single tap on the photo closes the viewer.
								finish();
							}

						});
				return photoView;
			}

			public void destroyItem(ViewGroup container, int position,
					Object object) {
				logger.debug("destroyItem:" + position);
				container.removeView((View) object);
			}

			public boolean isViewFromObject(View view, Object arg1) {
				// Each page's key object is the PhotoView itself, as returned by instantiateItem.
				return view == arg1;
			}
		});
		// Opens on the requested image. The counter was already set for it above.
		_viewpager.setCurrentItem(index);
	}

	@Override
	public void bind() {
		_tv_save.setOnClickListener(clickListener);

		_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps `index` in step with the pager so the save button and the counter refer to
				// the same image.
				index = position;
				_tv_nums.setText(String.valueOf((index + 1) + "/"
						+ imgs.length));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	public void post() {}

    @Override
    public void _destroy() {
        super._destroy();
        // Cancels any downloads still running so they do not report to a finished activity.
        destroy_download();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        destroy_download();
    }

    private void proc_save_img(String photopath, String extname){
        // The path must be non-empty and contain a separator, so a bare name such as "a.png" is
        // rejected. The target file is named by the current millisecond time plus the extension,
        // for example "<millis>.png".
        if (StringUtils.NotEmpty(photopath)
                && photopath.lastIndexOf(File.separator) != -1) {
            //网络路径
            if(photopath.startsWith("http://") || photopath.startsWith("https://")){
                execute_download(photopath,
                        mapp.getImageSavePath(System.currentTimeMillis() + extname));
            }
            //本地路径
            else{
                save_local_img(photopath,
                        mapp.getImageSavePath(System.currentTimeMillis() + extname));
            }
        } else {
            toast("保存失败，非法的图片");
        }
    }

    public void execute_download(String fileurl, String filepath) {
        // Each save starts a new task and records it for later cancellation.
        task_download = new ProviderConnector<FileResult>(_context_, lstn_download)
            .execute(fileurl, filepath);
        tasks_download.add(task_download);
    }
    
    public void destroy_download() {
        for (AsyncTask<Object, Void, FileResult> task : tasks_download) {
            // `cancel(true)` also allows an interrupt of a task that is already running.
            task.cancel(true);
        }
        tasks_download.clear();
    }

    // 保存本地图片
    private void save_local_img(String src, String dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Copies in 1 KB chunks and flushes after each write.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            // Success is sent only after the whole copy. On an exception, the error is logged
            // and an error message is sent.
            _handler_.obtainMessage(MSG_SUCCESS, dst).sendToTarget();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            _handler_.obtainMessage(MSG_ERROR, e.getMessage()).sendToTarget();
        } finally {
            // Each stream is closed only if it was opened, since the copy can fail before either
            // stream exists.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

}
