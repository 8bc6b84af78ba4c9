/*
 * Binds Resource records to one of three list-row layouts, chosen per item by the support object
 * given to the superclass: special rows for doctype 2, a text/video row for items with videos or
 * no pictures, and a picture row otherwise. The constructor resolves thumbnail pixel sizes once.
 * convert then fills the chosen layout with the title, first category tag, read count, sized image
 * URLs, update date and badge visibility. Each bind queries the local ResourceRead table for the
 * current user so that opened rows get a different title color. getTypeTagBgResId maps the
 * category text to a tag background.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.datetime.DateFormatUtils;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.ResourceRead;

import java.util.List;

public class ResourceAdapter extends ZuvMultiAdapter<Resource> implements MainerConfig {

	private Context						_context_	= null;
	private Activity					_activity_	= null;
	private MainerApplication	_mapp_			= null;
	private List<Resource>		_itemdata_	= null;
	/**
	 * When true the update date is shown and the partner and charge badges stay hidden; when false
	 * the date is hidden and those badges depend on the item.
	 */
	private boolean						_showTime_	= true;
	/**
	 * The source badge appears only when this is true and the item's srctype is 2.
	 */
	private boolean						_showSrc_		= true;

	/**
	 * Thumbnail size in pixels passed to getImageURL for every text/video and picture row; filled
	 * once in the constructor from dimension resources.
	 */
	private int	item_img_width			= 0;
	private int	item_img_height			= 0;
	private int	item_img_height_special	= 0;
	private int	item_img_width_special	= 0;

	public ResourceAdapter(Context context, Activity activity, MainerApplication mapp, List<Resource> itemdata,
		boolean showTime, boolean showSrc) {
		// getLayoutId and getItemViewType repeat the same branches so that an item's view type and
		// its layout always agree.
		super(context, itemdata, new ZuvMultiAdapterSupport<Resource>() {

			// 根据Item类型选择对应Item布局资源文件
			@Override
			public int getLayoutId(int position, Resource item) {
				int res = 0;
				// Precedence is doctype 2 first, then any nonzero video count, then a non-empty
				// picture list; e.g. doctype 1, videocnt 0 and two pictures gives
				// resource_item_img, while doctype 2 with videos still gives the special layout.
				if (item.getDoctype() == 2) {
					res = R.layout.resource_item_special;
				} else if (item.getVideocnt() != 0) {
					res = R.layout.resource_item_txt_video;
				} else {
					if (item.getPictures() != null && !item.getPictures().isEmpty()) {
						res = R.layout.resource_item_img;
					} else {
						res = R.layout.resource_item_txt_video;
					}
				}
				return res;
			}

			// 页面中元素的类型数量
			@Override
			public int getViewTypeCount() {
				// The codes returned by getItemViewType below lie between 1 and 4.
				return 5;
			}

			// 标记当前item位置指定的类型
			@Override
			public int getItemViewType(int postion, Resource item) {
				// Codes are 3 special, 4 video, 2 pictures and 1 plain text, so types 1 and 4
				// share the text/video layout.
				int res = 2;
				if (item.getDoctype() == 2) {
					res = 3;
				} else if (item.getVideocnt() != 0) {
					res = 4;
				} else {
					if (item.getPictures() != null && !item.getPictures().isEmpty()) {
						res = 2;
					} else {
						res = 1;
					}
				}
				return res;
			}
		});
		_context_ = context;
		_activity_ = activity;
		_mapp_ = mapp;
		_itemdata_ = itemdata;
		_showTime_ = showTime;
		_showSrc_ = showSrc;
		item_img_width = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_width);
		item_img_height = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_height);

		item_img_height_special = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_height);
		// The special banner is 2.5 times as wide as the list height resource; e.g. a 121 px
		// height gives 302.5, and the cast truncates it to 302.
		item_img_width_special = (int) (item_img_height_special * 2.5);
	}

	@Override
	public void convert(ZuvViewHolder holder, Resource item) {
		List<String> allcats = item.getAllcats();
		String cat = "";
		// Only the first category is used as the tag; a null or empty list leaves the tag text
		// empty.
		if (allcats != null && !allcats.isEmpty()) {
			cat = allcats.get(0);
		}
		// Runs a database query on every bind. A non-empty result for this resource id and the
		// current user marks the row as read, which switches the title color below.
		List<ResourceRead> reades = _mapp_
			.DbLoadWhere(ResourceRead.class, "resId=" + item.getResid() + " and userId=" + _mapp_.getUserId_2());
		// Dispatches on the layout the holder was inflated with, so each case only touches view
		// ids that layout contains; any other layout id binds nothing.
		switch (holder.getLayoutId()) {
		case R.layout.resource_item_txt_video: {
			holder.setText(R.id.item_bottom_title, item.getTitle());
			if (reades == null || reades.size() == 0) {
				holder.setTextColor(R.id.item_bottom_title,
					ContextCompat.getColor(_context_, R.color.res_index_type_text_color000000));
			} else {
				holder.setTextColor(R.id.item_bottom_title,
					ContextCompat.getColor(_context_, R.color.res_readed_color));
			}
			holder.setText(R.id.item_top_level, cat);
			holder.setBackgroundResource(R.id.item_top_level, getTypeTagBgResId(cat));
			holder.setText(R.id.item_bottom_info_redead_num, item.getReadcnt() + " 阅读");
			// With no icon file the default image is set directly instead of being loaded by URL
			// with the default as placeholder and error image.
			if (StringUtils.NotEmpty(item.getIconfile())) {
				holder.setImageResource(_activity_, R.id.item_bottom_img,
					_mapp_.getImageURL(item.getIconfile(), 1, item_img_width, item_img_height),
					R.mipmap.icon_res_default, R.mipmap.icon_res_default);
			} else {
				holder.setImageResource(_activity_, R.id.item_bottom_img, R.mipmap.icon_res_default);
			}
			// 更新时间
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getUpdatetime(), "yyyy/MM/dd"));
			// The date is always formatted and set and only hidden afterwards. The video icon
			// shows for any nonzero video count, and the partner and charge badges below show only
			// when the date is hidden.
			holder.setVisible(R.id.item_time, _showTime_);
			// 是否有视频
			holder.setVisible(R.id.ll_icplayer, item.getVideocnt() == 0 ? false : true);
			// 来源
			holder.setVisible(R.id.item_src, _showSrc_ && item.getSrctype() == 2 ? true : false);
			// 合作伙伴
			holder.setVisible(R.id.item_top_partner, !_showTime_ && item.getViplevel() > 0 ? true : false);
			// 是否收费
			holder.setVisible(R.id.item_top_charge, !_showTime_ && item.getChargeflag() > 0 ? true : false);
			return;
		}
		case R.layout.resource_item_img: {
			holder.setText(R.id.item_bottom_title, item.getTitle());
			if (reades == null || reades.size() == 0) {
				holder.setTextColor(R.id.item_bottom_title,
					ContextCompat.getColor(_context_, R.color.res_index_type_text_color000000));
			} else {
				holder.setTextColor(R.id.item_bottom_title,
					ContextCompat.getColor(_context_, R.color.res_readed_color));
			}

			holder.setText(R.id.item_top_level, cat);
			holder.setBackgroundResource(R.id.item_top_level, getTypeTagBgResId(cat));
			holder.setText(R.id.item_bottom_info_redead_num, item.getReadcnt() + " 阅读");

			// This layout reads up to three pictures by index; a missing picture leaves its slot
			// name null.
			String pic1 = item.getPictures().get(0).getPicfile();
			// Indexes 1 and 2 are guarded by size. Index 0 needs no guard because getLayoutId
			// picks this layout only for a non-empty picture list.
			String pic2 = item.getPictures().size() > 1 ? item.getPictures().get(1).getPicfile() : null;
			String pic3 = item.getPictures().size() > 2 ? item.getPictures().get(2).getPicfile() : null;

			// Only slots 2 and 3 fall back to the default icon when their name is missing or
			// empty.
			if (StringUtils.NotEmpty(pic1)) {
				holder.setImageResource(_activity_, R.id.item_bottom_img1,
					_mapp_.getImageURL(pic1, 1, item_img_width, item_img_height), R.mipmap.icon_res_default,
					R.mipmap.icon_res_default);
			}
			if (StringUtils.NotEmpty(pic2)) {
				holder.setImageResource(_activity_, R.id.item_bottom_img2,
					_mapp_.getImageURL(pic2, 1, item_img_width, item_img_height), R.mipmap.icon_res_default,
					R.mipmap.icon_res_default);
			} else {
				holder.setImageResource(_activity_, R.id.item_bottom_img2, R.mipmap.icon_res_default);
			}
			if (StringUtils.NotEmpty(pic3)) {
				holder.setImageResource(_activity_, R.id.item_bottom_img3,
					_mapp_.getImageURL(pic3, 1, item_img_width, item_img_height), R.mipmap.icon_res_default,
					R.mipmap.icon_res_default);
			} else {
				holder.setImageResource(_activity_, R.id.item_bottom_img3, R.mipmap.icon_res_default);
			}
			// 更新时间
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getUpdatetime(), "yyyy/MM/dd"));
			holder.setVisible(R.id.item_time, _showTime_);
			// 来源
			holder.setVisible(R.id.item_src, _showSrc_ && item.getSrctype() == 2 ? true : false);
			// 合作伙伴
			holder.setVisible(R.id.item_top_partner, !_showTime_ && item.getViplevel() > 0 ? true : false);
			// 是否收费
			holder.setVisible(R.id.item_top_charge, !_showTime_ && item.getChargeflag() > 0 ? true : false);
			return;
		}
		case R.layout.resource_item_special: {
			// 标签
			holder.setText(R.id.item_top_level, cat);
			holder.setBackgroundResource(R.id.item_top_level, getTypeTagBgResId(cat));

			holder.setText(R.id.item_special_title, item.getTitle());
			if (reades == null || reades.size() == 0) {
				holder.setTextColor(R.id.item_special_title,
					ContextCompat.getColor(_context_, R.color.res_index_type_text_color000000));
			} else {
				holder.setTextColor(R.id.item_special_title,
					ContextCompat.getColor(_context_, R.color.res_readed_color));
			}

			// Special rows request the wider banner size, and no image call is made when there is
			// no icon file.
			if (StringUtils.NotEmpty(item.getIconfile())) {
				holder.setImageResource(_activity_, R.id.item_special_img,
					_mapp_.getImageURL(item.getIconfile(), 1, item_img_width_special, item_img_height_special),
					R.mipmap.icon_res_default, R.mipmap.icon_res_default);
			}
			holder.setText(R.id.item_special_num, item.getReadcnt() + " 阅读");
			// 更新时间
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getUpdatetime(), "yyyy/MM/dd"));
			holder.setVisible(R.id.item_time, _showTime_);
			// 来源
			holder.setVisible(R.id.item_src, _showSrc_ && item.getSrctype() == 2 ? true : false);
			// 合作伙伴
			holder.setVisible(R.id.item_top_partner, !_showTime_ && item.getViplevel() > 0 ? true : false);
			// 是否收费
			holder.setVisible(R.id.item_top_charge, !_showTime_ && item.getChargeflag() > 0 ? true : false);
			return;
		}
		}
	}
	
	/**
	 * Compares the category text with string resources in a fixed order and returns the drawable
	 * of the first match. A null name never matches, because equals is called on the resource
	 * string.
	 */
	public int getTypeTagBgResId(String typeName) {
		// Starts with the jingyan background, which the two empty branches below keep for their
		// categories; text that matches none of the listed strings gets bg_res_tag_default.
		int resId = R.drawable.bg_res_tag_jingyan;
		if (_context_.getString(R.string.resource_type_jiankanganquan).equals(typeName)) {
			resId = R.drawable.bg_res_tag_jiankanganquan;
		} else if (_context_.getString(R.string.resource_type_huodong).equals(typeName)) {
			resId = R.drawable.bg_res_tag_huodong;
		} else if (_context_.getString(R.string.resource_type_jiaoan).equals(typeName)) {
			resId = R.drawable.bg_res_tag_jiaoan;
		} else if (_context_.getString(R.string.resource_type_huanchuang).equals(typeName)) {
			resId = R.drawable.bg_res_tag_huanchuang;
		} else if (_context_.getString(R.string.resource_type_qujiao).equals(typeName)) {
			resId = R.drawable.bg_res_tag_qujiao;
		} else if (_context_.getString(R.string.resource_type_sucai).equals(typeName)) {
			resId = R.drawable.bg_res_tag_sucai;
		} else if (_context_.getString(R.string.resource_type_jingyanfenxiang).equals(typeName)) {
		} else if (_context_.getString(R.string.resource_type_zixun).equals(typeName)) {
		} else {
			resId = R.drawable.bg_res_tag_default;
		}
		return resId;
	}
}
