/*
 * Stand-in for the host framework's DBMapping: names the collection a Bean is kept in.
 */
package org.giiwa.core.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DBMapping {

  String collection();

}
