/*
 * Stand-in for the after-sales web service that the app reaches through ODS, which cannot be had:
 * a small working replacement on the JDK's HTTP server, answering from the data files in
 * stubs/server/data. It speaks the protocol of the ODS stand-in (stubs/lib/com/ocito/ods): a
 * form-encoded POST, answered by a JSON object {"map": {...}, "data": ...}. See stubs/README.md.
 *
 * Run on its own: java stubs/server/com/dalrotix/sav/server/SavServer.java [port]
 * (the port defaults to the one of ods.server.url in src/main/assets/dalrotix.properties).
 */
package com.dalrotix.sav.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class SavServer {

	public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "data");
	public static final Path APP_SETTINGS = Paths.get("src", "main", "assets", "dalrotix.properties");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private final Path data;
	private final Map<String, String[]> accountsByEmail = new HashMap<>();
	private final Map<String, String[]> accountsById = new HashMap<>();
	private final List<String[]> questionnaire = new ArrayList<>();
	private final Set<String> issuedSalts = Collections.synchronizedSet(new HashSet<>());
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private String baseUrl;

	public SavServer(Path data) throws IOException {
		this.data = data;
		for (String[] account : rows("accounts.csv")) {
			accountsByEmail.put(account[0].toLowerCase(), account);
			accountsById.put(account[2], account);
		}
		questionnaire.addAll(rows("questionnaire.csv"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : appPort();
		new SavServer(DEFAULT_DATA).start(port);
		System.out.println("After-sales web service stand-in listening on http://127.0.0.1:" + port);
	}

	/** The port of the address that the app's settings point at. */
	public static int appPort() throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(APP_SETTINGS)) {
			settings.load(in);
		}
		return URI.create(settings.getProperty("ods.server.url")).getPort();
	}

	public SavServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + port;
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/picto/")) {
				Path file = data.resolve("picto").resolve(Paths.get(path).getFileName().toString());
				if (Files.isRegularFile(file)) {
					send(exchange, 200, "image/png", Files.readAllBytes(file));
				} else {
					send(exchange, 404, "text/plain", new byte[0]);
				}
				return;
			}
			Map<String, String> params = form(exchange.getRequestBody());
			String answer;
			switch (path) {
				case "/dalrotix/sav/getInitParams": answer = initParams(); break;
				case "/dalrotix/login": answer = login(params); break;
				case "/dalrotix/forgetPassword": answer = forgetPassword(params); break;
				case "/dalrotix/button/salt": answer = salt(); break;
				case "/dalrotix/button/eligibilite": answer = eligibility(params); break;
				case "/dalrotix/button/dring": answer = dring(params); break;
				default:
					send(exchange, 404, "text/plain", new byte[0]);
					return;
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private String initParams() throws IOException {
		Properties init = properties("init.properties");
		Map<String, String> map = new LinkedHashMap<>();
		map.put("appVideoPackageName", init.getProperty("appVideoPackageName"));
		map.put("mentions", new String(Files.readAllBytes(data.resolve("mentions.htm")), StandardCharsets.UTF_8));
		return answer(map, null);
	}

	private String login(Map<String, String> params) {
		String[] account = accountsByEmail.get(params.getOrDefault("email", "").toLowerCase());
		if (account == null) {
			return answer(null, "{\"code\":400}");
		}
		if (!account[1].equals(params.get("password"))) {
			return answer(null, "{\"code\":401}");
		}
		return answer(null, "{\"code\":200,\"id\":" + json(account[2]) + ",\"nom\":" + json(account[3])
				+ ",\"prenom\":" + json(account[4]) + ",\"dateNaissance\":" + json(account[5])
				+ ",\"telephoneBouton\":" + json(account[6]) + "}");
	}

	private String forgetPassword(Map<String, String> params) {
		String email = params.getOrDefault("email", "");
		int code = !EMAIL.matcher(email).matches() ? 400 : accountsByEmail.containsKey(email.toLowerCase()) ? 200 : 401;
		return answer(null, "{\"code\":" + code + "}");
	}

	private String salt() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder salt = new StringBuilder();
		for (byte b : bytes) {
			salt.append(String.format("%02x", b));
		}
		issuedSalts.add(salt.toString());
		Map<String, String> map = new LinkedHashMap<>();
		map.put("status", "OK");
		map.put("salt", salt.toString());
		return answer(map, null);
	}

	private String eligibility(Map<String, String> params) {
		String[] account = accountsById.get(params.get("id"));
		Map<String, String> map = new LinkedHashMap<>();
		if (account == null || !issuedSalts.contains(params.get("salt"))) {
			map.put("status", "KO");
			return answer(map, null);
		}
		map.put("eligibilite", account[8]);
		map.put("bouton_physique", account[7].isEmpty() ? null : account[7]);
		return answer(map, "1".equals(account[9]) ? questionnaireJson(0, questionnaire.size(), 0) : "[]");
	}

	private String dring(Map<String, String> params) throws IOException {
		String[] account = accountsById.get(params.get("id"));
		String competence = params.getOrDefault("competence", "");
		String label = competence.isEmpty() ? "rappel" : null;
		for (String[] row : questionnaire) {
			if (account != null && "1".equals(account[9]) && !competence.isEmpty() && competence.equals(row[2])) {
				label = row[3];
			}
		}
		Map<String, String> map = new LinkedHashMap<>();
		if (account == null || !"1".equals(account[8]) || !issuedSalts.contains(params.get("salt")) || label == null) {
			map.put("status", "KO");
			return answer(map, null);
		}
		Properties dring = properties("dring.properties");
		map.put("status", "OK");
		map.put("message", String.format(dring.getProperty("message"), label, account[6]));
		for (String key : new String[] {"color", "duration", "display_duration_on", "display_duration_off"}) {
			map.put(key, dring.getProperty(key));
		}
		return answer(map, null);
	}

	/** The rows from..to of the questionnaire at the given level, each with its deeper rows as subcontent. */
	private String questionnaireJson(int from, int to, int level) {
		StringBuilder out = new StringBuilder("[");
		for (int i = from; i < to; i++) {
			String[] row = questionnaire.get(i);
			if (Integer.parseInt(row[0]) != level) {
				continue;
			}
			int end = i + 1;
			while (end < to && Integer.parseInt(questionnaire.get(end)[0]) > level) {
				end++;
			}
			if (out.length() > 1) {
				out.append(',');
			}
			out.append("{\"categorie\":").append(Integer.parseInt(row[1]))
					.append(",\"competence\":").append(json(row[2]))
					.append(",\"label\":").append(json(row[3]))
					.append(",\"urlpicto\":").append(json(row[4].isEmpty() ? "" : baseUrl + "/picto/" + row[4]))
					.append(",\"urlVideo\":").append(json(row[5]))
					.append(",\"subcontent\":").append(questionnaireJson(i + 1, end, level + 1)).append('}');
		}
		return out.append(']').toString();
	}

	private static String answer(Map<String, String> map, String data) {
		StringBuilder out = new StringBuilder("{");
		if (map != null) {
			out.append("\"map\":{");
			boolean first = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				out.append(first ? "" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
				first = false;
			}
			out.append('}');
		}
		if (data != null) {
			out.append(map != null ? "," : "").append("\"data\":").append(data);
		}
		return out.append('}').toString();
	}

	private static String json(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.append('"').toString();
	}

	private static Map<String, String> form(InputStream body) throws IOException {
		Map<String, String> params = new HashMap<>();
		String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	private Properties properties(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(data.resolve(file), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		return properties;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
