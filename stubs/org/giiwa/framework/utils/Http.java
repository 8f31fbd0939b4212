/*
 * Stand-in for the host framework's Http: a GET whose answer's text is the body.
 */
package org.giiwa.framework.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Http {

  static Log log = LogFactory.getLog(Http.class);

  public static class Response {
    public int    status;
    public String body;
  }

  public static Response get(String url) {
    Response r = new Response();
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(5000);
      c.setReadTimeout(10000);
      r.status = c.getResponseCode();
      try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
        r.body = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      log.error(url, e);
    }
    return r;
  }

}
