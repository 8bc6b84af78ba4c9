package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * POST apis /feedback/search 的结果: 只用信封 (code, description).
 */
public class SearchFeedBackSendResult extends Result {
}
