package com.bellalix.account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to implement parsing of a query string.
 */
public class QueryStringParser {
  
  /**
   * Helper function to split a string on ampersands and return the individual
   * query name=value elements as a List of Strings.
   *
   * Instead of using StringTokenizer, it uses indexOf to find each '&' instance
   * and add in strings.
   * @param query The query string to split.
   * @return A List of name=value elements.
   */
  private static List splitOnAmpersand(String query) {
    // The result always has at least one element: an empty query gives one empty string, and
    // "a=1&&b=2" gives an empty element between the pairs.
    List queryParams = new ArrayList();

    // The start of the current data elements
    int start = 0;
    
    // The start position moves past each '&' found.
    for (int cur = query.indexOf('&'); cur >= 0; cur = query.indexOf('&', start)) {
      // Add the current token
      queryParams.add(query.substring(start, cur));

      // Reset to search at the next character
      start = cur + 1;
    }

    // Add the remainder of the string after the last '&' found (if any)
    queryParams.add(query.substring(start));

    return queryParams;
  }

  /**
   * Helper method to perform URL decoding on an individual query param.
   * Returns a decoded form of the input string.
   *
   * The parameter is the string to be decoded.  The second parameter is a
   * StringBuffer that is reused between calls to save allocation overhead.
   * @param str The string to be decoded.
   * @param buf The StringBuffer to use.
   * @return The decoded string.
   */
  private static String urlDecode(String str, StringBuffer buf) {
    // If contains no URL-encoded characters, trivial.
    if (str.indexOf('%') == -1 && str.indexOf('+') == -1)
      return str;

    // The buffer is shared across calls, so it is cleared before reuse.
    buf.setLength(0);
    int len = str.length();
    // The bytes of a run of %XX escapes, UTF-8 encoded characters
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    
    for (int i = 0; i < len; i++) {
      char ch = str.charAt(i);
      // Pending escape bytes are decoded only when a non-escape character arrives, so a run like
      // "%C3%A9" becomes one character built from both bytes rather than two broken ones.
      if (ch != '%')
        appendUtf8(bytes, buf);
      switch (ch) {
      case '+':
        // Plus signs are replaced with spaces
        buf.append(' ');
        break;
      case '%':
        // Percent sign has the next two characters representing a hex value
        try {
          bytes.write(Integer.parseInt(str.substring(i+1, i+3), 16));
        } catch (NumberFormatException nfe) {
          // A non-hex character after a percent sign rejects the whole query.
          throw new IllegalArgumentException();
        } catch (StringIndexOutOfBoundsException oob) {
          // If there were not two characters after the %, it's malformed.
          // The rest of the string is appended as is.
          appendUtf8(bytes, buf);
          // rest begins at the percent sign, so "a%4" decodes to "a%4".
          String rest = str.substring(i);
          buf.append(rest);
          if (rest.length() == 2)
            i++;
        }
        // Skips the two hex digits; after a truncated escape this moves i past the end and stops
        // the loop.
        i += 2;
        break;
      default:
        // Any other character is just appended (in char form).
        buf.append(ch);
      }
    }
    // Decodes any escape bytes left at the very end of the string.
    appendUtf8(bytes, buf);

    return buf.toString();
  }

  /** Appends the collected bytes to the buffer as UTF-8 text, and empties them. */
  private static void appendUtf8(ByteArrayOutputStream bytes, StringBuffer buf) {
    if (bytes.size() == 0)
      return;
    // Bytes that are not valid UTF-8 turn into replacement characters rather than an error.
    buf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    bytes.reset();
  }

  /**
   * Parse the query string into the param-value pairs it represents,
   * and return those as an appropriate Map.
   *
   * The parameter passed in should be in the format of name=value pairs,
   * separated by ampersands.  Each pair will be added to a Map, and the Map
   * returned.
   * @param query The query string to be parsed.  Must not be null.
   * @return A Map containing the value from the parsed string.
   */
  public static Map parseQueryString(String query) {
    if (query == null)
      throw new IllegalArgumentException();
    
    Map ret = new HashMap();

    // Use the same StringBuffer instance for decoding
    StringBuffer buf = new StringBuffer();

    // An empty query splits into one empty element, which is rejected below for lacking '='.
    List queryParams = splitOnAmpersand(query);

    for (Iterator i = queryParams.iterator(); i.hasNext(); ) {
      // Get the param, which must be a key=value pair.
      String param = (String)i.next();
      // Only the first '=' splits, so "a=b=c" maps "a" to "b=c", and "a=" gives an empty value.
      int pos = param.indexOf('=');

      // Key without value is rejected.
      if (pos == -1)
        throw new IllegalArgumentException();

      // Split into key & value, decode them both, and add the pair to the Map.
      String name = urlDecode(param.substring(0, pos), buf);

      String value = urlDecode(param.substring(pos + 1, param.length()), buf);
        
      // A repeated name keeps its last value.
      ret.put(name, value);
    }

    return ret;
  }
}
