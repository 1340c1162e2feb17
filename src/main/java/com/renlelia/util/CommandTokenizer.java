/*
 * Walks the command once, character by character, holding the current token, whether one has
 * begun, and the open quote character. The nested Builder only carries the string into the
 * constructor.
 */
package com.renlelia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into its arguments at white space; quotes hold white space together and are dropped.
 */
public class CommandTokenizer
{
  private final String command;

  private CommandTokenizer(Builder builder)
  { command = builder.command; }

  public List<String> tokenize()
  {
    List<String> tokens = new ArrayList<>();
    StringBuilder token = new StringBuilder();
    boolean inToken = false;
    char quote = 0;
    for (char c : command.toCharArray())
    {
      // Inside quotes every character, white space included, is literal until the same quote
      // character closes them. The other quote kind is kept as text.
      if (quote != 0)
      {
        if (c == quote)
          quote = 0;
        else
          token.append(c);
      }
      else if (c == '"' || c == '\'')
      {
        // Opening a quote starts a token even if nothing follows, so "" yields an empty argument.
        // Quoted and unquoted text join, so a"b c" yields ab c.
        quote = c;
        inToken = true;
      }
      else if (Character.isWhitespace(c))
      {
        if (inToken)
          tokens.add(token.toString());
        token.setLength(0);
        inToken = false;
      }
      else
      {
        token.append(c);
        inToken = true;
      }
    }
    if (inToken)
      tokens.add(token.toString());
    return tokens;
  }

  public static class Builder
  {
    private final String command;

    public Builder(String command)
    { this.command = command; }

    public CommandTokenizer build()
    { return new CommandTokenizer(this); }
  }
}
