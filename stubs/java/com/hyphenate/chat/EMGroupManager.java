/*
 * Stand-in for the Hyphenate (Huanxin) chat SDK's EMGroupManager. The in-process hub has no
 * groups (the app uses chat rooms), and keeps nothing on disk to load.
 */
package com.hyphenate.chat;

public class EMGroupManager
{
	EMGroupManager()
	{
	}

	public void loadAllGroups()
	{
	}
}
