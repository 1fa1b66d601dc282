package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the account server that RestURL names: accounts.example, port 80, /ovpn/auth.php,
 * /ovpn/open.php and /ovpn/account.php. It answers from a users file of lines
 * "username<TAB>password<TAB>expiry", auth.php taking the password from the form body; a hosts line
 * points accounts.example at this machine.
 */
public class AccountServer implements HttpHandler {
	private final Map<String, String[]> mUsers = new HashMap<String, String[]>();
	private final String mVpnAddress;

	public AccountServer(String usersFile, String vpnAddress) throws IOException {
		for(String line : Files.readAllLines(Paths.get(usersFile))) {
			String[] user = line.split("\t");
			mUsers.put(user[0], user);
		}
		mVpnAddress = vpnAddress;
		HttpServer server = HttpServer.create(new InetSocketAddress("accounts.example", 80), 0);
		server.createContext("/ovpn/", this);
		server.start();
	}

	private static Map<String, String> form(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for(String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			values.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		return values;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String[] user = mUsers.get(query.get("username"));
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		if(path.equals("/ovpn/auth.php"))
			answer = user != null && user[1].equals(form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).get("password")) ? "correct" : "Wrong username or password";
		else if(path.equals("/ovpn/open.php"))
			answer = mVpnAddress;
		else if(path.equals("/ovpn/account.php"))
			answer = user != null ? user[2] : "";
		byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
