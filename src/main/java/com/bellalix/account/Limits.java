/*
 * Turns the child elements of an XML element into a map from element name to integer value, and
 * answers lookups on that map. parseLimits fills the map and installs it with setLimits, while
 * getLimit and hasLimit read it. The map starts null, so it must be set before either lookup is
 * called.
 */
package com.bellalix.account;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

class Limits {
  // Sentinel value for a limit that is not set
  private static final int NO_LIMIT = -1;

  private Map limits;

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[Limits ").append(limits).append("]");

    return buf.toString();
  }

  /**
   * Return the specified limit, or NO_LIMIT if not set.
   */
  int getLimit(String key) {
    Integer val = (Integer)limits.get(key);

    if (val == null) {
      return NO_LIMIT;
    }

    return val.intValue();
  }

  boolean hasLimit(String key) {
    Integer val = (Integer)limits.get(key);

    // A stored zero counts as no limit here, though getLimit would return 0 for it; a stored -1
    // passes this check.
    if (val == null || val.intValue() == 0) {
      return false;
    }

    return true;
  }

  static Limits parseLimits(Element limitsElement) {
    Limits ret = new Limits();

    // Add any limit data we can parse
    Map limits = new HashMap();
    // A null element leaves the map empty, so every lookup reports no limit.
    if (limitsElement != null) {
      for (Iterator i = limitsElement.getChildren().iterator(); i.hasNext(); ) {
        Element limit = (Element)i.next();
        String key = limit.getName();
        // Surrounding whitespace is trimmed, so " 12 " parses as 12.
        String v = limit.getTextTrim();

        try {
          Integer value = Integer.valueOf(v);
          // A repeated child name keeps the last value, since put replaces the earlier entry.
          limits.put(key, value);
        } catch (NumberFormatException nfe) {
          throw new MissingAttributeException("Limit value for '" + key +
                                              "' is not an integer: " + v);
        }
      }
    }
    
    ret.setLimits(limits);

    return ret;
  }
  
  void setLimits(Map data) {
    this.limits = data;
  }
}
