/*
 * Binds configuration under the `converter` prefix: command templates, soffice server settings and
 * MIME type groupings. Spring Boot fills it through the setters. CommandMap, MimeTypes and
 * SofficeClient each read their part once in their constructors, so later changes to these objects
 * are not seen by them.
 */
package com.renlelia.ws.converter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("converter")
public class ConverterProperties
{
  /**
   * Command name to command template, consumed by CommandMap.
   */
  Properties commands = new Properties();

  SofficeConfig soffice = new SofficeConfig();

  /**
   * Maps a type class name to the list of MIME types in that class; MimeTypes inverts this into a
   * per-MIME-type lookup.
   */
  Map<String, List<String>> mimeTypes = new HashMap<>();

  public Properties getCommands()
  { return commands; }

  public void setCommands(Properties commands)
  { this.commands = commands; }

  public SofficeConfig getSoffice()
  { return soffice; }

  public void setSoffice(SofficeConfig soffice)
  { this.soffice = soffice; }

  public Map<String, List<String>> getMimeTypes()
  { return mimeTypes; }

  public void setMimeTypes(Map<String, List<String>> mimeTypes)
  { this.mimeTypes = mimeTypes; }

  /**
   * A non-static inner class, so each instance belongs to an enclosing ConverterProperties.
   */
  public class SofficeConfig
  {
    /**
     * Localhost port on which the server accepts UNO connections; it also fills the {port,...}
     * placeholder of serverStart and the URL built in SofficeClient.connect.
     */
    int port = 2002;
    /**
     * SofficeClient fills {port,...} and {tmpdir} before tokenizing; {tmpdir} becomes the
     * instance's private profile directory.
     */
    String serverStart = "/usr/lib/libreoffice/program/soffice --accept=\"socket,host=localhost,port={port,number,#};urp;\" -env:\"UserInstallation=file://{tmpdir}\" --display :1 --headless --invisible --norestore --nologo --nofirststartwizard";
    String log = "/var/log/soffice.log";
    /**
     * Seconds SofficeClient waits after launching the server before checking that it is still
     * alive.
     */
    int graceTime = 3;

    /**
     * Source type class to a map of target type class to export filter name.
     */
    Map<String, Map<String, String>> conversions = new HashMap<>();

    public int getPort()
    { return port; }

    public void setPort(int port)
    { this.port = port; }

    public String getServerStart()
    { return serverStart; }

    public void setServerStart(String serverStart)
    { this.serverStart = serverStart; }

    public String getLog()
    { return log; }

    public void setLog(String log)
    { this.log = log; }

    public int getGraceTime()
    { return graceTime; }

    public void setGraceTime(int graceTime)
    { this.graceTime = graceTime; }

    public Map<String, Map<String, String>> getConversions()
    { return conversions; }

    public void setConversions(Map<String, Map<String, String>> conversions)
    { this.conversions = conversions; }
  }
}
