/*
 * Checks how AccountRegistry answers before and after loading XML, and what each account's checks
 * return. The shared XML holds one account with a key, duration, a domain allow list, a feature
 * deny list and two limits, and one with only a feature allow list.
 */
package com.bellalix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Accounts from the XML file decide who may store what. */
public class AccountRegistryTest {
  static final String XML = "<accounts>"
      + "<account id='Acme'><key>k1</key><duration>30</duration>"
      + "<domains><allow>acme.com</allow></domains>"
      + "<features><deny>bhawkplt</deny></features>"
      + "<limits><rows>100</rows><exports>0</exports></limits></account>"
      + "<account id='open'><features><allow>retsummary</allow></features></account>"
      + "</accounts>";

  @Test
  public void getAccountAnswersByWhatIsLoaded() {
    AccountRegistry registry = new AccountRegistry();
    // With nothing loaded, any id gets an account that allows every feature.
    Account before = registry.getAccount("acme");
    assertEquals(AllowAllAccount.class, before.getClass());
    assertTrue(before.hasFeature("bhawkplt"));

    // After a load, ids are lower-cased and unknown ids get an account with no features.
    assertTrue(registry.update(XML));
    Account acme = registry.getAccount("acme");
    assertEquals(Account.class, acme.getClass());
    assertEquals("acme", acme.getId());
    Account unknown = registry.getAccount("nobody");
    assertEquals(UnknownAccount.class, unknown.getClass());
    assertFalse(unknown.hasFeature("bhawkstats"));

    // Malformed XML returns false and keeps the accounts already loaded.
    assertFalse(registry.update("<accounts><account id='x'>"));
    assertEquals(Account.class, registry.getAccount("acme").getClass());
  }

  @Test
  public void accountChecksAnswerFromItsXml() {
    AccountRegistry registry = new AccountRegistry();
    registry.update(XML);
    Account acme = registry.getAccount("acme");
    assertTrue(acme.allowsDomain("http://www.acme.com/index.html"));
    // Localhost and a missing Referer pass even under an allow list.
    assertTrue(acme.allowsDomain("http://localhost:8080/"));
    assertTrue(acme.allowsDomain(null));
    assertFalse(acme.allowsDomain("http://notacme.com/"));
    // A deny list allows every other feature, while an allow list refuses every other one.
    assertTrue(acme.hasFeature("bhawkstats"));
    assertFalse(acme.hasFeature("bhawkplt"));
    assertTrue(acme.permitsLimit("rows"));
    // A limit of 0 and an unset limit both refuse.
    assertFalse(acme.permitsLimit("exports"));
    assertFalse(acme.permitsLimit("unset"));
    assertEquals(100, acme.getLimit("rows"));
    assertTrue(acme.hasKey("k1"));
    assertFalse(acme.hasKey("k2"));
    assertEquals(30, acme.getDuration());

    Account open = registry.getAccount("open");
    assertTrue(open.hasFeature("retsummary"));
    assertFalse(open.hasFeature("bhawkstats"));
    assertTrue(open.allowsDomain("http://anywhere.example/"));
    assertFalse(open.hasKey(null));
    assertEquals(Account.DEFAULT_DURATION, open.getDuration());
  }

  /**
   * An account element without an id attribute fails the whole update.
   */
  @Test(expected = MissingAttributeException.class)
  public void accountWithoutIdIsRejected() {
    new AccountRegistry().update("<accounts><account><key>k</key></account></accounts>");
  }
}
