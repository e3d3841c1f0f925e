// Stand-in for the crash report collector, the maker's server that can't be had here.
// A plain program on the JDK's HTTP server: it takes the gzip JSON POST that CrashReportDispatcher
// sends, keeps each readable report (prints it and appends it to a file) and answers what the
// dispatcher reads: an object without "error" when the report was kept, else {"error":{...}}.
//
//   java stubs/collector/CrashCollector.java [port] [file]   (defaults: 8686, crash-reports.jsonl)
//
// The manifest's FFCrashSenderHost points at http://127.0.0.1:8686/crash.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CrashCollector {
	private static final String[] FIELDS = {"thread", "exception", "stacktrace"};

	private static String file;
	private static int kept;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
		file = args.length > 1 ? args[1] : "crash-reports.jsonl";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/crash", CrashCollector::take);
		server.start();
		System.out.println("collecting crash reports at http://127.0.0.1:" + port + "/crash into " + file);
	}

	private static synchronized void take(HttpExchange exchange) throws IOException {
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer = error(405, "only POST is taken");
		} else {
			String body;
			try {
				body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				body = null;
			}
			answer = body == null ? error(400, "body is not gzip") : keep(body);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String keep(String body) throws IOException {
		Object parsed;
		try {
			Json json = new Json(body);
			parsed = json.value();
			json.end();
		} catch (IllegalArgumentException e) {
			return error(400, "body is not JSON: " + e.getMessage());
		}
		if (!(parsed instanceof Map)) {
			return error(422, "report is not a JSON object");
		}
		Map<?, ?> report = (Map<?, ?>) parsed;
		for (String field : FIELDS) {
			if (!(report.get(field) instanceof String)) {
				return error(422, "report has no " + field);
			}
		}
		try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
			writer.write(body.trim() + "\n");
		}
		kept++;
		System.out.println("report " + kept + ", thread " + report.get("thread") + ": " + report.get("exception"));
		System.out.println(report.get("stacktrace"));
		return "{\"kept\":" + kept + "}";
	}

	private static String error(int code, String message) {
		System.out.println("refused: " + message);
		return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}";
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** A small JSON reader: objects become maps, arrays lists, strings, numbers, booleans and null. */
	private static class Json {
		private final String text;
		private int pos;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			skip();
			char c = peek();
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				skip();
				if (peek() == '}') {
					pos++;
					return map;
				}
				do {
					skip();
					if (peek() != '"') {
						throw fail("a key");
					}
					String key = string();
					skip();
					expect(':');
					map.put(key, value());
					skip();
				} while (next() == ',');
				pos--;
				expect('}');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				skip();
				if (peek() == ']') {
					pos++;
					return list;
				}
				do {
					list.add(value());
					skip();
				} while (next() == ',');
				pos--;
				expect(']');
				return list;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			try {
				return Double.valueOf(text.substring(start, pos));
			} catch (NumberFormatException e) {
				throw fail("a value");
			}
		}

		void end() {
			skip();
			if (pos != text.length()) {
				throw fail("the end");
			}
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			char c;
			while ((c = next()) != '"') {
				if (c == '\\') {
					c = next();
					switch (c) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u':
							if (pos + 4 > text.length()) {
								throw fail("four hex digits");
							}
							sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
							pos += 4;
							break;
						default: sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private char peek() {
			if (pos >= text.length()) {
				throw fail("more");
			}
			return text.charAt(pos);
		}

		private char next() {
			char c = peek();
			pos++;
			return c;
		}

		private void expect(char c) {
			if (next() != c) {
				throw fail("'" + c + "'");
			}
		}

		private IllegalArgumentException fail(String wanted) {
			return new IllegalArgumentException("expected " + wanted + " at " + pos);
		}
	}
}
