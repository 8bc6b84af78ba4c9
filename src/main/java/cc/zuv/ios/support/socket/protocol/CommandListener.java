package cc.zuv.ios.support.socket.protocol;

import java.util.EventListener;

/**
 * The CommandListener interface should be implemented by any class that wishes to receive event notifications immediately after commands are sent and replies are received from a protocol server.
 */
public interface CommandListener extends EventListener {
	/**
	 * This method is invoked by a CommandEvent source after sending a protocol command to a server.
	 * @param e The CommandEvent fired.
	 */
	void protocolCommandSent(CommandEvent e);

	/**
	 * This method is invoked by a CommandEvent source after receiving a reply from a protocol server.
	 * @param e The CommandEvent fired.
	 */
	void protocolReplyReceived(CommandEvent e);
}
