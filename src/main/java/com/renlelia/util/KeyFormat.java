/*
 * Rewrites the pattern into a numbered MessageFormat pattern, swapping each top-level argument
 * name for its position and gathering the map's values in that order, then formats once.
 */
package com.renlelia.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link MessageFormat} whose arguments are named instead of numbered, e.g. {@code {port,number,#}}.
 */
public final class KeyFormat
{
  private KeyFormat()
  {}

  public static String format(String format, Map<String, ?> args)
  {
    StringBuilder pattern = new StringBuilder();
    List<Object> values = new ArrayList<>();
    boolean quoted = false;
    int depth = 0;
    for (int i = 0; i < format.length(); i++)
    {
      char c = format.charAt(i);
      pattern.append(c);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && c == '{' && depth++ == 0)
      {
        // For example, {port,number,#} becomes {0,number,#} with values[0] = args.get("port"). A
        // missing key adds null.
        int end = i + 1;
        while (end < format.length() && format.charAt(end) != ',' && format.charAt(end) != '}')
          end++;
        pattern.append(values.size());
        values.add(args.get(format.substring(i + 1, end).trim()));
        // Resumes at the ',' or '}' so it is still appended, and a '}' closes the depth.
        i = end - 1;
      }
      else if (!quoted && c == '}')
        depth--;
    }
    return MessageFormat.format(pattern.toString(), values.toArray());
  }
}
