package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.result.Result;

/**
 * 发表评论的结果: 只用信封 (code, description).
 */
public class ResourceCommentPubResult extends Result {
}
