/*
 * Parses comma-separated integer ranges into {low, high} pairs and replaces ${name} placeholders
 * in text with values from a map.
 */
package net.sf.ralnorex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TextUtil {
  
  /**
   * "1-3, 7" gives {1,3} and {7,7}, and "-4--2" gives {-4,-2}. Bounds are not reordered, so "5-2"
   * stays {5,2}. Empty items are dropped, so a blank string gives an empty list.
   */
  public static List<int[]> parseIntervals(String s) {
    return Arrays
        .asList(s.trim().split("\\s*,\\s*"))
        .stream()
        .filter(x -> x != null && !x.isEmpty())
        .map(x -> {
          final int sep = x.indexOf('-', 1);
          int a, b;
          // The first dash after position 0 separates bounds, so "-4" is the single value -4.
          // A non-number throws NumberFormatException.
          if (sep > 0) {
            final String sa = x.substring(0, sep).trim();
            final String sb = x.substring(sep + 1).trim();
            a = Integer.parseInt(sa);
            b = Integer.parseInt(sb);
          } else {
            a = b = Integer.parseInt(x);
          }
          return new int[] {a, b};
        })
        .collect(Collectors.toList());
  }
  
  /**
   * The name is trimmed and must start with a letter or underscore; otherwise
   * IllegalArgumentException is thrown before any substitution.
   */
  public static String subst(String s, String varName, String value) {
    varName = varName.trim();
    if (!varName.matches("^[_a-zA-Z]+[_a-zA-Z0-9]*")) {
      throw new IllegalArgumentException("Invalid syntax: " + varName);
    }
    return subst(s, Collections.singletonMap(varName, value));
  }
  
  public static String subst(String s, Map<?, ?> properties) {
    // Whitespace is allowed between the symbols, so "$ { name }" matches just as "${name}" does.
    final Pattern p = Pattern.compile("\\$\\s*\\{\\s*([_a-zA-Z]+[_a-zA-Z0-9]*)\\s*\\}");
    final Matcher m = p.matcher(s);
    final StringBuffer sb = new StringBuffer();
    while (m.find()) {
      final String key = m.group(1);
      Object value = properties.get(key);
      // A placeholder whose key is absent is left as written. A key mapped to null is replaced by
      // the text "null".
      if (value == null && !properties.containsKey(key)) continue;
      // quoteReplacement makes '$' and '\' in the value literal rather than group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
  
}
