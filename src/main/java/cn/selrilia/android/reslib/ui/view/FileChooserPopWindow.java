/*
 * A focusable, full-width popup whose options are shown or hidden according to the type argument
 * and wired by bind. Each click dismisses the popup before calling the matching listener method.
 * The cancel option is bound visible and only dismisses, and uploadid is only logged.
 */
package cn.selrilia.android.reslib.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.selrilia.android.reslib.R;

/**
 * 网页上传文件的来源选择 (从底部弹出): 相册, 拍照, 录音, 视频. type 与上传的文件类型相同:
 * 5 图片 (相册, 拍照), 6 声音, 7 视频, 其他值全部显示. 选中后收起并交给 FileChoosePopListener.
 */
public class FileChooserPopWindow extends PopupWindow {

	private static final Logger logger = LoggerFactory.getLogger(FileChooserPopWindow.class.getSimpleName());

	public interface FileChoosePopListener {
		void proc_pic();

		void proc_take_pic();

		void proc_voice();

		void proc_video();
	}

	private FileChoosePopListener listener;

	public FileChooserPopWindow(Context context, FileChoosePopListener listener, String uploadid, int type) {
		super(LayoutInflater.from(context).inflate(R.layout.view_file_chooser_pop, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.listener = listener;
		logger.debug("upload " + uploadid + " type " + type);
		// Lets taps outside dismiss the popup; older platform versions also need a non-null
		// background drawable for that to work.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.view_panel_bg)));

		// all is true for any type other than 5, 6 or 7. For example, type 6 shows only the voice
		// option plus cancel, while type 0 shows all four options.
		boolean all = (type != 5 && type != 6 && type != 7);
		bind(R.id.filechooser_pic, all || type == 5);
		bind(R.id.filechooser_take_pic, all || type == 5);
		bind(R.id.filechooser_voice, all || type == 6);
		bind(R.id.filechooser_video, all || type == 7);
		bind(R.id.filechooser_cancel, true);
	}

	private void bind(final int id, boolean visible) {
		View view = getContentView().findViewById(id);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the popup is gone before the listener acts. Ids that are
				// not one of the four options, such as cancel, only dismiss.
				dismiss();
				if (id == R.id.filechooser_pic) {
					listener.proc_pic();
				} else if (id == R.id.filechooser_take_pic) {
					listener.proc_take_pic();
				} else if (id == R.id.filechooser_voice) {
					listener.proc_voice();
				} else if (id == R.id.filechooser_video) {
					listener.proc_video();
				}
			}
		});
	}

}
