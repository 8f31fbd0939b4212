package com.zalnolio.looserule.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.sf.json.JSONObject;

import org.giiwa.framework.web.Host;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the outside services, answered by their replacement on this machine
 */
public class WeatherTest {

  @BeforeClass
  public static void start() throws Exception {
    // the host's start calls Weather.init with the module
    Host.start();
  }

  @Test
  public void weather() {
    JSONObject w = Weather.get("四川省", "成都市");
    assertEquals("多云", w.getString("weather"));
    assertEquals("20℃", w.getString("temp1"));
    // an unknown city falls back to its province
    assertEquals("福州", Weather.get("福建省", "某某县").getString("city"));
    // No province and no city gives null, not an error.
    assertNull(Weather.get(null, null));
  }

  @Test
  public void ip() {
    IP.Address a = IP.get("127.0.0.1");
    assertEquals("四川省", a.lo);
    assertEquals("成都市", a.lc);
    assertNull(IP.get("127.0.0.9"));
  }

}
