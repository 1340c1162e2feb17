/*
 * Checks named-argument formatting and command-line splitting on literal inputs.
 */
package com.renlelia.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CommandLineTests
{
  @Test
  public void keyFormatFillsNamedArguments()
  {
    Map<String, Object> args = new HashMap<>();
    args.put("port", 20020);
    args.put("src-content-type", "text/plain");
    // The quoted {x} is copied without a lookup, and MessageFormat then drops the quotes.
    assertEquals("port=20020 text/plain {x}", KeyFormat.format("port={port,number,#} {src-content-type} '{x}'", args));
  }

  @Test
  public void tokenizerKeepsQuotedWhiteSpaceAndDropsQuotes()
  {
    // The leading and doubled spaces yield no tokens, while the empty double quotes still yield an
    // empty argument.
    assertEquals(
        Arrays.asList("soffice", "--accept=socket,host=localhost;urp;", "a b", ""),
        new CommandTokenizer.Builder(" soffice  --accept=\"socket,host=localhost;urp;\" 'a b' \"\"").build().tokenize()
    );
  }
}
