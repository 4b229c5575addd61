package com.bellalix.account;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

class Domains {
  // String representing a wildcard entry
  private static String WILDCARD = "*";

  private List domains;

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[Domains ");
    buf.append(domains);
    buf.append("]");

    return buf.toString();
  }

  /**
   * Check whether the provided domain is allowed to call the service or not.
   * Note that if no domains are defined, all are allowed.
   * @param referrer The name of the page's referring domain
   * @return True if the domain is allowed; false if not
   */
  boolean isDomainAllowed(String referrer) {
    // No referrer or a wildcard entry allows everything.
    if (referrer == null || domains.contains(WILDCARD)) {
      return true;
    }

    try {
      // Get just the host name piece of the referrer
      String referrerDomain = (new URL(referrer)).getHost().toLowerCase();

      for (Iterator i = domains.iterator(); i.hasNext(); ) {
        String domain = ((String)i.next()).toLowerCase();

        // This is a match if either the full referrer matches, or the end
        // part (with a preceding '.') matches.
        if (referrerDomain.equals(domain) || referrerDomain.endsWith("." + domain)) {
          return true;
        }
      }

      // Also allow requests from local development hosts (localhost, *.local).
      if (referrerDomain.equals("127.0.0.1") || referrerDomain.equals("localhost"))
        return true;

      if (referrerDomain.endsWith(".local"))
        return true;
    } catch (MalformedURLException mue) {
      // If referring URL can't be parsed as a URL, just allow it.
      return true;
    }

    return false;
  }

  /**
   * Check the account data for a <domains> block and create a Domains object
   * for the specified account if so.
   */
  static Domains parseDomains(Element domainsElement) {
    Domains ret = new Domains();

    // Start with an empty list.
    List domains = new ArrayList();

    // If we have a <domains> element to parse
    if (domainsElement != null) {
      List allow = domainsElement.getChildren("allow");

      Iterator i = allow.iterator();

      while (i.hasNext()) {
        Element domainElement = (Element)i.next();
        domains.add(domainElement.getTextTrim());
      }

      // If no domains were listed, allow all of them.
      if (domains.size() == 0) {
        domains.add(WILDCARD);
      }
      
      ret.setDomains(domains);
    } else {
      // If the <domains> block was not specified, all domains are allowed
      domains.add(WILDCARD);
      ret.setDomains(domains);
    }

    return ret;
  }

  void setDomains(List data) {
    this.domains = data;
  }
}
