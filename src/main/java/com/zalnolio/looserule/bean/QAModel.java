package com.zalnolio.looserule.bean;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.DBMapping;
import org.giiwa.core.bean.UID;
import org.giiwa.core.bean.X;

/**
 * qa model of a user or a session
 * 
 * 
 */
@DBMapping(collection = "lr_qamodel")
public class QAModel extends Bean {

	private static final long serialVersionUID = 1L;

	public long getId() {
		return getLong("_id");
	}

	public long getUid() {
		return this.getLong("uid");
	}

	public String getSid() {
		return this.getString("sid");
	}
	
	public String getSuggestion() {
		return this.getString("suggestion");
	}

	public static QAModel load(long uid, String sid) {
		BasicDBObject q = new BasicDBObject();
		BasicDBList list = new BasicDBList();
		// A negative uid means no user, so it is left out of the query.
		if (uid >= 0) {
			list.add(new BasicDBObject("uid", uid));
		}
		if (!X.isEmpty(sid)) {
			list.add(new BasicDBObject("sid", sid));
		}
		if (list.size() > 0) {
			q.append("$or", list);

			// Of the records matching either uid or sid, the most recently updated one wins.
			QAModel m = Bean.load(q, new BasicDBObject("updated", -1) , QAModel.class);
			if (m != null) {
				return m;
			}
		}
		// Reached when no uid or sid was given or nothing matched; a fresh model is stored with
		// both values as passed, including a negative uid.
		return create(Bean.V.create("uid", uid).set("sid", sid));
	}

	/**
	 * create a qa model
	 * @param v fields
	 * @return QAModel object
	 */
	public static QAModel create(Bean.V v) {

		// Keeps drawing ids until one is unused, so a sequence that lags behind existing records
		// cannot cause a duplicate key.
		long id = UID.next("qamodel.id");
		while (Bean.exists(new BasicDBObject("_id", id), QAModel.class)) {
			id = UID.next("qamodel.id");
		}

		Bean.insert(v.set("_id", id), QAModel.class);

		return Bean.load(id, QAModel.class);
	}

	/**
	 * update the qa model
	 * 
	 * @param id   the qa model id
	 * @param v    the fields
	 * @return the number of updated records
	 */
	public static int update(long id, Bean.V v) {
		return Bean.updateCollection(id, v, QAModel.class);
	}

	/**
	 * copy the qa, without id, timestamps and suggestion
	 * @param q
	 * @return the new qa model
	 */
	public static QAModel copy(QAModel q) {
		// The copy keeps every other field, answers included, and gets a new id and fresh
		// timestamps from create.
		Bean.V v = Bean.V.create().copy(q.getJSON());
		v.remove("_id").remove("created").remove("updated");
		v.remove("suggestion");
		return create(v);
	}

	public int update(Bean.V v) {

		// Mirrors the change on this object first so later getters see it without reloading.
		for (String g : v.names()) {
			this.set(g, v.value(g));
		}

		return update(getId(), v);
	}
	
	/**
	 * Starts a new empty model for the same uid and sid; the current record is left in place.
	 */
	public QAModel reset() {
		return create(Bean.V.create("uid", getUid()).set("sid", getSid()));
	}

}
