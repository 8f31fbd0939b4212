/*
 * Stand-in for the host framework's Model: one request to a module's handler, with only the
 * members that the module calls. Host fills it and calls the handler.
 */
package org.giiwa.framework.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.X;
import org.giiwa.framework.bean.Session;
import org.giiwa.framework.bean.User;

public class Model {

  public static class Method {
    boolean post;

    public boolean isPost() {
      return post;
    }
  }

  public static class Query {
    String path;

    public Query path(String path) {
      this.path = path;
      return this;
    }
  }

  public Method                method  = new Method();
  /** the sub path below the Model's URL, null at the Model's own URL */
  public String                path;
  public Query                 query   = new Query();
  public Language              lang;
  public User                  login;
  protected Log                log     = LogFactory.getLog(getClass());

  HttpExchange                 ex;
  Map<String, List<String>>    params;
  User                         user;
  String                       sid;
  boolean                      sent;
  Map<String, Object>          context = new HashMap<String, Object>();

  public String getString(String name) {
    List<String> l = params.get(name);
    return l == null ? null : l.get(0);
  }

  public String[] getStrings(String name) {
    List<String> l = params.get(name);
    return l == null ? new String[0] : l.toArray(new String[l.size()]);
  }

  public int getInt(String name) {
    return Bean.toInt(getString(name));
  }

  /**
   * the request's value, else the setting, else the default
   */
  public int getInt(String name, int defaultValue, String setting) {
    String s = getString(name);
    return X.isEmpty(s) ? Host.conf.getInt(setting, defaultValue) : Bean.toInt(s);
  }

  public JSONObject getJSON() {
    JSONObject jo = new JSONObject();
    for (String name : params.keySet()) {
      jo.put(name, getString(name));
    }
    return jo;
  }

  public void set(String name, Object value) {
    context.put(name, value);
  }

  public void set(Map<?, ?> m) {
    for (Object name : m.keySet()) {
      context.put(name.toString(), m.get(name));
    }
  }

  public void set(Beans<?> bs, int s, int n) {
    set("list", bs == null ? null : bs.getList());
    set("s", s);
    set("n", n);
  }

  public User getUser() {
    return user;
  }

  /**
   * the visitor's session id, from its cookie, or a new one
   */
  public String sid() {
    if (sid == null) {
      for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
        for (String s : c.split(";\\s*")) {
          if (s.startsWith("sid=")) {
            sid = s.substring(4);
          }
        }
      }
      if (sid == null) {
        sid = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
      }
    }
    return sid;
  }

  public Session getSession() {
    return Session.load(sid());
  }

  public String getRemoteHost() {
    return ex.getRemoteAddress().getAddress().getHostAddress();
  }

  public void show(String view) {
    StringWriter w = new StringWriter();
    Host.velocity.getTemplate(view).merge(new VelocityContext(context), w);
    send("text/html", w.toString());
  }

  public void response(JSONObject jo) {
    send("application/json", jo.toString());
  }

  void send(String type, String body) {
    try {
      byte[] bb = body.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
      ex.sendResponseHeaders(200, bb.length);
      ex.getResponseBody().write(bb);
      sent = true;
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

}
