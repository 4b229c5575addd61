package com.bellalix.account;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Manages the process of updating the Account collection when the config file
 * is changed.
 */
class AccountRegistry implements StatsUpdater {
  /**
   * Null until the first successful update; keyed by account ID and replaced as a whole, never
   * edited in place.
   */
  private Map accounts;

  /**
   * Debugging representation.
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[Accounts ");

    if (accounts != null) {
      for (Iterator i = accounts.keySet().iterator(); i.hasNext(); ) {
        // Entries are appended back to back with no separator, in HashMap order.
        buf.append(accounts.get(i.next()));
      }
    }

    buf.append("]");

    return buf.toString();
  }
        
  /**
   * Parse the XML Element representing account info into properly initialized
   * Account instances.
   * @param accountsElement The XML element containing all of the account elements.
   */
  static AccountRegistry parseAccounts(Element accountsElement) {
    AccountRegistry ret = new AccountRegistry();

    // Parse the accounts into the Map
    Map newAccounts = new HashMap();

    for (Iterator i = accountsElement.getChildren("account").iterator(); i.hasNext();) {
      // Get the current account element and parse the appropriate data from it
      Element accountElement = (Element)i.next();
      Account account = Account.fromElement(accountElement);
      
      // It's valid to have no valid account information in an element; it
      // just isn't put in the Map.
      if (account != null) {
        // A later element with the same ID replaces an earlier one.
        newAccounts.put(account.getId(), account);
      }
    }

    ret.setAccounts(newAccounts);
    
    return ret;
  }

  /**
   * Returns the appropriate account data for the specified ID.
   * @param accountId The account ID to find.
   * @return An Account instance.
   */
  Account getAccount(String accountId) {
    // An empty map counts as not loaded, so a config with no usable accounts also allows every
    // request.
    if (accounts == null || accounts.isEmpty()) {
      // If accounts information has not yet been loaded, return an instance
      // that allows all requests.
      return new AllowAllAccount(accountId);
    }

    Account account = (Account)accounts.get(accountId);
    
    if (account == null) {
      // Return an "unknown account" instance if no data was found
      return new UnknownAccount(accountId);
    }

    return account;
  }
  
  private void setAccounts(Map accounts) {
    this.accounts = accounts;
  }

  public boolean update(String xml) {
    try {
      // Initialize the JDOM Document that will be parsed, without resolving
      // external entities.
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // A parse failure throws before accounts is reassigned, so the previously loaded data stays
      // in effect.
      Document accountsDoc = builder.build(new StringReader(xml));

      // Get the top-level element of the document, representing the <accounts>
      // config file.
      Element root = accountsDoc.getRootElement();

      // Parse the data from the file and assign it to the member variables
      this.accounts = AccountRegistry.parseAccounts(root).accounts;

      // Log that the file was updated
      Logger.log("Updated accounts data at " + new Date());

      // True only when new data replaced the old; both failure paths leave the registry unchanged.
      return true;
    } catch (IOException ioe) {
      Logger.log("IOException reading new account data: " + ioe.getMessage());
      return false;
    } catch (JDOMException jde) {
      Logger.log("JDOMException reading new account data: " + jde.getMessage());
      return false;
    }
  }
}
