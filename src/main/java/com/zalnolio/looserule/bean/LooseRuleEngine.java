package com.zalnolio.looserule.bean;

import java.util.List;

/**
 * Placeholder engine: next always returns null, so callers must handle a missing rule.
 */
public class LooseRuleEngine {

  /**
   * return the relative rule, not implemented yet
   * 
   * @param qa
   * @return always null
   */
  public static Rule next(List<Question> qa) {

    return null;
  }

}
