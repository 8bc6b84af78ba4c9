package cc.zuv.android.ui;

import android.os.Bundle;

public interface IViewRender {

	/**
	 * Extra holding the class name of the activity that started this one; ViewRenderCommonActivity
	 * adds it on every start.
	 */
	public final static String EXTRA_REFERER = "_EXTRA_REFERER_";

	/**
	 * In ViewRenderCommonActivity this runs prev, find, bind, rend in that order from onCreate;
	 * post() waits for onResume.
	 */
	public void _create(Bundle savedInstanceState);

	public void _destroy();

	/**
	 * 前置
	 * 
	 * @param savedInstanceState
	 */
	public void prev(Bundle savedInstanceState);

	/**
	 * find view by id
	 * 
	 */
	public void find();

	/**
	 * build data bind view
	 * 
	 */
	public void bind();

	/**
	 * 渲染视图
	 * 
	 */
	public void rend();

	/**
	 * 执行数据加载
	 * 
	 */
	public void post();

	/**
	 * 是否在onResume的时候重新刷新
	 * 
	 */
	public boolean isRefreshUiOnResume();

	/**
	 * 设置在onResume的时候如何刷新
	 * 
	 * @param state
	 */
	public void setRefreshUiOnResume(boolean state);

	/**
	 * 是否在onPause的时候停止数据加载
	 * 
	 */
	public boolean isStopLoadDataOnPause();

	/**
	 * 设置在onPause的时候是否停止数据加载
	 * 
	 */
	public void setStopLoadDataOnPause(boolean state);

	/**
	 * 是否允许自动加载
	 * 
	 */
	public boolean isCanLoadmore();

	/**
	 * 设置允许自动加载
	 * 
	 * @param state
	 */
	public void setCanLoadmore(boolean state);

	/**
	 * 是否允许自动刷新
	 * 
	 */
	public boolean isCanRefresh();

	/**
	 * 设置允许自动刷新
	 * 
	 * @param state
	 */
	public void setCanRefresh(boolean state);

	/**
	 * 取消加载数据
	 * 
	 */
	public void cancel_loaddata();

}
