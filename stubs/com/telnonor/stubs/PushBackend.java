// A stand-in for the Telnonor backend, which can't be had on this machine: it serves the one endpoint
// that the app's notification buttons call, POST /api/push/act, on loopback, over a small mailbox given
// at start. Not the real server.
//
// Run: java stubs/com/telnonor/stubs/PushBackend.java PORT COOKIE MAILBOX
//   COOKIE  the session cookie the WebView must send, as name=value
//   MAILBOX a text file, one message a line: account|mid|sender|addr
package com.telnonor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushBackend {
	/** One message of the mailbox and what the buttons did to it. */
	public static final class Message {
		final String sender, addr;
		public boolean archived, read;
		public String reply;
		Message(String sender, String addr) { this.sender = sender; this.addr = addr; }
	}

	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

	private final Map<String, Map<String, Message>> accounts = new HashMap<>();
	private final Map<String, Set<String>> blocked = new HashMap<>();
	private final String cookie;
	private HttpServer server;

	/** mailbox: one message a line, account|mid|sender|addr. */
	public PushBackend(String cookie, List<String> mailbox) {
		this.cookie = cookie;
		for (String line : mailbox) {
			String[] f = line.split("\\|", -1);
			if (f.length == 4) accounts.computeIfAbsent(f[0], a -> new HashMap<>()).put(f[1], new Message(f[2], f[3]));
		}
	}

	public static void main(String[] args) throws IOException {
		new PushBackend(args[1], Files.readAllLines(Paths.get(args[2]))).start(Integer.parseInt(args[0]));
		System.out.println("push backend on http://127.0.0.1:" + args[0]);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/push/act", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Message message(String account, String mid) {
		return accounts.getOrDefault(account, new HashMap<>()).get(mid);
	}

	public synchronized Set<String> blocked(String account) {
		return new HashSet<>(blocked.getOrDefault(account, new HashSet<>()));
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> req = new HashMap<>();
		int code;
		String res;
		String sent = ex.getRequestHeaders().getFirst("Cookie");
		if (!"POST".equals(ex.getRequestMethod())) {
			code = 405;
			res = "{\"ok\":false}";
		} else if (sent == null || !Arrays.asList(sent.split(";\\s*")).contains(cookie)) {
			code = 401;
			res = "{\"ok\":false,\"error\":\"not signed in\"}";
		} else {
			Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) req.put(m.group(1), unescape(m.group(2)));
			res = act(req.getOrDefault("action", ""), req.get("account"), req.get("mid"), req.get("body"));
			code = res == null ? 400 : 200;
			if (res == null) res = "{\"ok\":false,\"error\":\"bad request\"}";
		}
		System.out.println("POST /api/push/act " + req + " -> " + code + " " + res);
		byte[] out = res.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Does the action; null for a request that can't be done at all (unknown action, empty reply). */
	private synchronized String act(String action, String account, String mid, String body) {
		Message msg = message(account, mid);
		if (msg == null) return "{\"ok\":false,\"error\":\"no such message\"}";
		switch (action) {
			case "archive": msg.archived = true; break;
			case "read": msg.read = true; break;
			case "reply":
				if (body == null || body.trim().isEmpty()) return null;
				msg.reply = body;
				break;
			case "block":
				blocked.computeIfAbsent(account, a -> new HashSet<>()).add(msg.addr);
				return "{\"ok\":true,\"sender\":" + quote(msg.sender) + "}";
			case "unblock":
				blocked.getOrDefault(account, new HashSet<>()).remove(msg.addr);
				break;
			default: return null;
		}
		return "{\"ok\":true}";
	}

	private static String unescape(String s) {
		Matcher m = ESCAPE.matcher(s);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			char c = e.length() > 1 ? (char) Integer.parseInt(e.substring(1), 16)
					: e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
			m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(c)));
		}
		return m.appendTail(out).toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
