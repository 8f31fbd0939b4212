/*
 * Runs the public question-and-answer flow for a visitor keyed by user id (-1 when not logged in)
 * and session id. Each get refreshes the visitor's address and weather, records a submitted answer
 * in a session map keyed by question id, and searches with all answers so far. The reply carries
 * the top suggestion's name, the first next question with its options, and the model. reset
 * returns the model's reset result and leaves the session's answers untouched.
 */
package com.zalnolio.looserule.web;

import com.zalnolio.looserule.bean.IP;
import com.zalnolio.looserule.bean.QAModel;
import com.zalnolio.looserule.bean.Question;
import com.zalnolio.looserule.bean.Weather;
import com.zalnolio.looserule.se.SE;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.X;
import org.giiwa.framework.bean.Session;
import org.giiwa.framework.web.Model;
import org.giiwa.framework.web.Path;

public class ask extends Model {

	@Path
	public void onGet() {
		show("/ask.html");
	}

	@Path(path = "reset")
	public void reset() {

		long uid = (getUser() == null ? -1 : login.getId());

		String sid = sid();

		QAModel q = QAModel.load(uid, sid);
		q = q.reset();

		JSONObject jo = new JSONObject();
		jo.put("state", 200);
		jo.put("model", q.getJSON());
		response(jo);

	}

	@Path(path = "get")
	public void get() {

		String sid = sid();
		login = getUser();
		long uid = (login == null ? -1 : login.getId());

		QAModel m = QAModel.load(uid, sid);
		init_check(m);

		JSONObject jo = new JSONObject();
		String s = getString("s");

		Session se = getSession();

		// The map lives in the session, so answers build up across requests.
		Map<String, Question> qa = (Map<String, Question>) se.get("qa");
		if (qa == null) {
			qa = new HashMap<String, Question>();
		}

		String q = getString("q");
		// An answer is recorded only when both the answer s and the question id q are present and
		// the question still exists; otherwise the search reruns on earlier answers.
		if (!X.isEmpty(s) && !X.isEmpty(q)) {
			Question q1 = Question.load(q);
			if (q1 != null) {
				q1.setAnwser(s);
				qa.put(q, q1);
				se.set("qa", qa).store();
			}
		}

		SE.Hit h = SE.search(qa.values(), 100);
		log.debug("hit=" + h);

		jo.put("state", 200);

		// Only the first top hit and the first question are sent back; when either list is empty,
		// its keys are left out of the reply.
		if (h.getTops() != null && h.getTops().size() > 0) {

			jo.put("suggestion", h.getTops().get(0).getName());

		}

		if (h.getQuestions() != null && h.getQuestions().size() > 0) {
			Question q1 = h.getQuestions().get(0);
			jo.put("qid", q1.getId());
			jo.put("question", q1.getQuestion());
			jo.put("options", q1.getOptions_obj());
		}

		jo.put("model", m.getJSON());
		response(jo);

	}

	/**
	 * refreshes the visitor's address when the ip changed, and the weather once
	 * per hour
	 */
	private void init_check(QAModel m) {

		String ip = this.getRemoteHost();
		// A first-seen or changed ip refetches the address and drops weather.hour, which forces
		// the weather refresh below to run in the same call.
		if (m.get("address.ip") == null || !X.isSame(ip, m.get("address.ip"))) {
			IP.Address a = IP.get(ip);
			Bean.V v = Bean.V.create("address.ip", ip);
			if (a != null && !X.isEmpty(a.lo)) {
				v.set("address.lo", a.lo).set("address.lc", a.lc);
			}
			m.update(v);

			m.remove("weather.hour");
		}

		// The yyMMddHH key changes every hour, so the weather is fetched at most once per hour for
		// a model unless its ip changes.
		String hour = lang.format(System.currentTimeMillis(), "yyMMddHH");
		if (m.get("weather.hour") == null || !X.isSame(hour, m.get("weather.hour"))) {

			JSONObject jo = Weather.get(m.getString("address.lo"), m.getString("address.lc"));
			Bean.V v = Bean.V.create("weather.hour", hour);
			// A null or partial response still stores the hour, so a failed lookup is not retried
			// until the next hour.
			if (jo != null) {
				if (jo.containsKey("weather")) {
					v.set("weather.weather", jo.get("weather"));
				}

				if (jo.containsKey("temp1")) {
					v.set("weather.temp1", Bean.toInt(jo.get("temp1")));
				}

				if (jo.containsKey("temp2")) {
					v.set("weather.temp2", Bean.toInt(jo.get("temp2")));
				}
			}

			m.update(v);
		}

	}

}
