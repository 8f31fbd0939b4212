/*
 * Stand-in for the host framework's X: the checks the module calls.
 */
package org.giiwa.core.bean;

public class X {

  public static boolean isEmpty(Object o) {
    return o == null || o.toString().length() == 0;
  }

  public static boolean isSame(Object a, Object b) {
    return a == null ? b == null : b != null && a.toString().equals(b.toString());
  }

}
