/*
 * Shows the user-centre tab for a signed-in user. It inflates its layout, fills in the display
 * name and avatar from the application's stored user, and routes taps on the avatar, edit icon,
 * name, favourites row and settings row through one shared listener to the matching screen. find
 * fills the view fields that bind and rend use, so it must run before them. prev also initialises
 * the share library with the fragment's context.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import cn.sharesdk.framework.ShareSDK;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.ui.activity.CUserChgLogoActivity;
import cn.selrilia.android.reslib.ui.activity.CUserFavoriteActivity;
import cn.selrilia.android.reslib.ui.activity.CUserProfileEditActivity;
import cn.selrilia.android.reslib.ui.activity.CUserSettingActivity;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 用户中心
 * 已登陆
 */
public class FourthAuthFragment extends CBaseFragment{
    private static final Logger logger = LoggerFactory.getLogger(FourthAuthFragment.class);

    private View _rootview_;

    private TitleBar _titlebar_;

    private CircleImageView ci_profile_avatar;
    private ImageView iv_profile_edit;
    private TextView tv_profile_name;

    private RelativeLayout ll_profile_myfavorite;
    private RelativeLayout ll_profile_setting;


    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        logger.trace("prev");
        ShareSDK.initSDK(_context_);
    }

    @Override
    public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The root is kept because find looks up
        // every child view inside it.
        _rootview_ = inflater.inflate(R.layout.fragment_forth_auth, container, false);
        return _rootview_;
    }

    @Override
    public void find() {
        _titlebar_ = getView(_rootview_, R.id.title_bar);
        ci_profile_avatar = getView(_rootview_, R.id.ci_profile_avatar);
        iv_profile_edit = getView(_rootview_, R.id.iv_profile_edit);
        tv_profile_name = getView(_rootview_, R.id.tv_profile_name);
        ll_profile_myfavorite = getView(_rootview_, R.id.ll_profile_myfavorite);
        ll_profile_setting = getView(_rootview_, R.id.ll_profile_setting);
    }

    @Override
    public void bind() {
        ci_profile_avatar.setOnClickListener(listener);
        iv_profile_edit.setOnClickListener(listener);
        tv_profile_name.setOnClickListener(listener);
        ll_profile_myfavorite.setOnClickListener(listener);
        ll_profile_setting.setOnClickListener(listener);
    }

    @Override
    public void rend() {
        // Both title-bar elements controlled by setVisibility are hidden, and only the tab title
        // is set.
        _titlebar_.setVisibility(View.GONE, View.GONE);
        _titlebar_.setTitleText(R.string.tab_label_forth);
        // The name and avatar are filled in only when the app reports either an ordinary or a
        // third-party sign-in. Otherwise both keep whatever the layout defines.
        if((mapp.isCommonLogin() || mapp.isThirdLogin())){
            /**
             * 设置昵称，取不到 nickname 时返回 username
             */
            User user = mapp.getUser_2();
            String _username = user.getNickName();
            // An empty nickname falls back to the account name. For example, a user with nickname
            // "" and account name "abc" is shown as "abc".
            if(StringUtils.IsEmpty(_username)){
                _username = user.getUserName();
            }
            tv_profile_name.setText(_username);

            /**
             * 设置头像
             */
            String _userlogo = user.getHeadFile();
            // With no head-file value the avatar is not touched, so the layout's own image stays.
            if(StringUtils.NotEmpty(_userlogo)) {
                String _img_url = _userlogo.toLowerCase().startsWith("http://") || _userlogo.toLowerCase().startsWith("https://") ? _userlogo : mapp.getImageURL(_userlogo);
                // The load is tied to this fragment through Glide, and the default user icon is
                // shown if loading fails.
                Glide.with(this)
                        .load(_img_url)
                        .error(R.mipmap.icon_logo_user_default)
                        .into(ci_profile_avatar);

            }
        }
    }

    @Override
    public void post() {
    }

    @Override
    public void _destroy(){
        super._destroy();
    }

    private String mylogoid = "";
    /**
     * One listener serves all five clickable views. The edit icon and the name both open the
     * profile editor, the favourites row opens the favourites list, and any other id is ignored.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ci_profile_avatar:
                    //图片
                        Intent intent_avatar = new Intent();
                        mylogoid = String.valueOf(System.currentTimeMillis());
                        intent_avatar.putExtra("mylogoid", mylogoid);
                        startActivity(new Intent(_context_, CUserChgLogoActivity.class));
                    break;
                case R.id.ll_profile_setting:
                    // Settings opens the same screen that the signed-out tab uses.
                    startActivity(new Intent(_context_, CUserSettingActivity.class));
                    break;
                case R.id.iv_profile_edit:
                    startActivity(new Intent(_context_, CUserProfileEditActivity.class));
                    break;
                case R.id.tv_profile_name:
                    startActivity(new Intent(_context_, CUserProfileEditActivity.class));
                    break;
                case R.id.ll_profile_myfavorite:
                    startActivity(new Intent(_context_, CUserFavoriteActivity.class));
                    break;
                default:
                    break;
            }
        }
    };
}
