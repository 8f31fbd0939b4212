/*
 * Admin pages for managing questions, each requiring login and the looserule admin access right.
 * The listing filters by a case-insensitive substring of the name and pages with s and n. Create
 * and edit copy name, when, options and var from the JSON body, build a question map from the
 * paired w and v arrays, and then call the listing handler so the reply is the refreshed list
 * page. popup returns a question's options as JSON, and delete refuses while a rule still refers
 * to the question id.
 */
package com.zalnolio.looserule.web.admin;

import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Rule;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.Beans;
import org.giiwa.core.bean.X;
import org.giiwa.framework.web.Model;
import org.giiwa.framework.web.Path;

public class question extends Model {

	@Path(login = true, access = "access.looserule.admin")
	public void onGet() {

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		String name = getString("name");
		BasicDBObject q = new BasicDBObject();

		// The filter applies only when no sub-path was routed. Pattern.quote makes the name match
		// literally, so "a.b" matches only the text a.b and not "axb".
		if (!X.isEmpty(name) && path == null) {
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			q.append("name", pattern);
			set("name", name);
		}

		Beans<Question> bs = Question.load(q, new BasicDBObject("name", 1), s, n);

		this.set(bs, s, n);
		query.path("/admin/question");
		this.show("/admin/question.index.html");
	}

	@Path(path = "create", login = true, access = "access.looserule.admin")
	public void create() {

		if (method.isPost()) {
			JSONObject jo = getJSON();

			Bean.V v = Bean.V.create().copy(jo, "name", "when", "options", "var");
			String[] ss = getStrings("w");
			String[] vv = getStrings("v");

			Map<String, String> m = new HashMap<String, String>();
			// The loop walks ss and reads vv at the same index, so vv must be at least as long as
			// ss. Pairs with an empty w are dropped, and a repeated w keeps its last v.
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String v1 = vv[i];

				if (!X.isEmpty(s)) {
					m.put(s, v1);
				}
			}

			v.set("question", m);

			Question.create(v);

			this.onGet();
		} else {
			show("/admin/question.create.html");
		}

	}

	@Path(path = "popup", login = true, access = "access.looserule.admin")
	public void popup() {

		String id = getString("id");

		Question w = Question.load(id);
		JSONObject jo = new JSONObject();
		if (w != null) {
			// State 200 means the question was found; 201 means it was not found and comes with a
			// localized error.
			jo.put("state", 200);
			jo.put("options", w.getOptions_obj());

		} else {
			jo.put("state", 201);
			jo.put("error", lang.get("popup.notfound"));
		}

		response(jo);

	}

	@Path(path = "edit", login = true, access = "access.looserule.admin")
	public void edit() {

		if (method.isPost()) {

			JSONObject jo = getJSON();
			String id = getString("id");

			Bean.V v = Bean.V.create().copy(jo, "name", "when", "options", "var");
			String[] ss = getStrings("w");
			String[] vv = getStrings("v");

			Map<String, String> m = new HashMap<String, String>();
			for (int i = 0; i < ss.length; i++) {
				String s = ss[i];
				String v1 = vv[i];

				if (!X.isEmpty(s)) {
					m.put(s, v1);
				}
			}

			v.set("question", m);

			Question.update(id, v);
			this.set("message", lang.get("save.success"));

			this.onGet();
		} else {

			String id = this.getString("id");

			Question w = Question.load(id);

			// When the id is unknown, the form still renders with the id and a null q.
			if (w != null) {
				set(w.getJSON());
			}
			set("id", id);
			set("q", w);

			this.show("/admin/question.edit.html");
		}
	}

	@Path(path = "delete", login = true, access = "access.looserule.admin")
	public void delete() {
		String id = getString("id");

		JSONObject jo = new JSONObject();

		// a question is in use while some rule has a field named by its id
		Rule r = Rule.load(new BasicDBObject(id, new BasicDBObject("$exists", true)));
		if (r == null) {
			Question.delete(id);

			jo.put("state", 200);
			jo.put("message", "ok");
		} else {
			jo.put("state", 201);
			jo.put("message", "used");
			// The error field carries the name of the rule found using the question, so the page
			// can show what blocks the deletion.
			jo.put("error", r.getName());
		}
		this.response(jo);
	}

}
