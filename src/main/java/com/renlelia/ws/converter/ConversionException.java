/*
 * Unchecked exception carrying a conversion failure message, with or without its cause.
 */
package com.renlelia.ws.converter;

/**
 * A failed conversion, answered by ConverterServiceExceptionHandler.
 */
public class ConversionException extends RuntimeException
{
  public ConversionException(String message)
  { super(message); }

  public ConversionException(String message, Throwable cause)
  { super(message, cause); }
}
