/*
 * Row bean for one start page. Only the photo file name has a getter; the begin and end times are
 * kept with the row.
 */
package cn.selrilia.android.reslib.persist;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

/**
 * 启动页, 接口 /config/startpages 的页面项; 存于表 tbl_configpage, begintime/endtime 为毫秒.
 */
@Table(name = "tbl_configpage")
public class ConfigPage {
	@Id
	private long id;
	private String photofile;
	private long begintime;
	private long endtime;

	public ConfigPage() {
	}

	public String getPhotofile() {
		return photofile;
	}
}
