/*
 * Stand-in for the host framework's Language: the module's language file.
 */
package org.giiwa.framework.web;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class Language {

  Properties p = new Properties();

  Language(File f) throws IOException {
    try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
      p.load(r);
    }
  }

  public String get(String key) {
    return p.getProperty(key, key);
  }

  public String format(long t, String pattern) {
    return new SimpleDateFormat(pattern).format(new Date(t));
  }

}
