/*
 * Exposes HTTP endpoints that convert an uploaded file either with a configured external command
 * or through SofficeClient, and that report the command map and the soffice server state. Both
 * conversion endpoints follow the same sequence. The upload is written to a temp input file
 * carrying the original suffix, and an empty temp output file is created. The converter then runs,
 * the output is streamed back with the target type as content type, and both temp files are
 * deleted in a finally block. I/O failures are rethrown as ConversionException, which
 * ConverterServiceExceptionHandler renders as a 500 response.
 */
package com.renlelia.ws.converter;

import com.renlelia.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ConverterController
{
  private static final Logger LOG = LoggerFactory.getLogger(ConverterController.class);

  /**
   * Fallback for a missing sourcetype or targettype; its string form is
   * "application/octet-stream".
   */
  private static final MediaType DEFAULT_CONTENT_TYPE = MediaType.APPLICATION_OCTET_STREAM;

  @Autowired
  private CommandProcessor commandProcessor;

  @Autowired
  private SofficeClient sofficeClient;

  @RequestMapping("/command-map")
  public ResponseEntity<Map<String, String>> commandMap()
  { return ResponseEntity.ok(commandProcessor.commandMap()); }

  @RequestMapping("/convert/{command}")
  public void convert(
      @PathVariable("command")                            String                command,
      @RequestParam(value = "sourcetype", required=false) Optional<String>      sourceType,
      @RequestParam(value = "targettype", required=false) Optional<String>      targetType,
      @RequestParam(value = "locale",     required=false) Optional<String>      locale,
      @RequestParam(value = "charset",    required=false) Optional<String>      charset,
      @RequestParam("file")                               MultipartFile         mpFile,
      HttpServletResponse response
  )
  {
    // Checked before any temp file is created, so an unknown command fails without touching the
    // disk.
    commandProcessor.checkCommand(command);

    try
    {
      // The temp input file gets the upload's suffix, so the command sees the same file extension
      // as the uploaded name.
      String suffix = FileUtil.getSuffix(Paths.get(mpFile.getOriginalFilename()));
      Path infile = Files.createTempFile("cws-in", suffix);
      // A null suffix makes createTempFile use ".tmp".
      Path outfile = Files.createTempFile("cws-out", null);

      // The inner try guarantees both temp files are removed even when the conversion or the copy
      // to the response throws.
      try
      {
        mpFile.transferTo(infile.toFile());
        // Defaults: octet-stream for both types, the JVM default locale (for example "en_US") and
        // the "UTF-8" charset.
        commandProcessor.process(command, infile, outfile, sourceType.orElse(DEFAULT_CONTENT_TYPE.toString()), targetType.orElse(DEFAULT_CONTENT_TYPE.toString()), locale.orElse(Locale.getDefault().toString()), charset.orElse("UTF-8"));

        // The content type echoes the requested target type, not anything detected from the
        // produced file.
        response.setContentType(targetType.orElse(DEFAULT_CONTENT_TYPE.toString()));
        // The length is taken from the finished output file, so it is known before any bytes are
        // streamed.
        response.setContentLengthLong(Files.size(outfile));
        response.setHeader("Content-Disposition", "inline");
        Files.copy(outfile, response.getOutputStream());
      }
      finally
      {
        Files.deleteIfExists(infile);
        Files.deleteIfExists(outfile);
      }
    } catch (IOException e) {
      LOG.error("command failed: " + command, e);
      throw new ConversionException("command failure", e);
    } catch (InterruptedException e) {
      LOG.error("command interrupted: " + command, e);
      throw new ConversionException("command interrupted: " + command);
    }
  }

  @RequestMapping("/soffice/check-server")
  public ResponseEntity<Boolean> sofficeCheck()
  { return ResponseEntity.ok(sofficeClient.checkServer()); }

  /**
   * Unlike /convert, sourcetype and targettype are required here, because SofficeClient maps both
   * through MimeTypes to choose an export filter.
   */
  @RequestMapping("/soffice")
  public void soffice(
      @RequestParam("sourcetype") String        sourceType,
      @RequestParam("targettype") String        targetType,
      @RequestParam(value = "locale",     required=false) Optional<String>      locale,
      @RequestParam(value = "charset",    required=false) Optional<String>      charset,
      @RequestParam("file")                               MultipartFile         mpFile,
      HttpServletResponse response
  )
  {
    try
    {
      String suffix = FileUtil.getSuffix(Paths.get(mpFile.getOriginalFilename()));
      Path infile = Files.createTempFile("cws-in", suffix);
      Path outfile = Files.createTempFile("cws-out", null);

      try
      {
        mpFile.transferTo(infile.toFile());
        // Unknown or unsupported type pairs arrive as IOException from convert and are handled by
        // the catch below.
        sofficeClient.convert(infile, sourceType, outfile, targetType);

        response.setContentType(targetType);
        response.setContentLengthLong(Files.size(outfile));
        response.setHeader("Content-Disposition", "inline");
        Files.copy(outfile, response.getOutputStream());
      }
      finally
      {
        Files.deleteIfExists(infile);
        Files.deleteIfExists(outfile);
      }
    } catch (IOException e) {
      LOG.error("soffice failed", e);
      throw new ConversionException("soffice failure", e);
    }
  }
}
