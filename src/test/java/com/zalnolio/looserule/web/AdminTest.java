package com.zalnolio.looserule.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;
import com.mongodb.BasicDBObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.giiwa.framework.web.Host;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the admin pages, through HTTP as the host serves them
 */
public class AdminTest {

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /**
   * the answer's body, or its status when that is not 200; a form is posted
   */
  static String http(String path, String form, boolean signIn) throws IOException {
    // The port is read as a system property because Host.start copies every setting into system
    // properties, keeping any value already set when the run starts.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("port") + path)
        .openConnection();
    if (signIn) {
      String me = System.getProperty("signin.name") + ":" + System.getProperty("signin.password");
      // Host accepts only Basic credentials equal to name:password from the settings. A signed-in
      // page asked for without them answers 401.
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(me.getBytes()));
    }
    if (form != null) {
      // Enabling output makes HttpURLConnection send a POST. Host adds the fields of its
      // urlencoded body to the query's parameters.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
    }
    if (c.getResponseCode() != 200) {
      // Returning the status as text lets tests compare it with strings such as 401. Reading the
      // input stream would instead throw for statuses of 400 and above.
      return String.valueOf(c.getResponseCode());
    }
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  static String id(Class<?> c, String name) {
    BasicDBObject q = new BasicDBObject("name", name);
    // Rule.load gives the first rule with that name. The question branch takes a page of one, and
    // get(0) throws when nothing matches.
    return c == Rule.class ? Rule.load(q).getId() : Question.load(q, null, 0, 1).getList().get(0).getId();
  }

  @Test
  public void signIn() throws Exception {
    // Both admin URLs need a sign-in, while the ask page answers without one.
    assertEquals("401", http("/admin/question", null, false));
    assertEquals("401", http("/admin/rule/delete?id=r1", null, false));
    assertTrue(http("/admin/rule/learn", null, true).contains("learn"));
    assertTrue(http("/ask", null, false).contains("/ask/get"));
  }

  @Test
  public void questions() throws Exception {
    assertTrue(http("/admin/question/create", null, true).contains("name=\"options\""));
    // Each w and v pair gives the question's text in one language, and the empty pair stands for a
    // blank form row. The create answers with the list page.
    String list = http("/admin/question/create", "name=ad-color&options=red;blue&var=ad.color&w=en&v=Which+color%3F&w=&v=", true);
    assertTrue(list.contains("ad-color"));
    http("/admin/question/create", "name=ad-size&options=S;L&w=en&v=Size%3F", true);
    String q = id(Question.class, "ad-color");

    // filter and paging
    list = http("/admin/question?name=AD-S", null, true);
    // The name filter ignores case, so AD-S finds ad-size and not ad-color.
    assertTrue(list.contains("ad-size") && !list.contains("ad-color"));
    list = http("/admin/question?name=ad-&s=1&n=1", null, true);
    // With s=1 and n=1 the page holds only the second match, ad-size, and its prev link goes back
    // to s=0.
    assertTrue(list.contains("ad-size") && !list.contains("ad-color") && list.contains("s=0&n=1\">prev"));

    // The edit form shows the stored text decoded, with + as a space and %3F as a question mark.
    assertTrue(http("/admin/question/edit?id=" + q, null, true).contains("value=\"Which color?\""));
    http("/admin/question/edit", "id=" + q + "&name=ad-colour&options=red;blue;green&w=en&v=Colour%3F", true);
    assertEquals("green", Question.load(q).getOptions_obj()[2]);
    assertEquals("Colour?", Question.load(q).getQuestion().get("en"));

    // popup answers with JSON. It gives state 200 and the options split at semicolons, or state
    // 201 with an error for an unknown id.
    assertEquals("{\"state\":200,\"options\":[\"red\",\"blue\",\"green\"]}", http("/admin/question/popup?id=" + q, null, true));
    assertEquals("{\"state\":201,\"error\":\"question not found\"}", http("/admin/question/popup?id=nothing", null, true));

    // a question in use is kept, with the name of the rule that uses it
    http("/admin/rule/create", "name=ad-user&type=t&suggestion=s&w=" + q + "&v=red", true);
    // The refusal's error names ad-user, the rule that has a field for q.
    assertTrue(http("/admin/question/delete?id=" + q, null, true).contains("\"error\":\"ad-user\""));
    String free = id(Question.class, "ad-size");
    assertTrue(http("/admin/question/delete?id=" + free, null, true).contains("\"state\":200"));
    assertEquals(null, Question.load(free));
  }

  @Test
  public void rules() throws Exception {
    http("/admin/question/create", "name=ar-day&options=mon;sun", true);
    String q = id(Question.class, "ar-day");
    // The rule form offers each question by its id, labelled with its name.
    assertTrue(http("/admin/rule/create", null, true).contains("value=\"" + q + "\">ar-day"));
    // The blank w and v pair is dropped, which is why number counts only the one real pair.
    http("/admin/rule/create", "name=ar-rest&type=ar-leisure&suggestion=Rest&w=" + q + "&v=sun&w=&v=", true);
    String r = id(Rule.class, "ar-rest");
    assertEquals("sun", Rule.load(r).getString(q));
    assertEquals(1, Rule.load(r).getNumber());

    // AR-LEIS matches the type ar-leisure but not the name ar-rest, so the filter also searches
    // the type, in any case.
    assertTrue(http("/admin/rule?name=AR-LEIS", null, true).contains("ar-rest"));
    // The answer list for q marks the stored answer, sun, as selected.
    assertTrue(http("/admin/rule/edit?id=" + r, null, true).contains("<option selected>sun</option>"));
    // Editing replaces the answer for q and the suggestion on the same rule id.
    http("/admin/rule/edit", "id=" + r + "&name=ar-work&type=x&suggestion=Work&w=" + q + "&v=mon", true);
    assertEquals("mon", Rule.load(r).getString(q));
    assertEquals("Work", Rule.load(r).getSuggestion());

    assertTrue(http("/admin/rule/delete?id=" + r, null, true).contains("\"state\":200"));
    assertEquals(null, Rule.load(r));
  }

}
