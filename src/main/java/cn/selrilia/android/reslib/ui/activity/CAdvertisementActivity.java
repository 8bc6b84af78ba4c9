/*
 * Shows an advertisement image for three seconds, then opens CContainerActivity and closes itself.
 * A skip button opens it at once. The image path comes from the launching intent's "configimage"
 * extra. The hooks need prev to set the layout before find looks up views, and find to run before
 * bind attaches the listener.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;

import com.bumptech.glide.Glide;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CAdvertisementActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CAdvertisementActivity.class);


	private ImageView iv_ad_bg;

	private Button bt_ad_skip;

	/**
	 * Set by the skip button so the delayed timer does not start the container a second time.
	 */
	private boolean isskiped = false;

	private String configimage = null;

	private Handler handler = new Handler();

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.bt_ad_skip:
					isskiped = true;
					startActivity(new Intent(_context_, CContainerActivity.class));
					finish();

					break;

				default:
					break;
			}

		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_advertisement);
		configimage = getIntent().getStringExtra("configimage");
	}


	@Override
	public void find() {
		iv_ad_bg = (ImageView) getView(R.id.iv_ad_bg);
		bt_ad_skip = (Button) getView(R.id.bt_ad_skip);
	}


	@Override
	public void bind() {
		bt_ad_skip.setOnClickListener(onClickListener);
	}


	@Override
	public void rend() {
		// After 3000 ms the activity finishes. It starts the container only if skip was not
		// pressed.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isskiped) {
					startActivity(new Intent(_context_, CContainerActivity.class));
				}
				finish();
			}
		},3000);
	}


	@Override
	public void post() {
		// With no path supplied, nothing is loaded. A path that fails to load shows bg_mainer
		// instead.
		if (StringUtils.NotEmpty(configimage)){

			logger.info("filepath = "+configimage);
			Glide.with(_container_).load(new File(configimage))
					.error(R.mipmap.bg_mainer)
					.into(iv_ad_bg);
		}
	}

	@Override
	public void _destroy() {
		// Drops the pending three-second runnable so it cannot start the container or call finish
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		super._destroy();
	}
}
