/*
 * Activity that only sets the _example_ layout in prev. Its find, rend, bind, post and
 * cancel_loaddata hooks do nothing, and _destroy only calls the base version.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.os.Bundle;

import cn.selrilia.android.reslib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFeatureActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(CFeatureActivity.class);

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout._example_);
	}

	@Override
	public void find() {
		
	}

	@Override
	public void rend() {
		
	}

	@Override
	public void bind() {
		
	}

	@Override
	public void post() {
		
	}

	@Override
	public void cancel_loaddata() {
		
	}
	
	@Override
	public void _destroy() {
		super._destroy();
		
	}
	
}
