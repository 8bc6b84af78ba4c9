package cn.selrilia.android.reslib.ui.activity;

import android.os.Bundle;

/**
 * 知识库: 发现页的知识库入口 (ThirdFragment) 只给 "title". 它就是知识文档列表 KnowledgeListActivity,
 * 标题 "catName" 取 "title", 没有 "catId" 时按其默认 0 取文档.
 */
public class KnowledgeActivity extends KnowledgeListActivity {

	@Override
	public void prev(Bundle savedInstanceState) {
		if (!getIntent().hasExtra("catName")) {
			getIntent().putExtra("catName", getIntent().getStringExtra("title"));
		}
		super.prev(savedInstanceState);
	}
}
