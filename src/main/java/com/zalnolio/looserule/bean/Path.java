/*
 * Empty bean mapped to the lr_path collection, with no accessors.
 */
package com.zalnolio.looserule.bean;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.DBMapping;

@DBMapping(collection = "lr_path")
public class Path extends Bean {
  private static final long serialVersionUID = 1L;

}
