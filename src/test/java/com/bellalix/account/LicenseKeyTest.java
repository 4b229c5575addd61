/*
 * Checks that LicenseKey rejects a missing file and a key that fails its check, by the error
 * number each message starts with.
 */
package com.bellalix.account;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/** A licence file must validate before anything is served. */
public class LicenseKeyTest {

  /**
   * Returns the rejection message; a licence that is accepted fails the test instead.
   */
  static String errorOf(String licenseFile) {
    try {
      new LicenseKey(licenseFile, 1.0, Calendar.getInstance());
    } catch (LicenseException le) {
      return le.getMessage();
    }
    fail("licence accepted: " + licenseFile);
    return null;
  }

  @Test
  public void missingFileIsError1260() {
    String message = errorOf("no-such-licence.lic");
    assertTrue(message, message.startsWith("Error 1260"));
  }

  @Test
  public void keyThatFailsItsCheckIsError1270() throws Exception {
    File file = File.createTempFile("bhawk", ".lic");
    file.deleteOnExit();
    // A licence in the expected three-line layout whose key does not pass.
    Files.write(file.toPath(), "\"Jane Doe\"\nAcme Inc\n\"ABCDE1234FGHIJ01KLMNO02PQRSTUVWX\"\n".getBytes("ISO-8859-1"));
    String message = errorOf(file.getPath());
    assertTrue(message, message.startsWith("Error 1270"));
  }
}
