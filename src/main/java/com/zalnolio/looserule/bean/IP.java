package com.zalnolio.looserule.bean;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.giiwa.framework.utils.Http;

/**
 * the address of an ip, from the ip location service
 */
public class IP {

  static Log                  log = LogFactory.getLog(IP.class);

  /**
   * The URL is read once, when the class loads, so ip.url must be set as a system property before
   * IP is first used; $ip in it is replaced by the address.
   */
  private static final String url = System.getProperty("ip.url", "http://ip.taobao.com/service/getIpInfo.php?ip=$ip");

  public static class Address {
    public String lo; // 省
    public String lc; // 市
  }

  /**
   * asks the ip location service for the ip's province and city
   * 
   * @param ip
   * @return the address, or null when the service can't place the ip
   */
  public static Address get(String ip) {
    Http.Response r = Http.get(url.replaceAll("\\$ip", ip));
    try {
      // {"code":0,"data":{"region":"四川省","city":"成都市"}}
      JSONObject jo = JSONObject.fromObject(r.body);
      // Any code but 0 means the service could not place the ip.
      if (jo.getInt("code") == 0) {
        Address a = new Address();
        a.lo = jo.getJSONObject("data").getString("region");
        a.lc = jo.getJSONObject("data").getString("city");
        return a;
      }
    } catch (Exception e) {
      // A body that isn't JSON, or lacks code or data, lands here, is logged, and gives null.
      log.error(r.body, e);
    }
    return null;
  }

}
