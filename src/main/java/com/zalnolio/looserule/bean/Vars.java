/*
 * Builds the sorted list of variable names: the fixed built-in names plus each distinct non-empty
 * var used by questions, with duplicates dropped.
 */
package com.zalnolio.looserule.bean;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.giiwa.core.bean.Bean;
import org.giiwa.core.bean.X;

public class Vars extends Bean {

  private static final long serialVersionUID = 1L;

  public static List<String> get() {

    List<Object> list = Bean.distinct("var", new BasicDBObject(), Question.class);

    List<String> r = new ArrayList<String>();

    for (String s: vars) {
      r.add(s);
    }
    
    for (Object s : list) {
      // Values already present, including built-in names, are not added twice.
      if (!X.isEmpty(s) && !r.contains(s)) {
        r.add(s.toString());
      }
    }

    Collections.sort(r);

    return r;
  }
  
  /**
   * These names are always listed even when no question uses them.
   */
  static String[] vars = new String[] {
      "address.lo", // 位置
      "address.lc", // 位置
      "weather.weather", // 天气
      "weather.temp1", // 天气温度
      "weather.temp2", // 天气温度
      "session.time" // 时间
  };

}
