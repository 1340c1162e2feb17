/*
 * Drives the web service through MockMvc against a full Spring Boot context. It covers the soffice
 * server check, the command map, command conversions of uploaded files and soffice conversions. It
 * also checks that failures come back as HTTP 500 with JSON whose message field holds the failure
 * text.
 */
package com.renlelia.ws.converter;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public class ConverterWebServiceTests
{
  @Autowired
  private MockMvc mvc;

  @Test
  public void sofficeRunsWithTheService() throws Exception
  {
    // The check endpoint's body must be exactly the text true.
    mvc.perform(get("/soffice/check-server"))
        .andExpect(status().isOk())
        .andExpect(content().string("true"));
  }

  @Test
  public void commandMapListsShippedCommands() throws Exception
  {
    mvc.perform(get("/command-map"))
        .andExpect(status().isOk())
        .andExpect(jsonPath("$.iconv").value("iconv -f {charset} -t UTF-8 {infile}"));
  }

  @Test
  public void convertRunsCommandOnUpload() throws Exception
  {
    // The upload is ISO-8859-1 bytes and the charset parameter names that encoding. The output
    // must be the same word in UTF-8, where é takes two bytes instead of one.
    mvc.perform(upload("/convert/iconv", "café".getBytes(StandardCharsets.ISO_8859_1)).param("charset", "ISO-8859-1"))
        .andExpect(status().isOk())
        .andExpect(content().bytes("café".getBytes(StandardCharsets.UTF_8)));
    // Builds its own part whose original name has a dot followed by a space, not the in.txt from
    // upload. The expected base64 of Hello ends with a newline.
    mvc.perform(fileUpload("/convert/base64").file(new MockMultipartFile("file", "notes.v1 final", null, "Hello".getBytes(StandardCharsets.UTF_8))))
        .andExpect(status().isOk())
        .andExpect(content().string("SGVsbG8=\n"));
  }

  @Test
  public void convertAnswersErrorsAsJson() throws Exception
  {
    // An unknown command name and a command that exits with a non-zero code both answer 500 with
    // the failure text under message.
    mvc.perform(upload("/convert/nothing", new byte[1]))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.message").value("unknown command nothing"));
    mvc.perform(upload("/convert/iconv", new byte[1]).param("charset", "NO-SUCH-CHARSET"))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.message").value("command iconv failed with exit code 1"));
  }

  @Test
  public void sofficeConvertsTextToPdf() throws Exception
  {
    // A plain-text upload is converted by soffice, and the response must declare application/pdf.
    byte[] pdf = mvc.perform(upload("/soffice", "Hello".getBytes(StandardCharsets.UTF_8)).param("sourcetype", "text/plain").param("targettype", "application/pdf"))
        .andExpect(status().isOk())
        .andExpect(content().contentType("application/pdf"))
        .andReturn().getResponse().getContentAsByteArray();
    // Only the first four bytes are compared, the %PDF header that every PDF file starts with.
    assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
  }

  @Test
  public void sofficeAnswersUnknownTypeAndMissingConversionAsJson() throws Exception
  {
    // An unknown source type and a pair soffice cannot convert between both give the same generic
    // message.
    mvc.perform(upload("/soffice", new byte[1]).param("sourcetype", "text/nothing").param("targettype", "application/pdf"))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.message").value("soffice failure"));
    mvc.perform(upload("/soffice", new byte[1]).param("sourcetype", "application/pdf").param("targettype", "text/plain"))
        .andExpect(status().isInternalServerError())
        .andExpect(jsonPath("$.message").value("soffice failure"));
  }

  /**
   * Wraps the content as the multipart part named file, with original name in.txt and no content
   * type.
   */
  private static MockMultipartHttpServletRequestBuilder upload(String path, byte[] content)
  { return fileUpload(path).file(new MockMultipartFile("file", "in.txt", null, content)); }
}
