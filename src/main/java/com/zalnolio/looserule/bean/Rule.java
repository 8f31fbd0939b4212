/*
 * Rule records live in lr_rule; a rule lists question ids in questions and stores each answer in a
 * field named by that id. getQamap, getQa_obj and getRule_obj derive maps, loaded questions and
 * follow-on rules from those fields, and the last two cache their result in the bean. Writes
 * through update set indexer to 0, and delete also drops the rule from the SE index.
 */
package com.zalnolio.looserule.bean;

import com.zalnolio.looserule.se.SE;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.DBMapping;
import org.giiwa.core.bean.UID;

@DBMapping(collection = "lr_rule")
public class Rule extends Bean {

  private static final long serialVersionUID = 1L;

  public String getId() {
    return getString("_id");
  }

  public int getNumber() {
    return getInt("number");
  }

  public String getName() {
    return getString("name");
  }

  public String getType() {
    return getString("type");
  }

  @SuppressWarnings("unchecked")
  public List<String> getQuestions() {
    return (List<String>) get("questions");
  }
  
  /**
   * get the next level of rules, with the same answers and a number up to 2 higher
   * @return the rules, or null
   */
  @SuppressWarnings("unchecked")
  public List<Rule> getRule_obj(){
    List<Rule> list = (List<Rule>) get("rule_obj");
    if (list == null) {

      // The follow-on query requires every answer of this rule, so a rule with no questions gets
      // null and nothing is cached.
      Map<String, String> qs = getQamap();
      if (qs != null && qs.size() > 0) {
        BasicDBObject q = new BasicDBObject();
        q.putAll(qs);

        BasicDBList qlist = new BasicDBList();
        // Both number bounds sit in an $and list because two "number" keys in one object would
        // overwrite each other; for number 5 this matches 6, 7 and 8, sorted ascending, at most 10
        // rules.
        qlist.add(new BasicDBObject("number", new BasicDBObject("$lt", getNumber() + 3)));
        qlist.add(new BasicDBObject("number", new BasicDBObject("$gt", getNumber())));
        q.append("$and", qlist);

        q.append("_id", new BasicDBObject("$ne", getId()));

        Beans<Rule> bs = Rule.load(q, new BasicDBObject("number", 1), 0, 10);
        list = bs == null ? null : bs.getList();

        set("rule_obj", list);
      }
    }
    return list;
  }

  /**
   * Returns this rule's questions, with this rule's answers, whose ids are absent from r; either
   * list missing gives an empty result.
   */
  public List<Question> minus(Rule r) {
    List<Question> list = new ArrayList<Question>();
    List<Question> l1 = getQa_obj();
    List<String> l2 = r.getQuestions();
    if (l1 != null && l2 != null) {
      for (Question q : l1) {
        if (!l2.contains(q.getId())) {
          list.add(q);
        }
      }
    }

    return list;
  }

  @SuppressWarnings("unchecked")
  public List<Question> getQa_obj() {
    // The cache is stored only when questions exists; ids whose question no longer loads are
    // skipped.
    List<Question> list = (List<Question>) get("qa_obj");
    if (list == null) {
      list = new ArrayList<Question>();
      if (getQuestions() != null) {
        for (String s : getQuestions()) {
          Question e = Question.load(s);
          if (e != null) {
            e.setAnwser(this.get(s));
            list.add(e);
          }
        }
        set("qa_obj", list);
      }

    }
    return list;
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Map<String, String> getQamap(){
    // Built fresh on every call and never null; values are the raw stored fields, so non-string or
    // missing answers pass through.
    Map m = new HashMap<String, String>();
    if (getQuestions() != null) {
      for (String s : getQuestions()) {
        m.put(s, this.get(s));
      }
    }
    return m;
  }

  public String getSuggestion() {
    return getString("suggestion");
  }

  public static String create(Bean.V v) {

    String id = "r" + UID.next("rule.id");
    while (Bean.exists(new BasicDBObject("_id", id), Rule.class)) {
      id = "r" + UID.next("rule.id");
    }

    // New rules carry no indexer field, which the indexer query matches, so they get indexed on
    // its next run.
    Bean.insertCollection(v.set("_id", id), Rule.class);

    return id;
  }

  public static Beans<Rule> load(BasicDBObject q, BasicDBObject order, int s, int n) {
    return Bean.load(q, order, s, n, Rule.class);
  }

  public static int update(String id, Bean.V v) {
    // Whatever v holds, indexer is stored as 0, which differs from SE's run flag, so the indexer
    // query selects the rule again.
    return Bean.updateCollection(id, v.set("indexer", 0L), Rule.class);
  }

  /**
   * delete, from the search index too
   * 
   * @param id
   * @return the number of deleted records
   */
  public static int delete(String id) {
    // The index entry is removed before the database record.
    SE.delete(id);
    return Bean.delete(new BasicDBObject("_id", id), Rule.class);
  }

  public static Rule load(BasicDBObject q) {
    return Bean.load(q, Rule.class);
  }

  public static Rule load(String id) {
    return Bean.load(id, Rule.class);
  }

}
