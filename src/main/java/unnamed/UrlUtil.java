package unnamed;

import java.util.Hashtable;

public final class UrlUtil
{
  public static Hashtable parseQuery(String paramString)
  {
    int i = 0;
    int j = -1;
    Hashtable localHashtable = new Hashtable();
    while ((j < paramString.length()) && (i != -1))
    {
      i = paramString.indexOf("=", j + 1);
      if (i >= 0)
      {
        String str1 = paramString.substring(paramString.lastIndexOf('&', i) + 1, i);
        j = paramString.indexOf("&", i);
        if (j == -1)
          j = paramString.length();
        String str2 = paramString.substring(i + 1, j);
        localHashtable.put(str1.trim(), str2);
      }
    }
    return localHashtable;
  }

  public static String escapeAmpersand(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; i < paramString.length(); i++)
      switch (paramString.charAt(i))
      {
      case '&':
        localStringBuffer.append("%26");
        break;
      default:
        localStringBuffer.append(paramString.charAt(i));
      }
    return localStringBuffer.toString();
  }

  // Percent-encodes the characters that end or change a value in a "k=v&k=v" request body.
  public static String encode(String paramString)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    for (int i = 0; i < paramString.length(); i++)
      if ("%&=+ ".indexOf(paramString.charAt(i)) >= 0)
        localStringBuffer.append("%" + Integer.toHexString(paramString.charAt(i)).toUpperCase());
      else
        localStringBuffer.append(paramString.charAt(i));
    return localStringBuffer.toString();
  }
}
