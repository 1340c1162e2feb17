/*
 * Runs one headless office server process per bean and converts files through its UNO API. The
 * constructor resolves the log path and creates a private temp directory. It then launches the
 * server from the configured command, waits the grace time, and connects over a localhost socket
 * to keep a component loader for every conversion. `convert` maps source and target MIME types to
 * classes and looks up an export filter name. It loads the document hidden, stores it with that
 * filter and closes it. On shutdown the process is destroyed and the temp directory removed.
 */
package com.renlelia.ws.converter;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;
import com.renlelia.util.CommandTokenizer;
import com.renlelia.util.Directories;
import com.renlelia.util.KeyFormat;
import com.renlelia.web.util.AppserverUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SofficeClient
{
  private static final Logger LOG = LoggerFactory.getLogger(SofficeClient.class);

  private final int                               port;
  private final String                            serverStart;
  private final int                               graceTime;
  private final Path                              sofficeLog;
  private final Path                              tmpDir;
  private final Map<String, Map<String, String>>  conversions;
  private final MimeTypes                         mimeTypes;

  /**
   * Set only after the process survives the grace period; null means the server was never started
   * or has been stopped.
   */
  private Process sofficeProcess = null;
  /**
   * Obtained once by connect in the constructor and used by every convert call.
   */
  private XComponentLoader componentLoader = null;

  @Autowired
  protected SofficeClient(ConverterProperties converterProperties, MimeTypes mt)
  {
    this(converterProperties.getSoffice(), mt);
  }

  private SofficeClient(ConverterProperties.SofficeConfig config, MimeTypes mt)
  {
    LOG.debug("creating SofficeClient");
    serverStart = config.getServerStart();

    Path log = Paths.get(config.getLog());
    // A relative log path is resolved against the application server's log directory, for example
    // "soffice.log" placed under it; without such a directory, construction fails.
    if (!log.isAbsolute())
    {
      Path logDir = AppserverUtil.getLogDirectory();
      if (logDir == null)
        throw new IllegalArgumentException(String.format("log directory must be absolute: %s", config.getLog()));
      log = logDir.resolve(log);
    }
    sofficeLog = log;

    port = config.getPort();
    graceTime = config.getGraceTime();
    conversions = config.getConversions();
    mimeTypes = mt;

    try
    {
      // Holds the "profile" and "work" subdirectories created by startServer and is removed in
      // onDestroy.
      this.tmpDir = Files.createTempDirectory("sod");
      startServer();
    }
    catch (IOException e)
    {
      // Wraps the checked IOException, so bean creation fails.
      throw new RuntimeException(e);
    }

    // Runs only after startServer has returned; any failure to reach the server surfaces as a
    // RuntimeException from connect.
    componentLoader = connect();
  }

  @PreDestroy
  private void onDestroy()
  {
    // The process is stopped and waited for before the directory it works in is deleted.
    stopServer();
    if (Files.isDirectory(tmpDir))
    {
      try
      { Directories.delete(tmpDir); }
      catch(IOException e)
      { LOG.warn("failed to remove directory {}", tmpDir); }
    }
  }

  private void startServer() throws IOException
  {
    // Prevents launching a second process.
    if (sofficeProcess != null)
    {
      LOG.warn("soffice already running");
      return;
    }

    LOG.debug("starting server");

    // With the default template this directory becomes the server's user installation, so its
    // settings live under this instance's temp directory.
    Path profileDir = tmpDir.resolve("profile");
    Files.createDirectories(profileDir);

    Path workDir = tmpDir.resolve("work");
    Files.createDirectories(workDir);

    Map<String, Object> args = new HashMap<>();
    args.put("port", port);
    args.put("tmpdir", profileDir.toAbsolutePath().toString());

    // Placeholders are substituted into the whole template before tokenizing, the reverse of the
    // order in CommandMap.get.
    List<String> osCommand = new CommandTokenizer
      .Builder(KeyFormat.format(serverStart, args))
      .build()
      .tokenize();

    LOG.debug("executing {}", osCommand);

    ProcessBuilder processBuilder = new ProcessBuilder(osCommand);
    // Standard output and standard error of the server both go to the same log file.
    processBuilder
      .directory(workDir.toFile())
      .redirectError(sofficeLog.toFile())
      .redirectOutput(sofficeLog.toFile());
    Process process = processBuilder.start();

    try
    {
      // graceTime is in seconds; the default 3 gives a 3000 ms sleep.
      Thread.sleep(graceTime * 1000);

      // A process that has already exited counts as a failed start, and its exit code and command
      // are logged.
      if (!process.isAlive())
      {
        LOG.error("soffice exited with exit code {}", process.exitValue());
        LOG.error("command was: " + String.join(" ", osCommand));
        throw new RuntimeException("unable to start soffice");
      }
    }
    catch(InterruptedException e)
    {}

    sofficeProcess = process;
    LOG.debug("server started");
  }

  private void stopServer()
  {
    if (sofficeProcess != null)
    {
      LOG.debug("stopping server");

      // destroy followed by waitFor ensures the process has ended before onDestroy deletes the
      // temp directory.
      sofficeProcess.destroy();
      try
      {
        sofficeProcess.waitFor();
        LOG.debug("server stopped");
      }
      catch(InterruptedException e)
      {}

      // Cleared even when waitFor was interrupted.
      sofficeProcess = null;
    }
  }

  private XComponentLoader connect()
  {
    try
    {
      // A local UNO context without bootstrap parameters, used only to resolve the remote
      // connection.
      XComponentContext componentContext = Bootstrap.createInitialComponentContext(null);

      // Must match the port in the server's accept argument; the default 2002 gives a URL
      // containing "port=2002".
      String connectionURL = String.format("uno:socket,host=localhost,port=%d;urp;StarOffice.ServiceManager", port);
      XUnoUrlResolver urlResolver = UnoUrlResolver.create(componentContext);
      Object initialObject = urlResolver.resolve(connectionURL);
      XMultiComponentFactory officeFactory = UnoRuntime.queryInterface(XMultiComponentFactory.class, initialObject);

      // To get the DefaultContext of the interface XMultiComponentFactory of the Service Manager
      XPropertySet propertySet = UnoRuntime.queryInterface(XPropertySet.class, officeFactory);
      // The remote service manager's default context is needed to create the desktop inside the
      // server process.
      Object defaultContext = propertySet.getPropertyValue("DefaultContext");

      // To get the XComponentContext interface from the context
      XComponentContext officeComponentContext = UnoRuntime.queryInterface(XComponentContext.class, defaultContext);

      // To create the Desktop with createInstanceWithContext()
      Object desktop = officeFactory.createInstanceWithContext("com.sun.star.frame.Desktop", officeComponentContext);

      // Getting the XComponentLoader from the Desktop
      return UnoRuntime.queryInterface(XComponentLoader.class, desktop);
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public boolean checkServer()
  { return sofficeProcess != null && sofficeProcess.isAlive(); }

  public void convert(Path inputFile, String sourceType, Path outputFile, String targetType) throws IOException
  {
    LOG.debug("converting {} to {}", inputFile.toString(), outputFile.toString());

    // Paths are converted to file: URLs because loadComponentFromURL and storeToURL take URLs.
    String inputUrl = inputFile.toUri().toString();
    String outputUrl = outputFile.toUri().toString();
    SofficeProperties properties = new SofficeProperties();
    try
    {
      // Example: if "text/plain" is listed under class "doc" and "application/pdf" under "pdf",
      // the filter used is conversions["doc"]["pdf"].
      String sourceClass = mimeTypes.typeOf(sourceType);
      if (sourceClass == null)
        throw new com.sun.star.lang.IllegalArgumentException("Unknown source type " + sourceType);
      String targetClass = mimeTypes.typeOf(targetType);
      if (targetClass == null)
        throw new com.sun.star.lang.IllegalArgumentException("Unknown target type " + targetType);
      String convertType = null;
      // A missing source-class row and a missing target entry both end in the same "Unable to
      // convert" error.
      Map<String, String> converterClass = conversions.getOrDefault(sourceClass, null);
      if (converterClass != null)
      {
        convertType = converterClass.getOrDefault(targetClass, null);
      }
      if (convertType == null)
        throw new com.sun.star.lang.IllegalArgumentException(String.format("Unable to convert from %s to %s", sourceType, targetType));

      properties.clear();
      // Hidden loads the document without showing a window; "_blank" with search flags 0 opens it
      // in a new frame.
      properties.add("Hidden", true);
      Object docToStore = componentLoader.loadComponentFromURL(inputUrl, "_blank", 0, properties.get());

      XStorable storable = UnoRuntime.queryInterface(XStorable.class, docToStore);

      properties.clear();
      // Overwrite is needed because the output temp file already exists when convert is called.
      properties.add("Overwrite", true);
      // The export filter looked up above decides the output format.
      properties.add("FilterName", convertType);
      storable.storeToURL(outputUrl, properties.get());

      LOG.debug("converted {} to {}", inputFile.toString(), outputFile.toString());

      // close(false) is tried first; a veto only gets logged and leaves the document open, and
      // dispose is used when the object is not closeable.
      XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, storable);
      if (closeable != null) {
        try {
          closeable.close(false);
        } catch (CloseVetoException e) {
          LOG.warn(e.getMessage(), e);
        }
      } else {
        XComponent comp = UnoRuntime.queryInterface(XComponent.class, storable);
        comp.dispose();
      }
    }
    catch (com.sun.star.lang.IllegalArgumentException | com.sun.star.io.IOException e)
    {
      LOG.error("soffice conversion failure", e);
      throw new IOException(e);
    }
  }

  /**
   * Collects UNO PropertyValue entries and returns them as the array that UNO calls take; cleared
   * and reused for the load and the store.
   */
  private static final class SofficeProperties
  {
    private final List<PropertyValue> props = new ArrayList<>();

    public void add(String name, Object value)
    {
      PropertyValue pv = new PropertyValue();
      pv.Name = name;
      pv.Value = value;
      props.add(pv);
    }

    /**
     * Builds a new array on each call, so clearing the list afterwards does not affect an array
     * already passed to UNO.
     */
    public PropertyValue[] get()
    { return props.stream().toArray(n -> new PropertyValue[n]); }

    public void clear()
    { props.clear(); }
  }
}
