package cc.zuv.ios.support.socket.protocol;

import java.util.EventObject;

/**
 * Fired to a CommandListener by its source after a command is sent or a reply received.
 */
public class CommandEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public CommandEvent(Object source) {
		super(source);
	}
}
