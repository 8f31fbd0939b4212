/*
 * Replacement of the two outside services that the module asks, IP location and weather, on
 * loopback. It answers from ip.txt and weather.txt beside this file, in the shapes the real
 * services answer, with non-ASCII text written as JSON unicode escapes.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import net.sf.json.JSONObject;

public class Services {

  public static void start(int port) throws IOException {
    Properties ips = load("ip.txt");
    Properties codes = load("weather.txt");
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

    // /ip?ip=1.2.3.4
    s.createContext("/ip", ex -> {
      long ip = number(ex.getRequestURI().getQuery().replaceFirst("^ip=", ""));
      for (String range : ips.stringPropertyNames()) {
        String[] ss = range.split("-");
        if (ip >= number(ss[0]) && ip <= number(ss[1])) {
          String[] a = ips.getProperty(range).split(",");
          JSONObject d = new JSONObject().element("region", a[0]).element("city", a[1]);
          answer(ex, 200, new JSONObject().element("code", 0).element("data", d));
          return;
        }
      }
      answer(ex, 200, new JSONObject().element("code", 1).element("data", "invalid ip"));
    });

    // /weather/101270101.html
    s.createContext("/weather/", ex -> {
      String code = ex.getRequestURI().getPath().replaceAll(".*/|\\.html$", "");
      String w = codes.getProperty(code);
      if (w == null) {
        answer(ex, 404, "not found");
        return;
      }
      String[] a = w.split(",");
      answer(ex, 200, new JSONObject().element("weatherinfo", new JSONObject().element("city", a[0])
          .element("cityid", code).element("weather", a[1]).element("temp1", a[2]).element("temp2", a[3])));
    });
    s.start();
  }

  private static Properties load(String name) throws IOException {
    Properties p = new Properties();
    try (Reader r = Files.newBufferedReader(Paths.get("stubs/replacement", name), StandardCharsets.UTF_8)) {
      p.load(r);
    }
    return p;
  }

  /**
   * an IPv4 address as a number, or -1
   */
  private static long number(String ip) {
    String[] ss = ip.split("\\.");
    if (ss.length != 4) {
      return -1;
    }
    long n = 0;
    for (String s : ss) {
      n = n * 256 + Integer.parseInt(s);
    }
    return n;
  }

  private static void answer(HttpExchange ex, int status, Object body) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (char c : body.toString().toCharArray()) {
      sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
    }
    byte[] bb = sb.toString().getBytes(StandardCharsets.US_ASCII);
    ex.sendResponseHeaders(status, bb.length);
    ex.getResponseBody().write(bb);
    ex.close();
  }

}
