/*
 * Question records live in lr_question under ids made of "q" plus a counter value. getOptions_obj
 * and getDepends derive values from stored fields and cache them in the bean under options_obj and
 * rule_obj. Updating a question sets indexer to 0 on every rule holding a field named by the
 * question id. SE's indexer then re-indexes those rules.
 */
package com.zalnolio.looserule.bean;

import com.mongodb.BasicDBObject;

import java.util.Map;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.DBMapping;
import org.giiwa.core.bean.UID;
import org.giiwa.core.bean.X;

/**
 * the qa question
 * 
 * 
 */
@DBMapping(collection = "lr_question")
public class Question extends Bean {

	private static final long serialVersionUID = 1L;

	/**
	 * Hashing and equality use only the id, so two loaded copies of one question count as the same
	 * in sets and in contains checks.
	 */
	public int hashCode() {
		return this.getId().hashCode();
	}

	public boolean equals(Object o) {
		return o instanceof Question && this.getId().equals(((Question) o).getId());
	}

	public String getId() {
		return getString("_id");
	}

	public String getVar() {
		return this.getString("var");
	}

	public String getWhen() {
		return this.getString("when");
	}

	public float getShang() {
		return this.getFloat("shang");
	}

	public String getName() {
		return this.getString("name");
	}
	
	public String getOptions() {
		return this.getString("options");
	}
	
	/**
	 * The options string is split on ";" once, and the array is kept in the bean; "a;b;c" gives
	 * three entries, and later changes to options are not seen by this bean.
	 */
	public String[] getOptions_obj() {
		String[] opts = (String[])get("options_obj");
		if (opts == null) {
			opts = getString("options").split(";");
			set("options_obj", opts);
		}
		return opts;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getQuestion() {
		return (Map<String, String>) this.get("question");
	}

	public String getAnwser() {
		return this.getString("anwser");
	}

	/**
	 * Rule.getQa_obj calls this to attach the answer that a rule stores for this question.
	 */
	public void setAnwser(Object o) {
		this.set("anwser", o);
	}

	/**
	 * The rule named in the rule field is loaded on first use and cached; without a rule field the
	 * result is null.
	 */
	public Rule getDepends() {
		Rule r = (Rule) this.get("rule_obj");
		if (r == null && !X.isEmpty(this.getString("rule"))) {
			r = Rule.load(this.getString("rule"));
			set("rule_obj", r);
		}
		return r;
	}

	public static String create(Bean.V v) {

		// Ids already present in the collection are skipped by drawing the next counter value
		// until a free one is found.
		String id = "q" + UID.next("question.id");
		while (Bean.exists(new BasicDBObject("_id", id), Question.class)) {
			id = "q" + UID.next("question.id");
		}

		Bean.insertCollection(v.set("_id", id), Question.class);

		return id;
	}

	public static Beans<Question> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Question.class);
	}

	/**
	 * update the question
	 * 
	 * @param id   the question id
	 * @param v    the fields
	 * @return the number of updated records
	 */
	public static int update(String id, Bean.V v) {
		// rules that use this question have to be indexed again
		Bean.updateCollection(new BasicDBObject(id, new BasicDBObject("$exists", true)), Bean.V.create("indexer", 0L),
				Rule.class);

		// Only the count from the question update is returned; the count of reset rules is
		// dropped.
		return Bean.updateCollection(id, v, Question.class);
	}

	/**
	 * delete
	 * @param id
	 * @return the number of deleted records
	 */
	public static int delete(String id) {
		// Only the question record is removed; rules listing this id keep it in their questions
		// and answer fields.
		return Bean.delete(new BasicDBObject("_id", id), Question.class);
	}
	
	public static Question load(String id) {
		return Bean.load(id, Question.class);
	}


}
