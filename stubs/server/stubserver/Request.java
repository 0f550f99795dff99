/*
 * Part of the stand-in for the FireDrill photo server and PubNub (see PhotoServer): one parsed
 * HTTP request (path segments, query, form or multipart body, credentials) and the answer to it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

final class Request {
  /** One part of a multipart/form-data body. */
  static final class Part {
    String filename;
    String contentType;
    byte[] data;

    String text() {
      return new String(data, StandardCharsets.UTF_8);
    }
  }

  final HttpExchange exchange;
  final String method;
  /** The decoded path segments, with repeated and trailing slashes collapsed away. */
  final List<String> path = new ArrayList<String>();
  final Map<String, String> query;
  final Map<String, String> form = new HashMap<String, String>();
  final Map<String, Part> parts = new HashMap<String, Part>();

  Request(HttpExchange exchange) throws IOException {
    this.exchange = exchange;
    method = exchange.getRequestMethod();
    // A request line of "//api/..." parses as an authority "api" followed by a path: put it back.
    java.net.URI uri = exchange.getRequestURI();
    String rawPath = (uri.getScheme() == null && uri.getRawAuthority() != null
        ? "/" + uri.getRawAuthority() : "")
        + uri.getRawPath();
    for (String segment : rawPath.split("/")) {
      if (!segment.isEmpty()) {
        path.add(decode(segment, StandardCharsets.UTF_8));
      }
    }
    query = parseQuery(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);

    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = header("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type);
      Charset charset = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
      form.putAll(parseQuery(new String(body, StandardCharsets.ISO_8859_1), charset));
    } else if (type != null && type.startsWith("multipart/form-data")) {
      Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
      if (m.find()) {
        parseMultipart(body, m.group(1));
      }
    }
  }

  String header(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  /** A form field, or the query parameter of that name. */
  String param(String name) {
    return form.containsKey(name) ? form.get(name) : query.get(name);
  }

  int intParam(String name, int fallback) {
    try {
      return Integer.parseInt(param(name));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** The token of an "Authorization: Bearer <token>" header, or null. */
  String bearer() {
    String auth = header("Authorization");
    if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
      return auth.substring(7).trim();
    }
    return null;
  }

  /** The id and secret of an "Authorization: Basic ..." header, or null. */
  String[] basic() {
    String auth = header("Authorization");
    if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    try {
      String pair = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()),
          StandardCharsets.UTF_8);
      int colon = pair.indexOf(':');
      return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  String cookie(String name) {
    List<String> headers = exchange.getRequestHeaders().get("Cookie");
    if (headers != null) {
      for (String header : headers) {
        for (String pair : header.split(";")) {
          String[] kv = pair.trim().split("=", 2);
          if (kv.length == 2 && kv[0].equals(name)) {
            return kv[1];
          }
        }
      }
    }
    return null;
  }

  boolean acceptsGzip() {
    String accept = header("Accept-Encoding");
    return accept != null && accept.toLowerCase().contains("gzip");
  }

  /** Sends an answer; a body of null sends none. JSON and text bodies are gzipped when asked. */
  void send(int status, String contentType, byte[] body) throws IOException {
    if (body != null && contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      if (acceptsGzip() && !contentType.startsWith("image/")) {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
          out.write(body);
        }
        body = zipped.toByteArray();
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
      }
    }
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  static Map<String, String> parseQuery(String raw, Charset charset) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        result.put(decode(kv[0], charset), kv.length > 1 ? decode(kv[1], charset) : "");
      }
    }
    return result;
  }

  static String decode(String s, Charset charset) {
    try {
      return URLDecoder.decode(s, charset);
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  private void parseMultipart(byte[] body, String boundary) {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0) {
      int start = pos + delimiter.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
        break;
      }
      start += 2;
      int next = indexOf(body, delimiter, start);
      int headersEnd = indexOf(body, headerEnd, start);
      if (next < 0 || headersEnd < 0 || headersEnd > next) {
        break;
      }
      String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
      Part part = new Part();
      part.data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
      String name = null;
      for (String line : headers.split("\r\n")) {
        String lower = line.toLowerCase();
        if (lower.startsWith("content-disposition:")) {
          name = attribute(line, "name");
          part.filename = attribute(line, "filename");
        } else if (lower.startsWith("content-type:")) {
          part.contentType = line.substring(13).trim();
        }
      }
      if (name != null) {
        parts.put(name, part);
      }
      pos = next;
    }
  }

  private static String attribute(String header, String name) {
    Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(header);
    return m.find() ? m.group(1) : null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
