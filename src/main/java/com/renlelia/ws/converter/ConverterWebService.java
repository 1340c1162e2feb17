/*
 * Spring Boot entry point for standalone runs via main and for deployment in a servlet container
 * via SpringBootServletInitializer. It enables scheduling and the binding of ConverterProperties.
 * On container startup it first logs the version. `configure` then sets spring.config.location to
 * classpath locations plus filesystem directories chosen by operating system and user home.
 */
package com.renlelia.ws.converter;

import com.renlelia.util.AboutHelper;
import com.renlelia.util.OSUtil;
import com.renlelia.web.util.AppserverUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties(ConverterProperties.class)
public class ConverterWebService extends SpringBootServletInitializer
{
  private static final Logger LOG = LoggerFactory.getLogger(ConverterWebService.class);

  @Override
  public void onStartup(ServletContext servletContext) throws ServletException
  {
    // Logged before super.onStartup, so the version appears ahead of the application context
    // startup output.
    AboutHelper.logDisplayVersion(LOG);
    super.onStartup(servletContext);
  }

  @Override
  protected SpringApplicationBuilder configure(SpringApplicationBuilder builder)
  {
    LOG.info("operating system is {}Windows", OSUtil.isWindows() ? "" : "not ");
    LOG.info("application server is {}", AppserverUtil.getAppserverType());

    // Assigned on both branches below.
    String confExtra; // OS specific configuration locations
    String confAppData = ""; // Optional location on Windows
    if (OSUtil.isWindows())
    {
      confExtra = "file:d:/usr/etc/converter-ws/";
      try
      {
        // The variable may be unset, and a SecurityException from reading it is ignored; either
        // way confAppData stays empty.
        String appData = System.getenv("LOCALAPPDATA");
        if (appData != null)
          confAppData = ",file:" + appData + "/ExampleVendor/converter-ws/";
      }
      catch(SecurityException e)
      {}
    }
    else
      confExtra = "file:/usr/export/etc/converter-ws/,file:/etc/converter-ws/";

    final String confHome = "file:" + System.getProperty("user.home") + "/.converter-ws/";
    // confAppData already starts with a comma, so it is appended directly; for example, on Linux
    // with home /home/u this yields
    // "classpath:/,classpath:/config,file:/usr/export/etc/converter-ws/,file:/etc/converter-ws/,file:/home/u/.converter-ws/".
    String confPath = "classpath:/,classpath:/config," + confExtra + "," + confHome + confAppData;

    LOG.info("configuration path: " + confPath);

    // This applies only to the servlet-container path; main calls SpringApplication.run directly
    // and never goes through configure.
    return builder
        .properties("spring.config.location:" + confPath)
        .sources(ConverterWebService.class);
  }

  public static void main(String[] args)
  { SpringApplication.run(ConverterWebService.class, args); }
}
