package app.utils;

/**
 * Plain holder for a server's address, port and protocol, all stored as strings.
 */
public class ServerSetting {
	public String Address = "";
	public String Port = "";
	public String Proto = "";
}
