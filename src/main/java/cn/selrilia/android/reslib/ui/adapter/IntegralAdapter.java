/*
 * Feeds an ExpandableListView of point tasks. Group titles come from one list, and each group's
 * children come from the list at the same index in a second list. Callers fill both through
 * addGroupItem and addChildItem and must keep them aligned, because addGroupItem skips duplicate
 * titles while addChildItem always appends. Group and child rows use view holders stored as view
 * tags. Child icons load through Glide from a URL built by MainerApplication.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;

import com.bumptech.glide.Glide;

import java.util.List;

public class IntegralAdapter extends BaseExpandableListAdapter {

    private List<String> mGroups;
    private List<List<IntegralItem>> mGroupChilds;
    private Context mContext;
    private MainerApplication mapp;
    private Activity mActivity;

    public IntegralAdapter(Context context, MainerApplication mapp, Activity activity, List<String> groups,
                           List<List<IntegralItem>> groupChilds) {
        super();
        mContext = context;
        mActivity = activity;
        mGroups = groups;
        mGroupChilds = groupChilds;
        this.mapp = mapp;
    }

    /**
     * A title already present is ignored, so a matching addChildItem call would shift every later
     * group out of step with its children.
     */
    public void addGroupItem(String groupItem) {
        if (!mGroups.contains(groupItem))
            mGroups.add(groupItem);
    }

    public void addChildItem(List<IntegralItem> childItem) {
        mGroupChilds.add(childItem);
    }

    public void clearGroups() {
        if (mGroups != null)
            mGroups.clear();
    }

    public void clearChilds() {
        if (mGroupChilds != null)
            mGroupChilds.clear();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Indexes the parallel child list, so each group position needs a child list at the same
        // index.
        return mGroupChilds.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupChilds.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from hashCode, so two groups with equal titles would share an id, which is why
        // hasStableIds reports false.
        return mGroups.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mGroupChilds.get(groupPosition).get(childPosition).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GropViewHolder holder = null;
        if (convertView == null) {
            // A throwaway ListView is passed only so the inflater can build layout parameters;
            // attachToRoot is false, so the row is not added to it.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_my_integral_group_item,
                    new ListView(mContext), false);
            holder = new GropViewHolder();
            holder.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group);
            convertView.setTag(holder);
        }
        // A recycled view already carries its holder, so the holder is always read back from the
        // tag.
        holder = (GropViewHolder) convertView.getTag();
        holder.tv_group_name.setText(mGroups.get(groupPosition));
        return convertView;
    }


    /**
     * 子项为空时返回null
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ChildViewHolder holder = null;
        IntegralItem item = mGroupChilds.get(groupPosition).get(childPosition);
        if (item == null) {
            return null;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_my_integral_child_item,
                    new ListView(mContext), false);
            holder = new ChildViewHolder();
            holder.iv_task_img = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.tv_task_name = (TextView) convertView.findViewById(R.id.tv_task_name);
            holder.tv_score_add = (TextView) convertView.findViewById(R.id.tv_task_add_score);
            holder.iv_task_state = (ImageView) convertView.findViewById(R.id.iv_task_state);
            convertView.setTag(holder);
        }
        holder = (ChildViewHolder) convertView.getTag();
        // Without an image name the default icon is set directly. With one, Glide loads the URL
        // and falls back to the same icon on error.
        if (StringUtils.NotEmpty(item.taskImg)) {
            Glide.with(mActivity).load(mapp.getImageURL(item.taskImg))
                    .error(R.mipmap.icon_integral_default).into(holder.iv_task_img);
        } else {
            holder.iv_task_img.setImageResource(R.mipmap.icon_integral_default);
        }
        // The name is shown with a trailing colon, e.g. "Sign in:", and the score with a plus
        // sign, e.g. 10 becomes "+ 10".
        holder.tv_task_name.setText(String.valueOf(item.taskName + ":"));

        holder.tv_score_add.setText(String.valueOf("+ " + item.taskScore));

        // INVISIBLE rather than GONE keeps the row layout the same whether or not the task is
        // complete.
        holder.iv_task_state.setVisibility(item.taskStatus ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so taps on task rows do not register as selections.
        return false;
    }

    private class GropViewHolder {
        public TextView tv_group_name;
    }

    private class ChildViewHolder {
        public ImageView iv_task_img;
        public TextView tv_task_name;
        public TextView tv_score_add;
        public ImageView iv_task_state;
    }

    /**
     * Plain holder for one task row's data, read directly by getChildView. A null or empty taskImg
     * falls back to the default icon.
     */
    public static class IntegralItem {
        public String taskImg;     // 分图片可能会没有
        public String taskName;    // 任务名称
        public int taskScore;     // 任务得分
        public boolean taskStatus;    // 任务完成状态

        public IntegralItem(String taskImg, String taskName, int taskScore, boolean taskStatus) {
            this.taskImg = taskImg;
            this.taskName = taskName;
            this.taskScore = taskScore;
            this.taskStatus = taskStatus;
        }
    }

}
