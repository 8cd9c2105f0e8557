package unnamed;

public final class StringUtil {
  /**
   * Replaces non-overlapping matches from left to right. For example, ("a-b-c", "-", "+") gives
   * "a+b+c". If there is no match, the source is returned as is.
   */
  public static String replaceAll(String source, String placeholder,
      String replacement) {

    // loop through the occurrences of placeholder in source
    int from = 0;
    int index = source.indexOf(placeholder, from);
    if (index != -1) {
      StringBuffer buffer = new StringBuffer();
      do {
        buffer.append(source.substring(from, index)).append(
            replacement);
        from = index + placeholder.length();
        index = source.indexOf(placeholder, from);
      } while (index != -1);

      buffer.append(source.substring(from));
      source = buffer.toString();
    }
    return source;
  }
  /**
   * Besides the five named entities, chars 128..255 are written as "&#x00" plus their hex value.
   * For example, 0xE9 becomes "&#x00e9;". Chars above 255 are written with their full hex value,
   * and all others are copied unchanged.
   */
  public static String escapeXml(String xmlStr) {
    char[] chars = xmlStr.toCharArray();
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '&') {
        buffer.append("&amp;");
      } else if (chars[i] == '<') {
        buffer.append("&lt;");
      } else if (chars[i] == '>') {
        buffer.append("&gt;");
      } else if (chars[i] == '\"') {
        buffer.append("&quot;");
      } else if (chars[i] == '\'') {
        buffer.append("&apos;");
      } else {

        String unicodeStr = Integer.toHexString(chars[i]);
        if (unicodeStr.length() == 2 && chars[i] > 127) {
          // it's high ASCII
          buffer.append("&#x").append("00").append(unicodeStr)
              .append(";");
        } else if (unicodeStr.length() > 2) {
          // character beyond one byte, written as its unicode value
          buffer.append("&#x").append(unicodeStr).append(";");
        } else {
          // normal character
          buffer.append(chars[i]);
        }
      }
    }

    // An empty result becomes a single space.
    if (buffer.length() == 0) {
      buffer.append(" ");
    }

    return buffer.toString();
  }
  /**
   * Places the point fraction digits from the right. For example, (12345, 2) gives "123.45" and
   * (45, 2) gives "0.45" and (4, 2) "0.04". A fraction of 0 leaves the digits unchanged.
   */
  public static String formatDecimal(long decimal, int fraction) {
    String decimalStr = String.valueOf(decimal);
    if (decimalStr.length() <= fraction) {
      decimalStr = new StringBuffer().append("0.")
          .append(String.valueOf(power(10, fraction - decimalStr.length())).substring(1))
          .append(decimalStr).toString();
    } else if (fraction > 0) {
      decimalStr = new StringBuffer().append(
          decimalStr.substring(0,
              decimalStr.length() - fraction).concat("."))
          .append(
              decimalStr.substring(decimalStr.length()
                  - fraction)).toString();
    }

    return decimalStr;
  }
  /**
   * ASCII letters only. Null returns false, and non-null text must be non-empty.
   */
  public static boolean startsWithLetter(String text) {
    if (text != null) {
      char first = text.charAt(0);
      if ((first >= 'a' && first <= 'z')
          || (first >= 'A' && first <= 'Z')) {
        return true;
      }
    }
    return false;
  }
  // with unit
  public static String formatSize(long bytes, int fraction) {
    // The multiplication binds before the shift. For example, 3,145,728 bytes with fraction 1
    // gives 30, which prints as "3.0 M". If the M value rounds to 0, K is used instead.
    long scaled = bytes * power(10, fraction) >> 20;
    String unit = " M";

    // small enough, show K
    if (scaled == 0) {
      scaled = bytes * power(10, fraction) >> 10;
      unit = " K";
    }

    return new StringBuffer().append(
        StringUtil.formatDecimal(scaled, fraction)).append(unit)
        .toString();
  }

  /**
   * An exponent of 0 or less returns 1.
   */
  private static int power(int base, int exponent) {
    int returnValue = 1;
    for (int i = 0; i < exponent; i++) {
      returnValue *= base;
    }

    return returnValue;
  }
}
