/*
 * Stand-in for the host framework's Beans: one page of loaded beans.
 */
package org.giiwa.core.bean;

import java.util.List;

public class Beans<T> {

  List<T> list;

  Beans(List<T> list) {
    this.list = list;
  }

  public List<T> getList() {
    return list;
  }

}
