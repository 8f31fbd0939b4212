/*
 * Stand-in for the host framework's Module: the module's folder.
 */
package org.giiwa.framework.web;

import java.io.File;

public class Module {

  File home;

  Module(File home) {
    this.home = home;
  }

  public File getFile(String path) {
    return new File(home, path);
  }

}
