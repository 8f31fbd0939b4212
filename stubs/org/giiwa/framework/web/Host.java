/*
 * Stand-in for the host framework: the start. It does the host's part and no more: the database
 * (mongo-java-server in memory, on loopback), the settings (stubs/host.properties, each also a
 * system property), the module's LifeListener, and the module's URLs and views on loopback, with a
 * plain sign-in of one user from the settings (HTTP Basic). It starts the replacement of the
 * outside services too.
 */
package org.giiwa.framework.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.giiwa.core.bean.Bean;
import org.giiwa.framework.bean.User;

public class Host {

  static Log            log = LogFactory.getLog(Host.class);

  static Configuration  conf;
  static VelocityEngine velocity;
  static Language       lang;

  public static void main(String[] args) throws Exception {
    start();
    log.info("serving on http://127.0.0.1:" + conf.getInt("port"));
  }

  /**
   * starts once; later calls return at once
   */
  public static synchronized void start() throws Exception {
    if (conf != null) {
      return;
    }
    Configuration c = new PropertiesConfiguration("stubs/host.properties");
    for (Iterator<String> it = c.getKeys(); it.hasNext();) {
      String name = it.next();
      System.setProperty(name, System.getProperty(name, c.getString(name)));
    }

    InetSocketAddress db = new MongoServer(new MemoryBackend()).bind();
    Bean.connect("mongodb://127.0.0.1:" + db.getPort(), c.getString("db.name"));

    replacement.Services.start(c.getInt("services.port"));

    Module m = new Module(new File(c.getString("module.home")));
    lang = new Language(m.getFile("/lang.properties"));
    velocity = new VelocityEngine();
    velocity.setProperty("resource.loader.file.path", m.getFile("/view").getPath());
    velocity.setProperty("resource.default_encoding", "UTF-8");
    velocity.init();

    ((LifeListener) Class.forName(c.getString("module.listener")).getDeclaredConstructor().newInstance()).onStart(c, m);

    conf = c;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", c.getInt("port")), 0);
    server.createContext("/", Host::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
  }

  /**
   * URL /a/b goes to the Model class a.b of the module's package, /a/b/c to its method whose @Path
   * has the path c
   */
  static void handle(HttpExchange ex) throws IOException {
    try {
      String[] ss = ex.getRequestURI().getPath().substring(1).split("/");
      String name = conf.getString("module.package");
      for (int i = 0; i < ss.length; i++) {
        name += "." + ss[i];
        Class<?> c = find(name);
        if (c != null && Model.class.isAssignableFrom(c) && i >= ss.length - 2) {
          String sub = i == ss.length - 1 ? null : ss[i + 1];
          for (Method h : c.getMethods()) {
            Path p = h.getAnnotation(Path.class);
            if (p != null && p.path().equals(sub == null ? "" : sub)) {
              call((Model) c.getDeclaredConstructor().newInstance(), h, p, sub, ex);
              return;
            }
          }
        }
      }
      ex.sendResponseHeaders(404, -1);
    } catch (Exception e) {
      log.error(ex.getRequestURI(), e);
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  private static Class<?> find(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  private static void call(Model m, Method h, Path p, String sub, HttpExchange ex) throws Exception {
    m.ex = ex;
    m.user = user(ex);
    if (p.login() && (m.user == null || !m.user.hasAccess(p.access()))) {
      ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"looserule\"");
      ex.sendResponseHeaders(401, -1);
      return;
    }
    m.login = m.user;
    m.lang = lang;
    m.path = sub;
    m.method.post = "POST".equals(ex.getRequestMethod());
    m.params = params(ex.getRequestURI().getRawQuery());
    if (m.method.post) {
      params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach(
          (k, v) -> m.params.computeIfAbsent(k, x -> new ArrayList<String>()).addAll(v));
    }
    h.invoke(m);
    if (!m.sent) {
      ex.sendResponseHeaders(200, -1);
    }
  }

  /**
   * the one user of the settings, when the request signs in with its name and password
   */
  private static User user(HttpExchange ex) {
    String a = ex.getRequestHeaders().getFirst("Authorization");
    String me = conf.getString("signin.name") + ":" + conf.getString("signin.password");
    if (a != null && a.startsWith("Basic ")
        && me.equals(new String(Base64.getDecoder().decode(a.substring(6)), StandardCharsets.UTF_8))) {
      return new User(conf.getLong("signin.id"), conf.getStringArray("signin.access"));
    }
    return null;
  }

  private static Map<String, List<String>> params(String s) {
    Map<String, List<String>> m = new HashMap<String, List<String>>();
    if (s != null && s.length() > 0) {
      for (String kv : s.split("&")) {
        String[] ss = kv.split("=", 2);
        m.computeIfAbsent(URLDecoder.decode(ss[0], StandardCharsets.UTF_8), x -> new ArrayList<String>())
            .add(ss.length > 1 ? URLDecoder.decode(ss[1], StandardCharsets.UTF_8) : "");
      }
    }
    return m;
  }

}
