/*
 * Stand-in for the host framework's Bean: one record's fields, kept in MongoDB in the collection
 * that @DBMapping names. Only the members that the module calls.
 */
package org.giiwa.core.bean;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.bson.Document;

public class Bean implements Serializable {

  private static final long serialVersionUID = 1L;

  static MongoDatabase      db;

  /**
   * opens the database that the beans are kept in
   */
  public static void connect(String url, String name) {
    db = new MongoClient(new MongoClientURI(url)).getDatabase(name);
  }

  Map<String, Object>       data             = new HashMap<String, Object>();

  /**
   * the map that holds the last part of a dotted name, such as address.ip, or null
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> parent(String name, boolean create) {
    Map<String, Object> m = data;
    String[] ss = name.split("\\.");
    for (int i = 0; i < ss.length - 1 && m != null; i++) {
      Object o = m.get(ss[i]);
      if (!(o instanceof Map) && create) {
        o = new HashMap<String, Object>();
        m.put(ss[i], o);
      }
      m = o instanceof Map ? (Map<String, Object>) o : null;
    }
    return m;
  }

  private static String last(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public Object get(String name) {
    Map<String, Object> m = parent(name, false);
    return m == null ? null : m.get(last(name));
  }

  public void set(String name, Object value) {
    parent(name, true).put(last(name), value);
  }

  public void remove(String name) {
    Map<String, Object> m = parent(name, false);
    if (m != null) {
      m.remove(last(name));
    }
  }

  public String getString(String name) {
    Object o = get(name);
    return o == null ? null : o.toString();
  }

  private Number number(String name) {
    Object o = get(name);
    return o instanceof Number ? (Number) o : toInt(o);
  }

  public int getInt(String name) {
    return number(name).intValue();
  }

  public long getLong(String name) {
    return number(name).longValue();
  }

  public float getFloat(String name) {
    return number(name).floatValue();
  }

  public JSONObject getJSON() {
    return JSONObject.fromObject(data);
  }

  /**
   * the leading whole number of a value, such as 15 of "15℃", or 0
   */
  public static int toInt(Object o) {
    if (o instanceof Number) {
      return ((Number) o).intValue();
    }
    Matcher m = Pattern.compile("^\\s*(-?\\d+)").matcher(o == null ? "" : o.toString());
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  static MongoCollection<Document> collection(Class<?> c) {
    return db.getCollection(c.getAnnotation(DBMapping.class).collection());
  }

  private static <T extends Bean> T create(Document d, Class<T> c) {
    try {
      T t = c.getDeclaredConstructor().newInstance();
      t.data.putAll(d);
      return t;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static <T extends Bean> T load(Object id, Class<T> c) {
    return load(new BasicDBObject("_id", id), c);
  }

  public static <T extends Bean> T load(BasicDBObject q, Class<T> c) {
    return load(q, null, c);
  }

  /**
   * the first record that matches, in the order, or null
   */
  public static <T extends Bean> T load(BasicDBObject q, BasicDBObject order, Class<T> c) {
    Beans<T> bs = load(q, order, 0, 1, c);
    return bs.getList().isEmpty() ? null : bs.getList().get(0);
  }

  public static <T extends Bean> Beans<T> load(BasicDBObject q, BasicDBObject order, int s, int n, Class<T> c) {
    FindIterable<Document> it = collection(c).find(q).skip(s).limit(n);
    if (order != null) {
      it.sort(order);
    }
    List<T> list = new ArrayList<T>();
    for (Document d : it) {
      list.add(create(d, c));
    }
    return new Beans<T>(list);
  }

  public static boolean exists(BasicDBObject q, Class<?> c) {
    return collection(c).find(q).first() != null;
  }

  public static int insert(V v, Class<?> c) {
    long now = System.currentTimeMillis();
    Bean b = new Bean();
    for (String name : v.set("created", now).set("updated", now).names()) {
      b.set(name, v.value(name));
    }
    collection(c).insertOne(new Document(b.data));
    return 1;
  }

  public static int insertCollection(V v, Class<?> c) {
    return insert(v, c);
  }

  public static int updateCollection(Object id, V v, Class<?> c) {
    return updateCollection(new BasicDBObject("_id", id), v, c);
  }

  /**
   * updates every record that matches
   * 
   * @return the number of records matched
   */
  public static int updateCollection(BasicDBObject q, V v, Class<?> c) {
    Document d = new Document(v.set("updated", System.currentTimeMillis()).m);
    return (int) collection(c).updateMany(q, new Document("$set", d)).getMatchedCount();
  }

  public static int delete(BasicDBObject q, Class<?> c) {
    return (int) collection(c).deleteMany(q).getDeletedCount();
  }

  public static List<Object> distinct(String name, BasicDBObject q, Class<?> c) {
    Set<Object> set = new LinkedHashSet<Object>();
    for (Document d : collection(c).find(q)) {
      if (d.get(name) != null) {
        set.add(d.get(name));
      }
    }
    return new ArrayList<Object>(set);
  }

  /**
   * the fields of an insert or an update, by name
   */
  public static class V {

    Map<String, Object> m = new LinkedHashMap<String, Object>();

    public static V create() {
      return new V();
    }

    public static V create(String name, Object value) {
      return create().set(name, value);
    }

    /**
     * sets the value, unless the name has one already
     */
    public V set(String name, Object value) {
      if (!m.containsKey(name)) {
        m.put(name, value);
      }
      return this;
    }

    public V copy(JSONObject jo) {
      for (Object name : jo.keySet()) {
        set(name.toString(), jo.get(name));
      }
      return this;
    }

    public V copy(JSONObject jo, String... names) {
      for (String name : names) {
        if (jo.containsKey(name)) {
          set(name, jo.get(name));
        }
      }
      return this;
    }

    public V remove(String name) {
      m.remove(name);
      return this;
    }

    public Set<String> names() {
      return m.keySet();
    }

    public Object value(String name) {
      return m.get(name);
    }

  }

}
