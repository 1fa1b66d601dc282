package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the VPN server that open.php names: on accounts.example, it accepts a connection, assigns
 * it a tunnel address (one line "address/prefix") and holds it open. It carries no traffic.
 */
public class VpnServer extends Thread {
	private final ServerSocket mServer;
	private final List<Socket> mClients = new ArrayList<Socket>();

	public VpnServer() throws IOException {
		mServer = new ServerSocket(0, 50, InetAddress.getByName("accounts.example"));
		setDaemon(true);
		start();
	}

	public String getAddress() {
		return "accounts.example:" + mServer.getLocalPort();
	}

	@Override
	public void run() {
		try {
			while(true) {
				Socket client = mServer.accept();
				mClients.add(client);
				client.getOutputStream().write(("10.8.0." + (1 + mClients.size()) + "/24\n").getBytes());
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
