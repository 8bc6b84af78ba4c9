/*
 * Sets Glide's disk cache when Glide applies this module. Images are cached under a vendor-named
 * folder beneath the storage root from StorageUtil, up to 500 MB. No extra components are
 * registered.
 */
package cn.selrilia.android.reslib.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cc.zuv.android.fileio.StorageUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class GlideModuleConfig implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        String vendor = "zuv";
        // If the package lookup throws or the manifest has no metadata bundle, vendor keeps "zuv".
        // The exception is swallowed so the cache is still set up.
        try {
            final String pkgname = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(pkgname, PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                vendor = appInfo.metaData.getString("ZUV_APP_VENDOR");
            }
        } catch (PackageManager.NameNotFoundException ex) {}

        final String cachepath = StorageUtil.getAvaRoot() + "/" + vendor + "/cache/images";
        // 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int.
        final int cachesize = 500 * 1024 * 1024;//500M
        builder.setDiskCache(new DiskLruCacheFactory(cachepath, cachesize));

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
