/*
 * Stand-in for the host framework's Path: maps a sub path of a Model's URL to a method; no path is
 * the Model's own URL.
 */
package org.giiwa.framework.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {

  String path() default "";

  boolean login() default false;

  String access() default "";

}
