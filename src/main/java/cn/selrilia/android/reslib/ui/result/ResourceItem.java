/*
 * Wraps a single Resource as the data of a Result; the status-and-message constructor leaves data
 * null.
 */
package cn.selrilia.android.reslib.ui.result;

import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.result.Result;

/**
 * 资源项
 */
public class ResourceItem extends Result {

    private Resource data;

    public ResourceItem() {
    }

    public ResourceItem(int status, String msg) {
        super(status, msg);
    }

    public Resource getData() {
        return data;
    }

    public void setData(Resource data) {
        this.data = data;
    }
}
