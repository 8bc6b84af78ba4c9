package cc.zuv.android.httpprovider;

import android.content.Context;
import android.os.AsyncTask;

import cc.zuv.ZuvException;
import cc.zuv.android.manager.ConnMan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the listener's preload and loading off the main thread, then hands the result to render,
 * or the ZuvException's code and message to error. A cancelled task calls cancel instead.
 */
public class ProviderConnector<T> extends AsyncTask<Object, Void, T> {

	private static final Logger logger = LoggerFactory.getLogger(ProviderConnector.class.getSimpleName());

	private Context _context_;
	private ProviderListener<T> _listener_;
	private ZuvException _error_;

	public ProviderConnector(Context context, ProviderListener<T> listener) {
		this._context_ = context;
		this._listener_ = listener;
	}

	@Override
	protected void onPreExecute() {
		_listener_.prepare();
	}

	@Override
	protected T doInBackground(Object... params) {
		try {
			if (!new ConnMan(_context_).isActiveAvailable()) {
				throw new ZuvException("无可用网络,请检查网络设置后再试.", 20481);
			}
			_listener_.preload(params);
			return _listener_.loading();
		} catch (ZuvException e) {
			logger.error(e.getCurrentMessage());
			_error_ = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(T result) {
		if (_error_ != null) {
			_listener_.error(_error_.getCode(), _error_.getMessage());
		} else {
			_listener_.render(result);
		}
	}

	@Override
	protected void onCancelled(T result) {
		_listener_.cancel(result);
	}
}
