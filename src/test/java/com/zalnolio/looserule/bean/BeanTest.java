/*
 * Exercises the question, rule and visitor-model beans against the database that Host.start opens.
 * Each test makes its own records with a name prefix of its own, because that database lives for
 * the whole run and other test classes share it. questionsAndRules covers loading, the indexer
 * mark and deletion; ruleLevels covers how rules nest by their answers; qaModels covers how a
 * visitor's model is found, copied and reset by session id.
 */
package com.zalnolio.looserule.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.giiwa.core.bean.Bean;
import org.giiwa.framework.web.Host;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the beans that the admin pages and the ask page keep, on the host's database
 */
public class BeanTest {

  @BeforeClass
  public static void start() throws Exception {
    // Host.start returns at once after its first call, so every test class can call it and they
    // share one database and one server.
    Host.start();
  }

  /**
   * Takes pairs of question id and answer. Each answer is stored in a field named by its question
   * id, with the ids in questions and their count in number. For example, rule("r", q1, "a", q2,
   * "b") stores q1=a and q2=b, questions [q1, q2] and number 2. Bean.V.set keeps the first value
   * given for a name, so a pair can never replace name.
   */
  static String rule(String name, Object... qa) {
    Bean.V v = Bean.V.create("name", name);
    String[] ids = new String[qa.length / 2];
    for (int i = 0; i < qa.length; i += 2) {
      ids[i / 2] = qa[i].toString();
      v.set(ids[i / 2], qa[i + 1]);
    }
    return Rule.create(v.set("questions", Arrays.asList(ids)).set("number", ids.length));
  }

  @Test
  public void questionsAndRules() {
    String q1 = Question.create(Bean.V.create("name", "bt-weather").set("options", "sunny;rainy"));
    String q2 = Question.create(Bean.V.create("name", "bt-mood").set("options", "happy;sad").set("var", "bt.mood"));
    // The pattern matches names that start with bt- in any case. Sorting by name ascending puts
    // bt-mood ahead of bt-weather, hence q2 comes before q1.
    List<Question> list = Question.load(new BasicDBObject("name", Pattern.compile("^BT-", Pattern.CASE_INSENSITIVE)),
        new BasicDBObject("name", 1), 0, 10).getList();
    assertEquals(Arrays.asList(q2, q1), Arrays.asList(list.get(0).getId(), list.get(1).getId()));
    assertTrue(Vars.get().contains("bt.mood") && Vars.get().contains("address.lo"));

    // a rule's update and an update of a question it holds both mark it for indexing
    String r = rule("bt-rule", q1, "rainy");
    // Sets indexer straight in the collection, bypassing Rule.update, so the next assertion can
    // show that Rule.update puts it back to 0.
    Bean.updateCollection(r, Bean.V.create("indexer", 5L), Rule.class);
    Rule.update(r, Bean.V.create("name", "bt-rule2"));
    assertEquals(0L, Rule.load(r).getLong("indexer"));
    Bean.updateCollection(r, Bean.V.create("indexer", 5L), Rule.class);
    // Updating q1 must also reset the indexer of the rule that holds q1, which was set to 5 again
    // just before.
    Question.update(q1, Bean.V.create("name", "bt-weather2"));
    assertEquals("bt-weather2", Question.load(q1).getName());
    assertEquals(0L, Rule.load(r).getLong("indexer"));

    // a question is in use while a rule has a field named by its id
    assertEquals("bt-rule2", Rule.load(new BasicDBObject(q1, new BasicDBObject("$exists", true))).getName());
    // q2 is held by no rule, so no rule has a field named by its id.
    assertNull(Rule.load(new BasicDBObject(q2, new BasicDBObject("$exists", true))));
    // delete returns the number of records removed, here 1.
    assertEquals(1, Rule.delete(r));
    assertNull(Rule.load(r));
    assertEquals(1, Question.delete(q2));
    assertNull(Question.load(q2));
  }

  @Test
  public void ruleLevels() {
    String q1 = Question.create(Bean.V.create("name", "lv-1").set("options", "a;x"));
    String q2 = Question.create(Bean.V.create("name", "lv-2").set("options", "b"));
    String q3 = Question.create(Bean.V.create("name", "lv-3").set("options", "c").set("rule", "none"));
    String r1 = rule("lv-r1", q1, "a");
    String r2 = rule("lv-r2", q1, "a", q2, "b");
    String r3 = rule("lv-r3", q1, "a", q2, "b", q3, "c");
    rule("lv-r4", q1, "x", q2, "b");
    rule("lv-r5", q1, "a", q2, "b", q3, "c", "lv-none", "d");

    // the next level: the same answers, one or two questions more
    List<Rule> next = Rule.load(r1).getRule_obj();
    // Of the rules holding q1=a, r2 adds one question and r3 adds two. r4 answers q1 with x, and
    // r5 holds four questions, three more than r1, so neither appears.
    assertEquals(Arrays.asList(r2, r3), Arrays.asList(next.get(0).getId(), next.get(1).getId()));
    assertEquals(2, next.size());

    // minus gives the questions r3 holds that r2 does not, each loaded with the answer r3 stores
    // for it: here only q3, with c.
    List<Question> more = Rule.load(r3).minus(Rule.load(r2));
    assertEquals(1, more.size());
    assertEquals(q3, more.get(0).getId());
    assertEquals("c", more.get(0).getAnwser());

    // q3's rule field holds none, which is not the id of any rule, so getDepends gives null.
    assertNull(Question.load(q3).getDepends());
    Question.update(q3, Bean.V.create("rule", r1));
    assertEquals(r1, Question.load(q3).getDepends().getId());
  }

  @Test
  public void qaModels() throws Exception {
    // The first load for a new session id makes a model for it; loading bt-sid again below must
    // return this same model.
    QAModel m = QAModel.load(-1, "bt-sid");
    assertEquals("bt-sid", m.getSid());
    m.update(Bean.V.create("address.ip", "127.0.0.1").set("suggestion", "bt"));
    QAModel m1 = QAModel.load(-1, "bt-sid");
    assertEquals(m.getId(), m1.getId());
    // get reads the dotted name address.ip through the nested address map.
    assertEquals("127.0.0.1", m1.get("address.ip"));

    // Pauses so the copy is made at a later millisecond than m1.
    Thread.sleep(5);
    QAModel c = QAModel.copy(m1);
    assertNotEquals(m.getId(), c.getId());
    assertEquals("127.0.0.1", c.get("address.ip"));
    // The copy carries the address over but not the suggestion.
    assertNull(c.getSuggestion());

    // the newest model of the user or the session wins
    Thread.sleep(5);
    QAModel n = m.reset();
    assertNull(n.get("address.ip"));
    // Another user id, 7, with the same session id still finds n, which was made after both m and
    // c.
    assertEquals(n.getId(), QAModel.load(7, "bt-sid").getId());
  }

}
