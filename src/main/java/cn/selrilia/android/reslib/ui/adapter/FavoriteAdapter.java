/*
 * Binds favorite entries to list rows of four layouts: special item, text or video item, picture
 * item, and folder entry. The anonymous support object picks both the layout and a view type from
 * the same fields (doctype, video count, pictures, folder flag), in the same order. convert() then
 * switches on the holder's layout id to fill that layout's views. The constructor computes image
 * pixel sizes once; every image request reuses them.
 */
package cn.selrilia.android.reslib.ui.adapter;

import android.app.Activity;
import android.content.Context;

import cc.zuv.android.ui.adapter.ZuvMultiAdapter;
import cc.zuv.android.ui.adapter.ZuvMultiAdapterSupport;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.datetime.DateFormatUtils;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Favorite;
import cn.selrilia.android.reslib.persist.Resource;

import java.util.List;

/**
 * Image sizes are read from dimension resources here so that each bind need not look them up.
 */
public class FavoriteAdapter extends ZuvMultiAdapter<Favorite> implements MainerConfig{

	private Context          _context_;
	private Activity         _activity;
	private MainerApplication _mapp_;
	/**
	 * Kept alongside the list given to the superclass; removeFav, getList and setList work on this
	 * reference.
	 */
	private List<Favorite>  _itemdata_;
	
	private int item_img_width;
	private int item_img_height;
	
	/**
	 * Height and width for special-item images; the width is derived from the height in the
	 * constructor.
	 */
	private int item_img_height_special;
	private int item_img_width_special;
	
	public FavoriteAdapter(Context context,Activity activity, MainerApplication mapp, List<Favorite> itemdata) {
		super(context, itemdata, new ZuvMultiAdapterSupport<Favorite>(){
			
			@Override
			public int getLayoutId(int position, Favorite item) {
				// Text or video layout is the fallback. It covers items with videos and also items
				// with no video, no pictures, and no folder flag.
				int layout = R.layout.resource_item_txt_video;
				if(item.getDoctype()==2){
					layout =  R.layout.resource_item_special;
				}else{
					if(item.getVideocnt()==0){
						if(item.getPics()==null || item.getPics().isEmpty()){
							if(item.isDir())
								layout = R.layout.resource_item_favdir;
						}else{
							layout = R.layout.resource_item_img;
						}
					}
				}
				return layout;
			}
			
			@Override
			public int getViewTypeCount() {
				// The view types returned below fall in 1 to 5, all inside the range 0 to 5 that a
				// count of 6 allows.
				return 6;
			}
			
			@Override
			public int getItemViewType(int postion, Favorite item) {
				// Must follow the same branches as getLayoutId. Types 1 and 4 both inflate the
				// text or video layout, so they only separate the no-media case from the video
				// case.
				int viewtype=2;
				
				if(item.getDoctype()==2){
					viewtype=3;
				}else{
					//not special
					if(item.getVideocnt()==0){
						//no video
						if(item.getPics()==null || item.getPics().isEmpty()){
							//no video no img
							viewtype=1;
							
							// Folder entries without media get their own type, matching the folder
							// layout chosen above.
							if(item.isDir())
								viewtype=5;
						}else{
							//no video but img
							viewtype=2;
						}
					}else{
						//text video
						viewtype=4;
					}
				}
				return viewtype;
			}
		});
		
		_context_  = context;
		_activity  = activity;
		_mapp_     = mapp;
		_itemdata_ = itemdata;
		
		item_img_width  = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_width);
		item_img_height = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_item_image_height);
		
		item_img_height_special = _context_.getResources().getDimensionPixelSize(R.dimen.resource_index_list_height);
		// A fixed 2.5:1 ratio. For example, a dimension of 100 px gives a 250 by 100 image
		// request.
		item_img_width_special  = (int)(item_img_height_special*2.5);
	}

	@Override
	public void convert(ZuvViewHolder holder, Favorite item) {
		// The holder keeps the layout id chosen by getLayoutId, so each case below sets only the
		// view ids of its own layout.
		final int layoutid = holder.getLayoutId();
		switch(layoutid){
		case R.layout.resource_item_txt_video:
			holder.setText(R.id.item_bottom_title,item.getTitle());//标题
			holder.setText(R.id.item_top_level, item.getTopLevel());//资源级别
			holder.setBackgroundResource(R.id.item_top_level,getTypeTagBgResId(item.getTopLevel()));
			
			holder.setText(R.id.item_bottom_info_redead_num, item.getReadedNum()+" 阅读");//阅读数
			// A missing image URL shows the default icon directly instead of requesting a remote
			// image.
			if(StringUtils.NotEmpty(item.getImgUrl()))
				holder.setImageResource(_activity,R.id.item_bottom_img, _mapp_.getImageURL(item.getImgUrl(),1,item_img_width,item_img_height),R.mipmap.icon_res_default,R.mipmap.icon_res_default );
			else
				holder.setImageResource(_activity,R.id.item_bottom_img, R.mipmap.icon_res_default);
			
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getTime(),"yyyy/MM/dd")); 
			
			// The play overlay shows only when the item has at least one video.
			holder.setVisible(R.id.ll_icplayer, item.getVideocnt()!=0);
			holder.setVisible(R.id.item_top_partner, (item.getViplevel()>0));
			holder.setVisible(R.id.item_top_charge, (item.getChargeflag()>0));
		break;
		
		
		case R.layout.resource_item_img:
			holder.setText(R.id.item_bottom_title,item.getTitle());//标题
			holder.setText(R.id.item_top_level, item.getTopLevel());//资源级别
			holder.setBackgroundResource(R.id.item_top_level,getTypeTagBgResId(item.getTopLevel()));
			
			holder.setText(R.id.item_bottom_info_redead_num, item.getReadedNum()+" 阅读");//阅读数
			
			// This layout is chosen only when the picture list is non-empty, so index 0 exists.
			// Later slots fall back to an empty string when fewer pictures are present.
			final String pic1 = ((Resource.PicItem) item.getPics().get(0)).getPicfile();
			final String pic2 = item.getPics().size() > 1 ? ((Resource.PicItem) item.getPics().get(1)).getPicfile() : "";
			final String pic3 = item.getPics().size() > 2 ? ((Resource.PicItem) item.getPics().get(2)).getPicfile() : "";
			
			
			if(StringUtils.NotEmpty(pic1))
			holder.setImageResource(_activity,R.id.item_bottom_img1, 
					_mapp_.getImageURL(pic1,1,item_img_width,item_img_height),
					R.mipmap.icon_res_default,R.mipmap.icon_res_default );
			// An empty slot gets the default icon, so a reused row never keeps a picture from an
			// earlier item.
			if(StringUtils.NotEmpty(pic2))
				holder.setImageResource(_activity,R.id.item_bottom_img2, 
					_mapp_.getImageURL(pic2,1,item_img_width,item_img_height),
					R.mipmap.icon_res_default,R.mipmap.icon_res_default );
			else
				holder.setImageResource(_activity,R.id.item_bottom_img2, R.mipmap.icon_res_default);
			if(StringUtils.NotEmpty(pic3))
				holder.setImageResource(_activity,R.id.item_bottom_img3, 
						_mapp_.getImageURL(pic3,1,item_img_width,item_img_height),
						R.mipmap.icon_res_default,R.mipmap.icon_res_default );
			else
				holder.setImageResource(_activity,R.id.item_bottom_img3, R.mipmap.icon_res_default);
			
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getTime(),"yyyy/MM/dd")); 
			
			holder.setVisible(R.id.item_top_partner, (item.getViplevel()>0));
			holder.setVisible(R.id.item_top_charge, (item.getChargeflag()>0));
		break;
		
		
		case R.layout.resource_item_special:
			holder.setText(R.id.item_top_level, item.getTopLevel());//资源级别
			holder.setBackgroundResource(R.id.item_top_level,getTypeTagBgResId(item.getTopLevel()));
			
			holder.setText(R.id.item_special_title,item.getTitle());//标题
			
			// Special images are requested at the wider special size computed in the constructor.
			if(StringUtils.NotEmpty(item.getImgUrl()))
				holder.setImageResource(_activity,R.id.item_special_img,
					_mapp_.getImageURL(item.getImgUrl(),1,item_img_width_special,item_img_height_special),R.mipmap.icon_res_default,R.mipmap.icon_res_default );
			else
				holder.setImageResource(_activity,R.id.item_special_img, R.mipmap.icon_res_default);
			
			
			holder.setText(R.id.item_special_num, item.getReadedNum()+" 阅读");//阅读数
			
			holder.setText(R.id.item_time, DateFormatUtils.format(item.getTime(),"yyyy/MM/dd")); 
			holder.setVisible(R.id.item_top_partner, (item.getViplevel()>0));
			holder.setVisible(R.id.item_top_charge, (item.getChargeflag()>0));
			
		break;
		
		case R.layout.resource_item_favdir:
			// Folder rows show just the title.
			holder.setText(R.id.item_dir_title,item.getTitle());
			
		break;
		
		default:break;
		}
	}


	/**
	 * Maps a level label to a tag background by comparing it with localized string resources. Two
	 * labels, jingyanfenxiang and zixun, share the jingyan background. A null or unmatched label
	 * gets the default background, because equals on a resource string returns false for null.
	 */
	public int getTypeTagBgResId(String topLevel){
		// This initial value is always overwritten by one of the branches below.
		int typeResId = R.drawable.bg_res_tag_jingyan;
		if(_context_.getString(R.string.resource_type_jiankanganquan).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_jiankanganquan;
		}else if(_context_.getString(R.string.resource_type_huodong).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_huodong;
		}else if(_context_.getString(R.string.resource_type_jiaoan).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_jiaoan;
		}else if(_context_.getString(R.string.resource_type_huanchuang).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_huanchuang;
		}else if(_context_.getString(R.string.resource_type_qujiao).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_qujiao;
		}else if(_context_.getString(R.string.resource_type_sucai).equals(topLevel)){
			typeResId = R.drawable.bg_res_tag_sucai;
		}else if(_context_.getString(R.string.resource_type_jingyanfenxiang).equals(topLevel)
				||
			_context_.getString(R.string.resource_type_zixun).equals(topLevel)
				){
			typeResId = R.drawable.bg_res_tag_jingyan;
		}else{
			typeResId = R.drawable.bg_res_tag_default;
		}
		return typeResId;
	}
	
	/**
	 * Removes only the first equal entry from _itemdata_, judged by Favorite.equals. Nothing here
	 * refreshes the displayed rows.
	 */
	public void removeFav(Favorite fav) {
		if(_itemdata_.contains(fav)){
			_itemdata_.remove(fav);
		}
	}
	public List<Favorite> getList() {
		return _itemdata_;
	}
	/**
	 * Only this field is reassigned; the list handed to the superclass constructor is not changed
	 * by this method.
	 */
	public void setList(List<Favorite> _itemdata_) {
		this._itemdata_ = _itemdata_;
	}
}
