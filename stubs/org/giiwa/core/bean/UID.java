/*
 * Stand-in for the host framework's UID: a long sequence per key, kept in the database.
 */
package org.giiwa.core.bean;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import org.bson.Document;

public class UID {

  public static long next(String key) {
    Document d = Bean.db.getCollection("uid").findOneAndUpdate(new BasicDBObject("_id", key),
        new BasicDBObject("$inc", new BasicDBObject("seq", 1L)),
        new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
    return d.getLong("seq");
  }

}
