package com.lanvebex.catjsystem.catjsyxmlparser;

/**
 * Encoding of names and values for XML output. A character that may not stand in an XML name is
 * written as "_xHHHH_" (its UTF-16 code in hexadecimal), and so is an underscore that would start such
 * a sequence, so that decodeName gives back the name exactly.
 */
public class Util
{
  /** Encodes a name so that it is a valid XML name. */
  public static String encodeName(String name)
  {
    StringBuffer sb = new StringBuffer(name.length());
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      boolean valid = Character.isLetter(c) || c == '_'
        || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
      if (!valid || (c == '_' && name.startsWith("_x", i)))
        sb.append("_x").append(String.format("%04X", (int) c)).append('_');
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** Gives back the name that encodeName encoded. */
  public static String decodeName(String name)
  {
    StringBuffer sb = new StringBuffer(name.length());
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c == '_' && i + 6 < name.length() && name.charAt(i + 1) == 'x' && name.charAt(i + 6) == '_')
      {
        try
        {
          sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
          i += 6;
          continue;
        }
        catch (NumberFormatException e) { /* a plain underscore */ }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /** Escapes a text content. */
  public static String encodeValue(String value)
  {
    return escape(value, false);
  }

  /** Escapes an attribute value and puts it in double quotes. */
  public static String encodeAttributeValue(String value)
  {
    return '"' + escape(value, true) + '"';
  }

  private static String escape(String value, boolean attribute)
  {
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append(attribute ? "&quot;" : "\""); break;
        case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
        case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
        case '\r': sb.append("&#13;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
