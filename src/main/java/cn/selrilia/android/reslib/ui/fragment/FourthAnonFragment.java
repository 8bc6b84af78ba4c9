/*
 * Shows the user-centre tab for a visitor who is not signed in. It inflates its own layout, looks
 * up the title bar, avatar, sign-in text and settings row, and routes taps on them through one
 * shared click listener. The avatar and the sign-in text both lead to the sign-in prompt, and the
 * settings row opens the settings screen. find must have run before bind and rend, because both
 * use the view fields that find fills from the inflated root.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.ui.activity.CUserSettingActivity;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 用户中心
 * 未登陆
 */
public class FourthAnonFragment extends CBaseFragment{

    private static final Logger logger = LoggerFactory.getLogger(FourthAnonFragment.class);

    private View _rootview_;

    private TitleBar _titlebar_;
    private CircleImageView ci_profile_avatar;
    private TextView tv_profile_logon;

    private RelativeLayout ll_profile_setting;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        logger.trace("prev");
    }

    @Override
    public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves attaching the view to the caller. The root is
        // kept so find can look up the children inside it.
        _rootview_ = inflater.inflate(R.layout.fragment_forth_anon, container, false);
        return _rootview_;
    }

    @Override
    public void find() {
        _titlebar_ = getView(_rootview_, R.id.title_bar);
        ci_profile_avatar = getView(_rootview_, R.id.ci_profile_avatar);
        tv_profile_logon = getView(_rootview_, R.id.tv_profile_logon);
        ll_profile_setting = getView(_rootview_, R.id.ll_profile_setting);
    }

    @Override
    public void bind() {
        ci_profile_avatar.setOnClickListener(listener);
        tv_profile_logon.setOnClickListener(listener);
        ll_profile_setting.setOnClickListener(listener);
    }

    @Override
    public void rend() {
        // Both title-bar elements that setVisibility controls are hidden, and only the fourth
        // tab's title text is set.
        _titlebar_.setVisibility(View.GONE, View.GONE);
        _titlebar_.setTitleText(R.string.tab_label_forth);
    }

    @Override
    public void post() {
    }

    @Override
    public void _destroy(){
        super._destroy();
    }

    /**
     * One listener serves every clickable view. The view id picks the action, and any other id
     * does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The avatar case falls through to the sign-in case, so tapping the picture or the
                // text gives the same result.
                case R.id.ci_profile_avatar:
                case R.id.tv_profile_logon:
                    UserLogonShow();
                    break;
                case R.id.ll_profile_setting:
                    startActivity(new Intent(_context_, CUserSettingActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

}
