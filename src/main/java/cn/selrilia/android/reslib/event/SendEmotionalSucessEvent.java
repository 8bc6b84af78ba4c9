/*
 * Carries a type, a success flag and a description text. Receivers read the flag and the
 * description through getters.
 */
package cn.selrilia.android.reslib.event;

/**
 * 情感角帖子已发表.
 */
public class SendEmotionalSucessEvent {

	private int type;
	private boolean sucess;
	private String descrption;

	public SendEmotionalSucessEvent(int type, boolean sucess, String descrption) {
		this.type = type;
		this.sucess = sucess;
		this.descrption = descrption;
	}

	public boolean isSucess() {
		return sucess;
	}

	public String getDescrption() {
		return descrption;
	}
}
