/*
 * Stand-in for the host framework's Session: a visitor's values, one session per sid, in memory.
 */
package org.giiwa.framework.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session {

  static Map<String, Session> all  = new ConcurrentHashMap<String, Session>();

  String                      sid;
  Map<String, Object>         data = new HashMap<String, Object>();

  public static Session load(String sid) {
    Session s = all.get(sid);
    if (s == null) {
      s = new Session();
      s.sid = sid;
    }
    return s;
  }

  public Object get(String name) {
    return data.get(name);
  }

  public Session set(String name, Object value) {
    data.put(name, value);
    return this;
  }

  public Session store() {
    all.put(sid, this);
    return this;
  }

}
