// A stand-in for Pusher's HTTP API, which can't be had here: it takes the
// events that PushSender triggers and prints them, so a RET run can be seen
// arriving. Run: java stubs/pusher/PusherStub.java PORT APP_SECRET
// and point the pusher-host init-param at localhost:PORT.
// It accepts POST /apps/<id>/events, checks body_md5 and auth_signature
// against APP_SECRET (401 when they don't match), prints each event's
// channels, name and data, and answers {}.

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PusherStub {
  static String secret;

  public static void main(String[] args) throws Exception {
    secret = args[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/apps/", PusherStub::handle);
    server.start();
    System.out.println("Pusher stand-in listening on 127.0.0.1:" + args[0]);
  }

  static void handle(HttpExchange exchange) throws java.io.IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/apps/[^/]+/events")) {
      answer(exchange, 404, "{\"error\":\"not found\"}");
      return;
    }
    // The signed string: method, path and the query sorted by key, without the signature.
    Map<String, String> query = new TreeMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
    }
    String signature = query.remove("auth_signature");
    StringBuilder params = new StringBuilder();
    for (Map.Entry<String, String> e : query.entrySet()) {
      params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
    }
    String signed = "POST\n" + path + "\n" + params;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String expected = hex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
      String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
      if (!md5.equals(query.get("body_md5")) || !expected.equals(signature)) {
        answer(exchange, 401, "{\"error\":\"invalid signature\"}");
        return;
      }
    } catch (Exception e) {
      answer(exchange, 500, "{\"error\":\"" + e + "\"}");
      return;
    }
    String json = new String(body, StandardCharsets.UTF_8);
    System.out.println("event " + field(json, "\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        + " on channels [" + field(json, "\"channels\"\\s*:\\s*\\[([^\\]]*)\\]") + "]: "
        + field(json, "\"data\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""));
    answer(exchange, 200, "{}");
  }

  static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /** The first group of the pattern in the JSON, with its string escapes undone. */
  static String field(String json, String pattern) {
    Matcher m = Pattern.compile(pattern).matcher(json);
    if (!m.find()) {
      return null;
    }
    String s = m.group(1);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        out.append(c);
        continue;
      }
      char next = s.charAt(++i);
      switch (next) {
        case 'n': out.append('\n'); break;
        case 't': out.append('\t'); break;
        case 'r': out.append('\r'); break;
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'u': out.append((char)Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
        default: out.append(next);
      }
    }
    return out.toString();
  }

  static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
