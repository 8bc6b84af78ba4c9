/*
 * Listener with two hooks: one for preparation, one for completion.
 */
package cn.selrilia.android.reslib.utility;

public interface PlayerCallback
{
void onPrepared();
	
	void onCompletion();
}
