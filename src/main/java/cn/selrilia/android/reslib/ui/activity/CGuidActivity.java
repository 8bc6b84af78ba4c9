/*
 * Shows a two-page swipe guide of bundled images with a page indicator. It marks the app as no
 * longer on first run as soon as post runs. The banner builds each page with LocalImageHolderView.
 * On the last page, a start button opens CContainerActivity and closes the guide.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.selrilia.android.reslib.R;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.ArrayList;
import java.util.List;

public class CGuidActivity extends CBaseCommonActivity {

    private ConvenientBanner<Integer> cb_guid;
    private List<Integer> localImages;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_guid);
    }

    @Override
    public void find() {
        cb_guid = getView(R.id.cb_guid);
    }

    @Override
    public void bind() {
    }

    @Override
    public void rend() {
        //本地图片
        localImages = new ArrayList<Integer>();
        localImages.add(R.mipmap.image_guid1);
        localImages.add(R.mipmap.image_guid2);

        CBViewHolderCreator<LocalImageHolderView> pagesAdapter = new CBViewHolderCreator<LocalImageHolderView>() {
            @Override
            public LocalImageHolderView createHolder() {
                return new LocalImageHolderView();
            }
        };
        // Looping is off and auto-turning is stopped, so the user swipes by hand and the last page
        // stays last.
        cb_guid.setCanLoop(false);
        cb_guid.stopTurning();
        cb_guid.setPageIndicator(new int[]{R.mipmap.ic_page_indicator, R.mipmap.ic_page_indicator_focused});
        cb_guid.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        cb_guid.setPages(pagesAdapter, localImages);
    }

    @Override
    public void post() {
        // Cleared in post, which means the flag drops when the guide is shown, not when start is
        // tapped.
        mapp.setFirstRun(false);
    }

    /**
     * The banner's holder creator makes one instance per page. createView inflates the page layout
     * once, and UpdateUI fills it for a given position and image resource.
     */
    public class LocalImageHolderView implements Holder<Integer> {

        private View view;
        private ImageView iv_guid;
        private ImageView iv_guid_start;

        @Override
        public View createView(Context context) {
            view = getLayoutInflater().inflate(R.layout.item_guid, null, false);
            iv_guid = getView(view, R.id.iv_guid);
            iv_guid_start = getView(view, R.id.iv_guid_start);
            return view;
        }

        @Override
        public void UpdateUI(Context context, int position, Integer data) {
            iv_guid.setImageResource(data);
            // The start button is visible only at index size minus one, which is index 1 for the
            // two images here.
            iv_guid_start.setVisibility(position == (localImages.size() - 1) ? View.VISIBLE : View.GONE);
            iv_guid_start.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(_context_, CContainerActivity.class));
                    finish();
                }
            });
        }
    }

}
