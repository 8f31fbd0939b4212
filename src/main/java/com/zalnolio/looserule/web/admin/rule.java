/*
 * Admin pages for rules, each requiring login and the looserule admin access right. The listing
 * matches a case-insensitive literal substring against either the rule's name or its type. Create
 * and edit copy name, suggestion and type, then store each answered question as its own field
 * keyed by the question id, alongside the list of those ids and their count. The form pages offer
 * up to 1000 questions, sorted by name, as the choices. These question-id fields are what question
 * deletion checks before it removes a question.
 */
package com.zalnolio.looserule.web.admin;

import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.X;
import org.giiwa.framework.web.Model;
import org.giiwa.framework.web.Path;

public class rule extends Model {

	@Path(path = "learn", login = true, access = "access.looserule.admin")
	public void learn() {

		// Only GET renders the page; a POST produces no response from this method.
		if (!method.isPost()) {
			show("/admin/rule.learn.html");
		}

	}

	@Path(login = true, access = "access.looserule.admin")
	public void onGet() {

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		String name = getString("name");
		BasicDBObject q = new BasicDBObject();

		if (!X.isEmpty(name) && path == null) {
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			BasicDBList list = new BasicDBList();
			list.add(new BasicDBObject("name", pattern));
			list.add(new BasicDBObject("type", pattern));

			q.append("$or", list);
			set("name", name);
		}

		Beans<Rule> bs = Rule.load(q, new BasicDBObject("name", 1), s, n);

		this.set(bs, s, n);
		query.path("/admin/rule");
		this.show("/admin/rule.index.html");
	}

	@Path(path = "create", login = true, access = "access.looserule.admin")
	public void create() {

		if (method.isPost()) {
			JSONObject jo = getJSON();

			Bean.V v = Bean.V.create().copy(jo, "name", "suggestion", "type");
			String[] ss = getStrings("w");
			String[] vv = getStrings("v");

			List<String> s1 = new ArrayList<String>();
			// A pair counts only when both w and v are non-empty, so an unanswered question is
			// neither stored nor counted. For example, w=[q1,q2] and v=[yes,""] store q1=yes,
			// questions=[q1] and number=1.
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String v1 = vv[i];

				if (!X.isEmpty(s) && !X.isEmpty(v1)) {
					s1.add(s);
					v.set(s, v1);
				}
			}

			// number is always the size of questions, as set in this same step.
			v.set("questions", s1).set("number", s1.size());

			Rule.create(v);

			this.onGet();
		} else {
			// Only the first 1000 questions by name are offered as choices.
			Beans<Question> bs = Question.load(new BasicDBObject(), new BasicDBObject("name", 1), 0, 1000);
			this.set("words", bs.getList());
			show("/admin/rule.create.html");
		}

	}

	@Path(path = "edit", login = true, access = "access.looserule.admin")
	public void edit() {

		if (method.isPost()) {

			JSONObject jo = getJSON();
			String id = getString("id");

			Bean.V v = Bean.V.create().copy(jo, "name", "suggestion", "type");
			String[] ss = getStrings("w");
			String[] vv = getStrings("v");

			List<String> s1 = new ArrayList<String>();
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String v1 = vv[i];

				if (!X.isEmpty(s) && !X.isEmpty(v1)) {
					s1.add(s);
					v.set(s, v1);
				}
			}

			v.set("questions", s1).set("number", s1.size());

			Rule.update(id, v);
			this.set("message", lang.get("save.success"));

			this.onGet();
		} else {

			String id = this.getString("id");

			Rule r = Rule.load(id);

			// When the rule is missing, the form still renders with the question choices and a
			// null r.
			if (r != null) {
				set(r.getJSON());
				set("list", r.getQa_obj());
			}

			Beans<Question> bs = Question.load(new BasicDBObject(), new BasicDBObject("name", 1), 0, 1000);
			this.set("words", bs.getList());

			set("id", id);
			set("r", r);

			this.show("/admin/rule.edit.html");
		}
	}

	@Path(path = "delete", login = true, access = "access.looserule.admin")
	public void delete() {
		String id = getString("id");

		JSONObject jo = new JSONObject();

		// Deletion runs without any usage check, and the reply is state 200 whatever the outcome.
		Rule.delete(id);

		jo.put("state", 200);
		jo.put("message", "ok");

		this.response(jo);
	}

}
