/*
 * Screen for composing a post made of text, up to nine local images and an anonymous flag; the
 * images sit in a grid that ends with an add tile. Pressing send collects the chosen image paths,
 * reuses server filenames cached from earlier attempts, and uploads the rest one at a time. A
 * handler loop drives the uploads: UPLOAD_START uploads the head of uploadList, and each
 * successful upload's render removes that head and posts UPLOAD_START again. Once every image has
 * a server filename, UPLOAD_COMPLETE posts the text, filenames and flag to the server. Upload
 * failures send UPLOAD_FAILED, which unlocks the inputs for another try.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.utility.ImageUtils;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.SendEmotionalSucessEvent;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.UploadResult;
import cn.selrilia.android.reslib.ui.view.CLoadingProg;
import cn.selrilia.android.reslib.ui.view.MEditText;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 情感角编辑
 */

public class EmotionalCornerEditActivity extends CBaseCommonActivity {
    private final static Logger logger = LoggerFactory.getLogger(EmotionalCornerEditActivity.class);

    /**
     * Counts real images only; the add tile is filtered out by getLocalImages before the
     * comparison in onItemClick.
     */
    private final static int MAX_SELECTED_COUNT = 9;        //最大可选图片
    private final static int UPLOAD_START = 0x123;          //开始上传
    private final static int UPLOAD_COMPLETE = 0x234;       //上传完成
    private final static int UPLOAD_FAILED = 0x345;         //上传失败
    /**
     * Shares the value 0x123 with UPLOAD_START without clashing, because this one is only used as
     * a startActivityForResult request code and the other only as a handler Message.what.
     */
    private final static int CHOOSE_PICTURE = 0x123;        //选择图片

    private CLoadingProg ld_emotional;
    private TitleBar tb_emotional;
    private MEditText et_emotional_edit;
    private GridView gv_emotional_edit;
    private TextView title_left_btn;
    private TextView title_right_btn;
    private ToggleButton tg_emotional_anonymous;

    /**
     * Adapter over images whose last entry is kept as the add tile: its delete icon is hidden and
     * chosen images are inserted before it.
     */
    private ZuvAdapter<String> madapter;
    private InputMethodManager imm;

    //添加图片
    private String addImage;
    //所选取的图片
    private ArrayList<String> images;
    //需要上传的图片
    private ArrayList<String> uploadList;
    /**
     * One entry per real image of the current send, in grid order, pairing its local path with its
     * server filename; an empty netpath marks an image not uploaded yet.
     */
    private ArrayList<SuccessImage> successImages;
    /**
     * Maps local path to server filename and is only ever added to, so it survives failed sends
     * and a retry uploads only images that never succeeded.
     */
    private HashMap<String, String> uploadresult;
    /**
     * Routes the UPLOAD_* messages to viewRenderHandlerListener; it is created in bind, before any
     * send can start.
     */
    private ViewRenderCommonActivity.SafeHandler safeHandler;
    //是否匿名
    private boolean annoymous = false;
    /**
     * Read by the delete icons in the grid; set to false while a send runs so images cannot be
     * removed mid-upload.
     */
    private boolean click = true;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_emotionalcorner_edit);

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void find() {
        ld_emotional = (CLoadingProg)getView(R.id.loading);
        tb_emotional = (TitleBar)getView(R.id.title_bar);
        et_emotional_edit = (MEditText)getView(R.id.et_emotional_edit);
        gv_emotional_edit = (GridView)getView(R.id.gv_emotional_edit);
        title_left_btn = (TextView)getView(R.id.title_left_btn);
        title_right_btn = (TextView)getView(R.id.title_right_btn);

        tg_emotional_anonymous = (ToggleButton)getView(R.id.tg_emotional_anonymous);
    }

    @Override
    public void bind() {
        tb_emotional.setBtnLeftOnclickListener(onClickListener);
        tb_emotional.setBtnRightOnclickListener(onClickListener);
        ld_emotional.setOnClickListener(onClickListener);
        tg_emotional_anonymous.setOnCheckedChangeListener(onCheckedChangeListener);
        gv_emotional_edit.setOnItemClickListener(onItemClickListener);

        // Both the upload loop and the upload listener post through this handler, so it must exist
        // before sendMessage is reachable.
        safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, viewRenderHandlerListener);
    }

    @Override
    public void rend() {
        tb_emotional.setVisibility(View.VISIBLE, View.VISIBLE);
        tb_emotional.setTitleText("");
        tb_emotional.setBtnLeftImage(R.mipmap.public_title_back);
        tb_emotional.setBtnRight(getString(R.string.__release_));
        ld_emotional.setText(getString(R.string.emotional_edit_sending));

        // The code reads images elsewhere as the grid's list of paths, add tile included.
        images = new ArrayList<>();
        uploadresult = new HashMap<>();
        madapter = new ZuvAdapter<String>(_context_, images, R.layout.item_image_edit) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final String filepath) {
                // The add tile is recognised by equality with addImage, the resource id turned
                // into a string; it shows the add icon without a delete button, while real paths
                // load from disk and fall back to icon_em_default.
                if(StringUtils.NotEmpty(filepath)) {
                    if(addImage.equals(filepath)) {
                        zuvViewHolder.setVisible(R.id.iv_image_delete, false);
                        zuvViewHolder.setImageResource(_container_, R.id.iv_image_edit,R.mipmap.icon_addimage);
                    } else {
                        zuvViewHolder.setVisible(R.id.iv_image_delete, true);
                        zuvViewHolder.setImageResource(_container_,
                                R.id.iv_image_edit,
                                new File(filepath),
                                R.mipmap.icon_em_default,
                                R.mipmap.icon_em_default);
                    }
                    zuvViewHolder.setOnClickListener(R.id.iv_image_delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletion is ignored while steButtonEnabled(false) has locked the
                            // screen.
                            if(click) {
                                madapter.remove(filepath);
                                madapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };

        gv_emotional_edit.setAdapter(madapter);
        // The list was just created empty, so the add tile is appended here as the only entry;
        // addImage is assigned first because convert compares against it.
        if(madapter.getCount()== 0) {
            addImage = String.valueOf(R.mipmap.icon_addimage);
            madapter.add(addImage);
            madapter.notifyDataSetChanged();
        }
    }

    @Override
    public void post() {}

    @Override
    public void _destroy() {
        super._destroy();

        // Cancels both background tasks, whether or not they were ever started, once the screen is
        // destroyed.
        destory_postEmotionalCorner();
        destory_uploadFile();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();

        destory_postEmotionalCorner();
        destory_uploadFile();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back goes through closeActivity, which may ask for confirmation instead of closing
            // at once.
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                break;

        }
        return false;
    }

    /**
     * 得到选择的图片列表
     */
    private ArrayList<String> getLocalImages (ArrayList<String> images) {
        // Keeps every path except the add tile, in grid order; with only the tile present the
        // result is an empty list.
        ArrayList<String> m_images = new ArrayList<>();
        for(String chooseImagePath : images) {
            if(!addImage.equals(chooseImagePath)) {
                m_images.add(chooseImagePath);
            }
        }
        return m_images;
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        String content = "";
        if(StringUtils.NotEmpty(et_emotional_edit.getText().toString()))
            content = et_emotional_edit.getText().toString();

        ArrayList<String> localPaths = getLocalImages(images);
        // Nothing is sent when there is neither a real image nor any text.
        if(localPaths.size() == 0 && StringUtils.IsEmpty(content))
            toast("请说点什么或发送点照片!");
        else {
            imm.hideSoftInputFromWindow(et_emotional_edit.getWindowToken(), 0);
            // Locks the inputs before the loop starts so the image list and text cannot change
            // while uploads run.
            steButtonEnabled(false);

            ld_emotional.setVisibility(View.VISIBLE);
            uploadList = new ArrayList<>();
            successImages = new ArrayList<>();
            // Example: images A, B, C with B cached as "b.jpg" give successImages [A:"",
            // B:"b.jpg", C:""] and uploadList [A, C], so only A and C are uploaded.
            for (String localPath : localPaths) {
                String s = "";
                if(uploadresult.containsKey(localPath))
                    s = uploadresult.get(localPath);

                successImages.add(new SuccessImage(localPath, s));

                if(StringUtils.IsEmpty(s))
                    uploadList.add(localPath);
            }
            // Starts the loop; with nothing left to upload this goes straight to the completeness
            // check.
            safeHandler.obtainMessage(UPLOAD_START).sendToTarget();
        }
    }

    /**
     * 发送
     */
    private void execute_postEmotionalCorner(String content, String[] pictiures, boolean anonymous) {
        // The task is kept so destory_postEmotionalCorner can cancel it; a later call replaces the
        // reference.
        task_postEmotionalCorner = new ProviderConnector<>(
                _context_,
                /**
                 * 提供商处理
                 */
                listener
        ).execute(content, pictiures, anonymous);
}

    /**
     * 销毁查询
     */
    protected void destory_postEmotionalCorner() {
        // Null until the first post has been started.
        if(task_postEmotionalCorner != null ) {
            logger.debug("runing : " + (task_postEmotionalCorner.getStatus() == AsyncTask.Status.RUNNING));
            task_postEmotionalCorner.cancel(true);
        }
    }

    /**
     * 上传文件
     */
    private void execute_uploadFile(String filepath) {
        task_uploadFile = new ProviderConnector<>(
                _context_,
                /**
                 * 提供商处理
                 */
                uploadFilelistener
        ).execute(filepath);
    }

    /**
     * 销毁查询
     */
    protected void destory_uploadFile() {
        if(task_uploadFile != null ) {
            logger.debug("runing : " + (task_uploadFile.getStatus() == AsyncTask.Status.RUNNING));
            task_uploadFile.cancel(true);
        }
    }

    private void closeActivity() {
        imm.hideSoftInputFromWindow(et_emotional_edit.getWindowToken(), 0);
        // A count of 1 means only the add tile remains, so with empty text there is nothing to
        // lose and the screen closes without a dialog.
        if(madapter.getCount() == 1 && StringUtils.IsEmpty(et_emotional_edit.getText().toString()))
            finish();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
            builder.setTitle(getString(R.string.emotional_edit_cancel_hint));

            builder.setPositiveButton(getString(R.string._determine_), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * False locks the title buttons, text field, grid and toggle and stops deletions through
     * click; true undoes all of it.
     */
    private void steButtonEnabled(boolean state) {
        click = state;
        title_left_btn.setEnabled(state);
        title_right_btn.setEnabled(state);
        et_emotional_edit.setFocusable(state);
        et_emotional_edit.setFocusableInTouchMode(state);
        gv_emotional_edit.setEnabled(state);
        tg_emotional_anonymous.setEnabled(state);
    }

    /**
     * Held so _destroy and cancel_loaddata can cancel them; each new upload or post overwrites the
     * reference.
     */
    AsyncTask<Object, Void, Result> task_postEmotionalCorner;
    AsyncTask<Object, Void, UploadResult> task_uploadFile;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated fast clicks on the same view are dropped, which keeps a double tap on send
            // from starting two sends.
            if(!PlayerTimeUtils.isFastDoubleClick(v)) {
                switch (v.getId()) {
                    case R.id.title_left_btn:
                        closeActivity();
                        break;
                    case R.id.title_right_btn:
                        sendMessage();
                        break;
                }

            }
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            annoymous  = isChecked;
        }
    };

    private ViewRenderHandlerListener viewRenderHandlerListener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:
                    // Uploads run one at a time: only index 0 is started, and the next one begins
                    // when its render posts UPLOAD_START again.
                    if(uploadList != null && uploadList.size() > 0)
                        execute_uploadFile(uploadList.get(0));
                    else {
                        boolean uploadFailed = false;
                        // Posting proceeds only if every image has a server filename; otherwise
                        // the loading view is hidden and the inputs unlocked.
                        for (SuccessImage successImage : successImages)
                            if(StringUtils.IsEmpty(successImage.getNetpath())) {
                                uploadFailed = true;
                                break;
                            }
                        if(!uploadFailed)
                            safeHandler.obtainMessage(UPLOAD_COMPLETE).sendToTarget();
                        else  {
                            steButtonEnabled(true);
                            ld_emotional.setVisibility(View.GONE);
                        }
                    }
                    break;
                case UPLOAD_COMPLETE:
                    // Filenames follow successImages order, which sendMessage built in grid order,
                    // so the post keeps the order the user saw.
                    ArrayList<String> imagePaths = new ArrayList<>();
                    for (SuccessImage successImage : successImages)
                        imagePaths.add(successImage.getNetpath());

                    // The text is read again here; the field is unchanged since sendMessage
                    // because it lost focus when the inputs were locked.
                    String content = "";
                    if(StringUtils.NotEmpty(et_emotional_edit.getText().toString()))
                        content = et_emotional_edit.getText().toString();
                    
                    String[] pictiures = imagePaths.toArray(new String[imagePaths.size()]);

                    execute_postEmotionalCorner(content, pictiures
                            , annoymous
                    );
                    break;
                case UPLOAD_FAILED:
                    // Clears only this attempt's lists; filenames already stored in uploadresult
                    // let the next send skip those images.
                    uploadList.clear();
                    successImages.clear();
                    ld_emotional.setVisibility(View.GONE);
                    steButtonEnabled(true);
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The last position is always the add tile, since chosen images are inserted before
            // it.
            if(position == (madapter.getCount() - 1)) {
                List<String> imagePaths = getLocalImages(images);
                int count = imagePaths == null ? 0 : imagePaths.size();
                if(count >= MAX_SELECTED_COUNT)
                    toast("已超过最大可选择图片数");
                else {
                    Intent intent_choose = new Intent(_context_, ImageChooserActivity.class);
                    // The chooser is told how many images are already chosen, e.g. 3 of the 9
                    // allowed.
                    intent_choose.putExtra("selectedCount", count);
                    startActivityForResult(intent_choose, CHOOSE_PICTURE);
                }
            } else {
                if (images != null) {
                    List<String> imagePaths = getLocalImages(images);
                    int size = imagePaths.size();
                    String[] imgs = new String[size];
                    for (int i = 0; i < size; i++)
                        imgs[i] = imagePaths.get(i);

                    Intent imgsIntent = new Intent(_context_, CImgsViewerActivity.class);
                    imgsIntent.putExtra("imgs", imgs);
                    // position indexes imgs directly because the add tile is last, so real images
                    // occupy positions 0 to size-1.
                    imgsIntent.putExtra("index", position);
                    startActivity(imgsIntent);
                }
            }
        }
    };

    //选择图片后返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the grid untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    ArrayList<String> selectedimages = data.getStringArrayListExtra("images");
                    // Inserting at getCount()-1 keeps the add tile last: [a, tile] with picks x, y
                    // becomes [a, x, tile] and then [a, x, y, tile].
                    if(madapter != null && madapter.getCount() != 0) {
                        if(selectedimages != null) {
                            for(String image : selectedimages) {
                                madapter.add(madapter.getCount() - 1, image);
                            }
                            madapter.notifyDataSetChanged();
                        }
                    }
                break;
            }
        }
    }

    //上传文件监听
    private Listener<UploadResult> uploadFilelistener = new Listener<UploadResult>() {
        // The file actually sent: the compressed copy when compression succeeded, otherwise the
        // original.
        private File _file_;
        // The original path, kept as the key for uploadresult and for matching successImages.
        private String filesource;
        @Override
        public void preload(Object... params) throws ZuvException {
            // Exactly one argument is expected: the local path passed by execute_uploadFile.
            if(params == null
                    || params.length != 1)
                throw new ZuvException("参数错误.", 101);

            this.filesource = (String) params[0];
            if(StringUtils.IsEmpty(filesource))
                throw new ZuvException("参数错误.", 101);

            File source = new File(filesource);
            if(!source.exists())
                throw new ZuvException("参数错误.", 101);

            // The compressed copy is written next to the original with an "m_" prefix, e.g.
            // /sdcard/DCIM/a.jpg becomes /sdcard/DCIM/m_a.jpg.
            String filedistin = source.getParent() + "/m_" + source.getName();
            logger.info("distin image "+filedistin);

            // Compresses with the arguments 1280 and 90 and reports success as a boolean.
            boolean ok = ImageUtils.compressQuality(
                    filesource, /*原始文件*/
                    filedistin, /*输出文件*/
                    1280,
                    90
            );
            // A failed compression falls back to uploading the untouched original.
            _file_ = ok ? new File(filedistin) : new File(filesource);


        }

        @Override
        public UploadResult loading() throws ZuvException {
            String _url_ = mapp.getFileURL("/file");
            Map<String, Object> _para_ = new TreeMap<String, Object>();
            // The length sent is that of the chosen file, which may be the compressed copy.
            _para_.put("filetype",5);
            _para_.put("filelen", _file_.length());

            ProviderCaller<UploadResult> caller = mapp.getCaller();
            // The timeout is set to 30 * 1000, i.e. 30000, before the upload.
            caller.setTimeout(30 * 1000);

            return caller.upload_post(_url_, _para_, _file_, UploadResult.class);
        }

        @Override
        public void render(UploadResult result) {
            // Each failure branch sends UPLOAD_FAILED, which stops the loop; only success
            // continues it.
            if(result == null)
                safeHandler.obtainMessage(UPLOAD_FAILED).sendToTarget();
            else {
                // An invalid token with the login prompt shown also stops the loop before logging
                // out.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    safeHandler.obtainMessage(UPLOAD_FAILED).sendToTarget();
                    _execute_logout();
                } else {
                    if (!result.isSuccess()){
                        safeHandler.obtainMessage(UPLOAD_FAILED).sendToTarget();
                        toast(_file_.getAbsolutePath()+":"+result.getDescription());
                    } else {
                        if(result.getData() == null)
                            safeHandler.obtainMessage(UPLOAD_FAILED).sendToTarget();
                        else {
                            // Cached under the original path, not the compressed one, because
                            // sendMessage looks entries up by the grid's paths.
                            uploadresult.put(filesource, result.getData().getFilename());

                            // Every entry with this local path gets the filename, so a path chosen
                            // twice is covered by one upload.
                            for (SuccessImage successImage : successImages) {
                                if(successImage.getLocalpath().equals(filesource)) {
                                    successImage.setNetpath(result.getData().getFilename());
                                }
                            }

                            // The head of uploadList is the file just uploaded, since UPLOAD_START
                            // always uploads index 0.
                            uploadList.remove(0);
                            safeHandler.obtainMessage(UPLOAD_START).sendToTarget();
                        }
                    }
                }
            }
        }

        /**
         * 4. 处理错误提示
         */
        @Override
        public void error(int status, String message) {
            logger.info("[上传结果]" + message);
            // Network or provider errors end the loop the same way as a failed result.
            safeHandler.obtainMessage(UPLOAD_FAILED).sendToTarget();
            toast("上传失败：" + message);
        }
    };

    /**
     * Mutable pair filled in two steps: created in sendMessage with a cached or empty filename,
     * then completed by the upload listener.
     */
    class SuccessImage {
        private String localpath;
        private String netpath;

        public SuccessImage(String localpath, String netpath) {
            this.localpath = localpath;
            this.netpath = netpath;
        }

        public String getLocalpath() {
            return localpath;
        }

        public void setLocalpath(String localpath) {
            this.localpath = localpath;
        }

        public String getNetpath() {
            return netpath;
        }

        public void setNetpath(String netpath) {
            this.netpath = netpath;
        }
    }

    /**
     * 发送情感角内容
     */
    private Listener<Result> listener = new Listener<Result>() {
        private String _content;
        private String[] _pictiures;
        private boolean _anonymous;

        /**
         * 1. 参数校验
         */
        @Override
        public void preload(Object... params) throws ZuvException {
            logger.trace("preload");
            // Exactly three arguments are expected, in the order execute_postEmotionalCorner
            // passes them: text, filename array, anonymous flag.
            if (params == null
                    || params.length != 3)
                throw new ZuvException("参数错误.", 101);

            this._content = (String) params[0];
            // The casts assume those types; any other type fails here with a ClassCastException.
            this._pictiures = (String[])(String[]) params[1];
            this._anonymous = (Boolean)params[2];
        }

        /**
         * 2. 向服务器发起请求
         */
        @Override
        public Result loading() throws ZuvException {
            logger.trace("loading");
            // The filenames go in as an array value together with the text and the anonymous flag,
            // all in one JSON body.
            String _url = mapp.getApisURL("/emotionzone/post");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("content", _content);
            _params.put("pictiures", _pictiures);
            _params.put("anonymous", _anonymous);

            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.post_json(_url, _params, Result.class);
        }

        /**
         * 3. 处理结果
         */
        @Override
        public void render(Result result) {
            // The inputs are unlocked and the loading view hidden before any result check, so they
            // come back on failure and on null as well.
            steButtonEnabled(true);
            ld_emotional.setVisibility(View.GONE);
            // A null result leaves the screen open with its content for another try.
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()){
                        toast(result.getDescription());
                    } else {
                        // On success the keyboard is hidden and an event is posted with the
                        // server's description before the screen closes.
                        imm.hideSoftInputFromWindow(et_emotional_edit.getWindowToken(), 0);
                        postEvent(new SendEmotionalSucessEvent(0,  true, result.getDescription()));
                        finish();
                    }
                }
            }
        }
    };
}
