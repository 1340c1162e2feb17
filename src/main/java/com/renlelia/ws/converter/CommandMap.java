/*
 * Holds the configured named command templates and turns one into an argument list for an external
 * process. The constructor copies the `converter.commands` properties into a private map once.
 * `contains` and `commandMap` only read that map. `get` tokenizes a template and fills each
 * token's placeholders from the request values.
 */
package com.renlelia.ws.converter;

import com.renlelia.util.CommandTokenizer;
import com.renlelia.util.KeyFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.ApplicationScope;

@Component
@ApplicationScope
public class CommandMap
{
  /**
   * Keys are command names and values are unexpanded templates; the map is filled only in the
   * constructor.
   */
  private final Map<String, String> commands = new HashMap<>();

  @Autowired
  protected CommandMap(ConverterProperties converterProperties)
  {
    converterProperties.getCommands().entrySet().stream().forEach(
        (e) -> {
          // Properties entries are typed Object, hence the casts.
          commands.put((String) e.getKey(), (String) e.getValue());
        }
    );
  }

  public Map<String, String> commandMap()
  { return Collections.unmodifiableMap(commands); }

  public boolean contains(String command)
  { return commands.containsKey(command); }

  public List<String> get(String command, String locale, String charset, String sourceType, String targetType, String infile)
  {
    String format = commands.get(command);
    // An unknown name throws IllegalArgumentException here, whereas CommandProcessor.checkCommand
    // throws ConversionException.
    if (format == null)
      throw new IllegalArgumentException("no such command: " + command);

    // These five keys are the only placeholder names a command template can refer to.
    Map<String, String> args = new HashMap<>();
    args.put("locale", locale);
    args.put("charset", charset);
    args.put("src-content-type", sourceType);
    args.put("tgt-content-type", targetType);
    args.put("infile", infile);
    List<String> osCommand = new ArrayList<>();
    // Each token becomes exactly one list element after substitution, so a substituted value
    // containing spaces still stays a single argument.
    for (String arg : new CommandTokenizer.Builder(format).build().tokenize())
      osCommand.add(KeyFormat.format(arg, args));
    return osCommand;
  }
}
