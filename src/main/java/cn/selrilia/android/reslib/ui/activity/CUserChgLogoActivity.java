/*
 * Presents a bottom-anchored chooser for replacing the user's picture. The camera button hands off
 * to CUserCameraActivity, the album button opens the system image picker, and cancel closes the
 * dialog. A picked image's URI is turned into a file path in onActivityResult and passed, with the
 * mylogoid extra read in rend, to CUserCutPicturesActivity. find must run before bind, because
 * bind attaches the shared click listener to the buttons that find looked up.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import cn.selrilia.android.reslib.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 更换头像对话框
 *
 */
public class CUserChgLogoActivity extends CBaseCommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(CUserChgLogoActivity.class);
    private Button bt_chglogo_takepicture;
    private Button bt_chglogo_systemalbum;
    private Button bt_chglogo_cancel;
    private String mylogoid = "";
    private String localurl = "";
    private static final int CHOOSE_PICTURE = 2087;
    private static final int TAKE_PICTURE = 2088;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_chglogo_takepicture:
                    // The camera path runs only when a user is logged in; otherwise the click does
                    // nothing and the dialog stays open. 801 is the same type the TAKE_PICTURE
                    // branch sends, while the album path sends 802.
                    if (null != mapp.getUser_2()) {
                        Intent openCameraIntent = new Intent(_context_, CUserCameraActivity.class);
                        openCameraIntent.putExtra("mylogoid", mylogoid);
                        openCameraIntent.putExtra("localimageType", 801);
                        startActivity(openCameraIntent);
                        finish();
                    }
                    break;
                case R.id.bt_chglogo_systemalbum:
                    // ACTION_PICK on the external images collection asks the system for one image,
                    // and the answer comes back to onActivityResult under CHOOSE_PICTURE.
                    Intent openAlbumIntent = new Intent();
                    openAlbumIntent.setAction(Intent.ACTION_PICK);
                    openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
                    break;
                case R.id.bt_chglogo_cancel:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        logger.trace("prev");
        setContentView(R.layout.activity_user_chglogo);
    }

    @Override
    public void find() {
        bt_chglogo_takepicture = (Button) getView(R.id.bt_chglogo_takepicture);
        bt_chglogo_systemalbum = (Button) getView(R.id.bt_chglogo_systemalbum);
        bt_chglogo_cancel = (Button) getView(R.id.bt_chglogo_cancel);
    }

    @Override
    public void bind() {
        bt_chglogo_takepicture.setOnClickListener(onClickListener);
        bt_chglogo_systemalbum.setOnClickListener(onClickListener);
        bt_chglogo_cancel.setOnClickListener(onClickListener);
    }

    @Override
    public void rend() {
        // mylogoid is forwarded unchanged to whichever screen follows. localurl, the DCIM storage
        // path, is the image location the TAKE_PICTURE branch passes on.
        mylogoid = getIntent().getStringExtra("mylogoid");
        localurl = mapp.getStoragePath("/DCIM");
    }

    @Override
    public void post() {
    }

    @Override
    public void _destroy() {
        super._destroy();
    }

    @Override
    public void cancel_loaddata() {

    }

    /**
     * Once the window exists, its layout is rewritten to sit at the bottom-left, span the full
     * width and take only the height its content needs, so the activity shows as a bottom sheet
     * rather than a full screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindowManager().updateViewLayout(view, lp);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, which leaves the chooser open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    Uri originalUri = data.getData();
                    String localimageUrl = getRealFilePath(_context_, originalUri);

                    // When no path could be resolved, nothing is launched and the chooser stays
                    // open.
                    if (null != localimageUrl) {
                        Intent intent = new Intent();
                        intent.putExtra("localimageType", 802);
                        intent.putExtra("mylogoid", mylogoid);
                        intent.putExtra("localimageUrl", localimageUrl);
                        intent.setClass(_context_, CUserCutPicturesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case TAKE_PICTURE:
                    Intent intent2 = new Intent();
                    intent2.putExtra("localimageUrl", localurl);
                    intent2.putExtra("localimageType", 801);
                    intent2.putExtra("mylogoid", mylogoid);
                    intent2.setClass(_context_, CUserCutPicturesActivity.class);
                    startActivity(intent2);
                    finish();
                    break;
            }
        }
    }
    private String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri)
            return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

}
