package cc.zuv.ios.support;

/**
 * Marks a socket server that is opened and closed (UDPServer, MCPServer).
 */
public interface IOState {
}
