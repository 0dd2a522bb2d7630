/*
 * Stand-in for the forum server that the app talks to (no real forum can be reached here). It
 * serves the XML-RPC calls get_config, get_user_info, logout_user and get_conversations on
 * POST /, and the forum's web sign-in page GET /login?username=&password=, which sets the session
 * cookie (403 on a wrong password). Every answer is computed from the data file and the caller's
 * session.
 *
 * Data file, one record a line, fields split by "|":
 *   config|guest_search=false|sign_up=true|...        the forum's feature flags
 *   user|id|name|password|avatar url
 *   conv|id|author id|time (ISO-8601, UTC)|subject|participant ids, comma-separated
 *
 * Run: java -cp <test classpath> forum.ForumServer <port> <data file>
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the data file once into config, users and conversations, then serves HTTP on the loopback
 * address. /login checks a name and password against users and maps a fresh random token to that
 * user in sessions. Every other path parses one XML-RPC call, whose answer depends on the session
 * cookie the caller sends. Lines with any other record type, empty ones included, are skipped.
 */
public class ForumServer {
	public final Map<String, Boolean> config = new HashMap<>();
	// user id -> {name, password, avatar url}
	public final Map<String, String[]> users = new LinkedHashMap<>();
	// {id, author id, time, subject, participant ids}
	public final List<String[]> conversations = new ArrayList<>();
	// session cookie value -> user id
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	public final HttpServer http;

	public ForumServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (fields[0].equals("config")) {
				for (int i = 1; i < fields.length; i++) {
					String[] flag = fields[i].split("=");
					config.put(flag[0], Boolean.parseBoolean(flag[1]));
				}
			} else if (fields[0].equals("user")) {
				users.put(fields[1], Arrays.copyOfRange(fields, 2, 5));
			} else if (fields[0].equals("conv")) {
				conversations.add(Arrays.copyOfRange(fields, 1, 6));
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/login", this::signIn);
		http.createContext("/", this::xmlRpc);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		new ForumServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Stand-in forum on http://127.0.0.1:" + args[0] + "/");
	}

	public void stop() {
		http.stop(0);
	}

	void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String userId = null;
		for (Map.Entry<String, String[]> user : users.entrySet()) {
			if (user.getValue()[0].equals(query.get("username")) && user.getValue()[1].equals(query.get("password"))) {
				userId = user.getKey();
			}
		}
		if (userId == null) {
			exchange.sendResponseHeaders(403, -1);
		} else {
			String token = UUID.randomUUID().toString();
			sessions.put(token, userId);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
			byte[] body = "Signed in".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	void xmlRpc(final HttpExchange exchange) throws IOException {
		String token = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			if (cookie.trim().startsWith("session=")) {
				token = cookie.trim().substring("session=".length());
			}
		}
		final String session = token;
		XmlRpcStreamServer server = new XmlRpcStreamServer() {
		};
		server.setHandlerMapping(method -> request -> answer(method, request, session));
		exchange.getResponseHeaders().add("Content-Type", "text/xml");
		try {
			server.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
				public InputStream newInputStream() {
					return exchange.getRequestBody();
				}

				public OutputStream newOutputStream() throws IOException {
					exchange.sendResponseHeaders(200, 0);
					return exchange.getResponseBody();
				}

				public void close() {
					exchange.close();
				}
			});
		} catch (XmlRpcException ex) {
			throw new IOException(ex);
		}
	}

	Object answer(String method, XmlRpcRequest request, String session) throws XmlRpcException {
		String userId = session == null ? null : sessions.get(session);
		switch (method) {
		case "get_config":
			return new HashMap<>(config);
		case "get_user_info":
			Map<String, Object> info = new HashMap<>();
			if (userId != null) {
				info.put("user_id", userId);
				info.put("username", users.get(userId)[0].getBytes(StandardCharsets.UTF_8));
				info.put("icon_url", users.get(userId)[2]);
			}
			return info;
		case "logout_user":
			return session != null && sessions.remove(session) != null;
		case "get_conversations":
			if (userId == null) {
				throw new XmlRpcException(20, "Sign in to read your conversations.");
			}
			// the session user's conversations, items start to end inclusive
			List<String[]> own = new ArrayList<>();
			for (String[] conversation : conversations) {
				if (Arrays.asList(conversation[4].split(",")).contains(userId)) {
					own.add(conversation);
				}
			}
			List<Object> list = new ArrayList<>();
			// The page is clamped to the conversations the user is part of. Asking for 0 to 19
			// when the user has three sets end to 2 and returns items 0, 1 and 2. A start past the
			// end gives an empty list.
			int end = Math.min((Integer) request.getParameter(1), own.size() - 1);
			for (int i = (Integer) request.getParameter(0); i <= end; i++) {
				list.add(conversationStruct(own.get(i)));
			}
			Map<String, Object> page = new HashMap<>();
			page.put("list", list.toArray());
			return page;
		default:
			throw new XmlRpcException(1, "No such method: " + method);
		}
	}

	Map<String, Object> conversationStruct(String[] conversation) {
		Map<String, Object> participants = new HashMap<>();
		for (String id : conversation[4].split(",")) {
			if (users.containsKey(id)) {
				Map<String, Object> user = new HashMap<>();
				user.put("username", users.get(id)[0].getBytes(StandardCharsets.UTF_8));
				user.put("icon_url", users.get(id)[2]);
				participants.put(id, user);
			}
		}
		Map<String, Object> struct = new HashMap<>();
		struct.put("conv_id", conversation[0]);
		struct.put("start_user_id", conversation[1]);
		struct.put("start_conversation_time", Date.from(Instant.parse(conversation[2])));
		struct.put("conv_subject", conversation[3].getBytes(StandardCharsets.UTF_8));
		struct.put("participants", participants);
		return struct;
	}
}
