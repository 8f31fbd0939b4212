/*
 * Stand-in for the host framework's User: the signed-in user.
 */
package org.giiwa.framework.bean;

import java.util.Arrays;
import java.util.List;

public class User {

  long         id;
  List<String> access;

  public User(long id, String... access) {
    this.id = id;
    this.access = Arrays.asList(access);
  }

  public long getId() {
    return id;
  }

  public boolean hasAccess(String name) {
    return name.length() == 0 || access.contains(name);
  }

}
