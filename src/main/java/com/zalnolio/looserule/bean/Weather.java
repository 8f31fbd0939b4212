/*
 * init fills a static address-to-code table from the module file /address/code.ini, and get uses
 * it. Until init runs the table is empty and get returns null. get turns two address names into a
 * code, fetches the weather page for that code and returns its weatherinfo object.
 */
package com.zalnolio.looserule.bean;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.giiwa.core.bean.X;
import org.giiwa.framework.utils.Http;
import org.giiwa.framework.web.Module;

public class Weather {

  static Log                log  = LogFactory.getLog(Weather.class);

  /**
   * The weather.url system property overrides this template; "$code" is replaced by the looked-up
   * code.
   */
  private static final String wurl = System.getProperty("weather.url", "http://www.weather.com.cn/adat/cityinfo/$code.html");

  public static void init(Module m) {
    File f = m.getFile("/address/code.ini");
    // A missing file leaves the table empty; a read error is logged and keeps whatever entries
    // were already stored.
    if (f.exists()) {
      try (FileReader r = new FileReader(f)) {
        Properties prop = new Properties();
        prop.load(r);
        for (Object s : prop.keySet()) {
          String v = prop.getProperty(s.toString());
          codes.put(s.toString(), v);
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }

  }

  public static JSONObject get(String lo, String lc) {

    // Lookup order: lc, lc without a trailing district/county/city character, lo, then lo without
    // that character or a province character; an unknown address gives null.
    String code = codes.get(lc);
    if (X.isEmpty(code)) {
      // 成都市
      if (lc != null && lc.matches(".*[区|县|市]$")) {
        lc = lc.substring(0, lc.length() - 1);
        code = codes.get(lc);
      }
    }

    if (X.isEmpty(code)) {
      code = codes.get(lo);
    }

    if (X.isEmpty(code)) {
      // 成都市
      if (lo != null && lo.matches(".*[区|县|市|省]$")) {
        lo = lo.substring(0, lo.length() - 1);
        code = codes.get(lo);
      }
    }

    if (!X.isEmpty(code)) {
      // Takes the first code found, so lc wins over lo when both resolve.
      String url = wurl.replaceAll("\\$code", code);
      Http.Response r = Http.get(url);

      try {
        // The body string is turned back into GBK bytes and read as UTF-8; a parse failure or
        // missing weatherinfo is logged with the body and gives null.
        JSONObject jo = JSONObject.fromObject(new String(r.body.getBytes("GBK"), "UTF-8"));
        return jo.getJSONObject("weatherinfo");
      } catch (Exception e) {
        log.error(r.body, e);
      }
    }
    return null;
  }

  static Map<String, String> codes = new HashMap<String, String>();

}
