/*
 * Plays one visitor through the ask page over HTTP. It creates two questions and two rules, runs
 * the indexer, then follows the model that /ask/get returns as answers arrive, as the weather is
 * kept, as the model is reset and as a rule is deleted. A cookie manager keeps the session between
 * requests, so every call after the first belongs to the same visitor. A last raw request from a
 * second loopback address checks a visitor whose address gives no location.
 */
package com.zalnolio.looserule.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalnolio.looserule.bean.QAModel;
import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;
import com.zalnolio.looserule.se.SETest;
import com.mongodb.BasicDBObject;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import net.sf.json.JSONObject;

import org.giiwa.core.bean.Bean;
import org.giiwa.framework.web.Host;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the visitor's page, through HTTP as the host serves it
 */
public class AskTest {

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  static JSONObject get(String path) throws Exception {
    return JSONObject.fromObject(AdminTest.http(path, null, false));
  }

  @Test
  public void ask() throws Exception {
    // Installs a cookie store for HttpURLConnection, so the session cookie from the first request
    // is sent with the later ones.
    CookieHandler.setDefault(new CookieManager());
    String q1 = Question.create(Bean.V.create("name", "ask-sky").set("options", "ask-sun;ask-rain")
        .set("question", Map.of("en", "Sky?")));
    String q2 = Question.create(Bean.V.create("name", "ask-air").set("options", "ask-hot;ask-cold"));
    for (String[] r : new String[][] { { "ask-umbrella", "ask-rain", "ask-cold" }, { "ask-hat", "ask-sun", "ask-hot" } }) {
      Rule.create(Bean.V.create("name", r[0]).set(q1, r[1]).set(q2, r[2]).set("questions", Arrays.asList(q1, q2))
          .set("number", 2));
    }
    // Indexes the rules before the first request, so the search behind /ask/get can find them.
    SETest.index();

    JSONObject jo = get("/ask/get");
    JSONObject m = jo.getJSONObject("model");
    // The first request fills in the model's address and weather from the caller's address,
    // 127.0.0.1.
    assertEquals("四川省", m.getJSONObject("address").getString("lo"));
    assertEquals("成都市", m.getJSONObject("address").getString("lc"));
    assertEquals("多云", m.getJSONObject("weather").getString("weather"));
    assertEquals(12, m.getJSONObject("weather").getInt("temp2"));

    get("/ask/get?q=" + q1 + "&s=ask-rain");
    // With q1 answered rain and q2 answered cold, only ask-umbrella matches both answers.
    jo = get("/ask/get?q=" + q2 + "&s=ask-cold");
    assertEquals("ask-umbrella", jo.getString("suggestion"));

    // the weather is asked once an hour
    QAModel.update(m.getLong("_id"), Bean.V.create("weather.weather", "ask-stale"));
    // The edited value survives, which shows the weather was not fetched again within the hour.
    assertEquals("ask-stale", get("/ask/get").getJSONObject("model").getJSONObject("weather").getString("weather"));

    long id = get("/ask/reset").getJSONObject("model").getLong("_id");
    assertNotEquals(m.getLong("_id"), id);
    // After a reset the session's newest model is the new one, so /ask/get returns it.
    assertEquals(id, get("/ask/get").getJSONObject("model").getLong("_id"));

    // a deleted rule is no longer suggested
    Rule.delete(Rule.load(new BasicDBObject("name", "ask-umbrella")).getId());
    jo = get("/ask/get");
    assertEquals(200, jo.getInt("state"));
    // optString gives an empty string when the answer has no suggestion.
    assertNotEquals("ask-umbrella", jo.optString("suggestion"));

    // a visitor whose address is unknown, 127.0.0.2 here, still gets questions
    try (Socket s = new Socket("127.0.0.1", Integer.getInteger("port"), InetAddress.getByName("127.0.0.2"), 0)) {
      s.getOutputStream().write("GET /ask/get HTTP/1.0\r\n\r\n".getBytes());
      String r = new String(s.getInputStream().readAllBytes());
      assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("\"qid\""));
    }
  }

}
