/*
 * Stand-in for the host framework's LifeListener: what the host calls on a module.
 */
package org.giiwa.framework.web;

import org.apache.commons.configuration.Configuration;

public interface LifeListener {

  void onStart(Configuration conf, Module m);

  void onStop();

  void uninstall(Configuration conf, Module m);

  void upgrade(Configuration conf, Module m);

}
