package com.lanvebex.catjsystem.catjsyxmlparser;

/**
 * Thrown by an ISaxParser client that cannot take a document.
 */
public class ParserException extends Exception
{
  public ParserException(String message)
  {
    super(message);
  }
}
