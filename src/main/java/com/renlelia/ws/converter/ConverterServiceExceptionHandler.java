/*
 * Turns any RuntimeException escaping a controller into a 500 response. The response body is a map
 * with timestamp, exception class, status code, reason phrase, request path and message.
 */
package com.renlelia.ws.converter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Extends ResponseEntityExceptionHandler.
 */
@ControllerAdvice
public class ConverterServiceExceptionHandler extends ResponseEntityExceptionHandler
{
  /**
   * The handled type is taken from the parameter, so ConversionException and every other unchecked
   * exception reaching here get status 500.
   */
  @ExceptionHandler
  protected ResponseEntity<Object> handleRuntimeException(RuntimeException ex, WebRequest request)
  { return handleConversionException(ex, request, HttpStatus.INTERNAL_SERVER_ERROR); }

  /**
   * Hands the custom map to the base class's handleExceptionInternal as the response body.
   */
  private ResponseEntity<Object> handleConversionException(
      RuntimeException ex,
      WebRequest       request,
      HttpStatus       status
  )
  { return handleExceptionInternal(ex, errorAttributes(ex, status, request), new HttpHeaders(), status, request); }

  /**
   * Builds the error body returned to the client.
   */
  private Map<String, Object> errorAttributes(Exception ex, HttpStatus status, WebRequest request)
  {
    Map<String, Object> ea = new HashMap<>();
    // Milliseconds since the epoch, not a formatted date.
    ea.put("timestamp", System.currentTimeMillis());
    ea.put("exception", ex.getClass().getName());
    ea.put("status", status.value());
    ea.put("error", status.getReasonPhrase());
    // Uses the request URI for servlet requests and falls back to the context path for any other
    // request type.
    ea.put(
        "path",
        request instanceof ServletWebRequest
          ? ((ServletWebRequest) request).getRequest().getRequestURI()
          : request.getContextPath()
    );
    // The exception message reaches the client unchanged, for example "unknown command foo".
    ea.put("message", ex.getMessage());

    return ea;
  }
}
