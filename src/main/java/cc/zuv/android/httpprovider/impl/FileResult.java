package cc.zuv.android.httpprovider.impl;

import cc.zuv.android.httpprovider.ProviderResultFile;

/**
 * download_get 的结果: 状态码和下载到的文件.
 */
public class FileResult extends ProviderResultFile {
}
