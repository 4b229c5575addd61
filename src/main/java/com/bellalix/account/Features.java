package com.bellalix.account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

class Features {
  // String representing a wildcard entry
  private static String WILDCARD = "*";

  // List of the allowed/denied features
  private List features;

  // Configured mode for the features list.  True means the features list
  // holds "allow" features.  False means it holds "deny" features.
  private boolean allowMode;

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[Features (").append(allowMode ? "allow" : "deny").append(") ");
    buf.append(features);
    buf.append("]");

    return buf.toString();
  }

  /**
   * Check whether the provided feature should be allowed or not.  Note that
   * if no features are defined, all are allowed.
   * @param featureName The name of the feature in question.
   * @return True if the feature should be allowed; false otherwise.
   */
  boolean isFeatureAllowed(String featureName) {
    if (allowMode) {
      // If in Allow mode, return true if it's in the Allow list, or if wildcard
      // is specified.
      return features.contains(featureName) || features.contains(WILDCARD);
    } else {
      // If in Deny mode, return true if it is NOT in the Deny list and no
      // wildcard is specified.
      return !features.contains(featureName) && !features.contains(WILDCARD);
    }
  }

  /**
   * Check the account data for a <features> block and create a Features object
   * for the specified account if so.
   *
   * <features> block can be empty or have <allow> or <deny> children, but not
   * both.  If empty, then all features are assumed allowed.
   */
  static Features parseFeatures(Element featuresElement) {
    Features ret = new Features();

    // Start with an empty list.
    List features = new ArrayList();

    // If we have a <features> element to parse
    if (featuresElement != null) {
      List allow = featuresElement.getChildren("allow");
      List deny = featuresElement.getChildren("deny");

      if (allow.size() != 0 && deny.size() != 0) {
        throw new MissingAttributeException("The <features> element can have only " +
                                            "<allow> or <deny> children but not both.");
      }

      // Use the list, whichever has entries.
      Iterator i;

      if (deny.size() > 0) {
        ret.setAllowMode(false);
        i = deny.iterator();
      } else {
        ret.setAllowMode(true);
        i = allow.iterator();
      }

      while (i.hasNext()) {
        Element featureElement = (Element)i.next();
        features.add(featureElement.getTextTrim());
      }

      // If no features were listed, allow all of them.
      if (features.size() == 0) {
        ret.setAllowMode(true);
        features.add(WILDCARD);
      }
      
      ret.setFeatures(features);
    } else {
      // If the <features> block was not specified, all features are allowed
      ret.setAllowMode(true);
      features.add(WILDCARD);
      ret.setFeatures(features);
    }

    return ret;
    
  }

  void setFeatures(List data) {
    this.features = data;
  }

  void setAllowMode(boolean value) {
    this.allowMode = value;
  }
}
