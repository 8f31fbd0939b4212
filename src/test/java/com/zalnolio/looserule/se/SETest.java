package com.zalnolio.looserule.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.giiwa.core.bean.Bean;
import org.giiwa.framework.web.Host;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the rule indexer and the search, on the index that the module's start opens
 */
public class SETest {

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /**
   * runs the rule indexer once; it must end
   */
  public static void index() throws Exception {
    // On its own thread with a 20 second limit, an indexer that never ends fails the test with a
    // TimeoutException instead of hanging it.
    Executors.newSingleThreadExecutor().submit(() -> new SE.IndexerTask().onExecute()).get(20, TimeUnit.SECONDS);
  }

  static Question answer(String id, String a) {
    Question q = Question.load(id);
    q.setAnwser(a);
    return q;
  }

  /**
   * qa alternates question ids and answers; only the first two pairs go into questions, so at
   * least two pairs are needed and number is always 2.
   */
  static String rule(String name, String... qa) {
    Bean.V v = Bean.V.create("name", name);
    for (int i = 0; i < qa.length; i += 2) {
      v.set(qa[i], qa[i + 1]);
    }
    return Rule.create(v.set("questions", Arrays.asList(qa[0], qa[2])).set("number", 2));
  }

  @Test
  public void indexAndSearch() throws Exception {
    String q1 = Question.create(Bean.V.create("name", "se-sky").set("options", "se-sun;se-rain;se-fog"));
    String q2 = Question.create(Bean.V.create("name", "se-mood").set("options", "se-happy;se-sad"));
    String r1 = rule("se-picnic", q1, "se-sun", q2, "se-happy");
    String r2 = rule("se-umbrella", q1, "se-rain", q2, "se-sad");
    index();
    // Each rule the indexer has taken is marked with SE.FLAG in its indexer field.
    assertEquals(SE.FLAG, Rule.load(r1).getLong("indexer"));

    SE.Hit h = SE.search(Arrays.asList(answer(q1, "se-rain")), 100);
    assertEquals(r2, h.getTops().get(0).getId());
    // the next question is one not answered yet
    assertNotEquals(q1, h.getQuestions().get(0).getId());
    // questions that split the rules alike are all kept
    List<String> open = new ArrayList<String>();
    // With no answers yet, both questions split the two rules alike, so both must be offered.
    for (Question q : SE.search(new ArrayList<Question>(), 100).getQuestions()) {
      open.add(q.getId());
    }
    assertTrue(open.containsAll(Arrays.asList(q1, q2)));

    // a changed rule is indexed again
    Rule.update(r1, Bean.V.create(q1, "se-fog"));
    index();
    assertEquals(r1, SE.search(Arrays.asList(answer(q1, "se-fog")), 100).getTops().get(0).getId());

    // a deleted rule leaves the index
    Rule.delete(r1);
    List<Rule> tops = SE.search(Arrays.asList(answer(q1, "se-fog")), 100).getTops();
    // Searching right after the delete, with no new indexing, must give no null for the rule that
    // is gone.
    assertFalse(tops.contains(null));
  }

}
