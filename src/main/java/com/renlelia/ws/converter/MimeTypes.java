/*
 * Inverts the configured class-to-MIME-types lists into a lookup from one MIME type to its class
 * name, which SofficeClient uses to choose a conversion.
 */
package com.renlelia.ws.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MimeTypes
{
  private final Map<String, String> types = new HashMap<>();

  @Autowired
  protected MimeTypes(ConverterProperties props)
  { this(props.mimeTypes); }

  private MimeTypes(Map<String, List<String>> mimeTypes)
  {
    for(Map.Entry<String, List<String>> e : mimeTypes.entrySet())
    {
      for(String type : e.getValue())
        types.put(type, e.getKey());
    }
  }

  /**
   * Exact string match that yields null for unlisted types; parameters such as "; charset=..." are
   * not stripped.
   */
  public String typeOf(String mimeType)
  { return types.getOrDefault(mimeType, null); }
}
