/*
 * Shows a grid of image paths with a tap-to-select toggle, capped at a maximum count. The
 * selection lives in a static list, so it is shared by every instance and survives rebinding and
 * new adapters until cleared elsewhere. Each tap updates the checkmark and a dark overlay on the
 * thumbnail, then tells ImgsChooserListener to refresh the selected count or to show a toast when
 * the cap is reached.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.utility.ImgsViewHolder;

import java.util.LinkedList;
import java.util.List;

public class ImgsAdapter extends CommonAdapter<String> {

    /**
     * 用户选择的图片
     */
    public static List<String> mSelectedImage = new LinkedList<String>();

    /**
     * Default cap, always replaced by the constructor's maxNum.
     */
    private int mMaxNum = 5;

    private ImgsChooserListener mChooserListener = null;

    public ImgsAdapter(Context context, List<String> mDatas, int itemLayoutId, int maxNum, ImgsChooserListener listener) {
        super(context, mDatas, itemLayoutId);
        this.mChooserListener = listener;
        this.mMaxNum = maxNum;
    }

    @Override
    public void convert(final ImgsViewHolder helper, final String item) {
        // Views are recycled, so the placeholder, the unselected mark and a cleared filter are set
        // first, then the real selection state is reapplied at the end of convert.
        helper.setImageResource(R.id.id_item_image, R.mipmap.pictures_no);
        helper.setImageResource(R.id.id_item_select, R.mipmap.icon_picture_unselected);
        helper.setImageByUrl(R.id.id_item_image, item);

        final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
        final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

        mImageView.setColorFilter(null);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mSelectedImage.contains(item)) {
                    mSelectedImage.remove(item);
                    mSelect.setImageResource(R.mipmap.icon_picture_unselected);
                    mImageView.setColorFilter(null);
                } else {
                    // With the cap at 5 and five paths already selected, tapping a sixth shows the
                    // "at most 5" toast and returns early, so the count is not refreshed.
                    if (mSelectedImage.size() >= mMaxNum) {
                        if (mChooserListener != null) {
                            mChooserListener.toastMax("最多只能选择" + mMaxNum + "张");
                        }
                        return;
                    }
                    mSelectedImage.add(item);
                    mSelect.setImageResource(R.mipmap.icon_picture_selected);
                    // A semi-transparent black filter dims the selected thumbnail.
                    mImageView.setColorFilter(Color.parseColor("#77000000"));
                }
                if (mChooserListener != null) {
                    mChooserListener.refreshSelectedCount();
                }

            }
        });

        // Restores the selected look for paths that were chosen before this view was bound.
        if (mSelectedImage.contains(item)) {
            mSelect.setImageResource(R.mipmap.icon_picture_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is not passed on to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public interface ImgsChooserListener {
        void toastMax(String str);

        void refreshSelectedCount();
    }
}
