package com.lanvebex.catjsystem.catjsysso;

import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding), as stored passwords are kept.
 */
public class CATBase64Utils
{
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Decodes the text; an empty text gives no bytes.
   */
  public static byte[] decode(String text)
  {
    return Base64.getDecoder().decode(text);
  }
}
