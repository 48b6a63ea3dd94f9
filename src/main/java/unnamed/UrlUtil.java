/*
 * Parses and escapes the key=value&key=value strings used in server requests and replies.
 */
package unnamed;

import java.util.Hashtable;

public final class UrlUtil
{
  /**
   * For each '=', the key is the text after the nearest '&' before it, or from the start, and the
   * value runs to the next '&' or the end. Example: "a=1&b=2" gives a→"1" then b→"2", after which
   * j equals the length and the loop stops. Keys are trimmed, values are kept raw and undecoded, a
   * repeated key keeps its last value, and a string with no '=' gives an empty table.
   */
  public static Hashtable parseQuery(String query)
  {
    int i = 0;
    int j = -1;
    Hashtable localHashtable = new Hashtable();
    while ((j < query.length()) && (i != -1))
    {
      i = query.indexOf("=", j + 1);
      if (i >= 0)
      {
        String key = query.substring(query.lastIndexOf('&', i) + 1, i);
        j = query.indexOf("&", i);
        if (j == -1)
          j = query.length();
        String value = query.substring(i + 1, j);
        localHashtable.put(key.trim(), value);
      }
    }
    return localHashtable;
  }

  /**
   * Replaces only '&' with "%26"; every other character passes through unchanged.
   */
  public static String escapeAmpersand(String text)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
      switch (text.charAt(i))
      {
      case '&':
        localStringBuffer.append("%26");
        break;
      default:
        localStringBuffer.append(text.charAt(i));
      }
    return localStringBuffer.toString();
  }

  // Percent-encodes the characters that end or change a value in a "k=v&k=v" request body.
  public static String encode(String text)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
      if ("%&=+ ".indexOf(text.charAt(i)) >= 0)
        localStringBuffer.append("%" + Integer.toHexString(text.charAt(i)).toUpperCase());
      else
        localStringBuffer.append(text.charAt(i));
    return localStringBuffer.toString();
  }
}
