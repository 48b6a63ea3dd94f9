/*
 * Sends one text message through the wireless messaging API and reports whether it went out.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
  /**
   * Port appended to the address when a message is not plain, so the message is addressed to that
   * port.
   */
  public static String smsPort = "7363";

  public static boolean sendSms(String number, String text, boolean plain)
  {
    boolean bool = true;
    MessageConnection connection = null;
    try
    {
      String str1 = "sms://" + number;
      if (!plain)
        str1 = str1 + ":" + smsPort;
      connection = (MessageConnection)Connector.open(str1);
      TextMessage message=(TextMessage)connection.newMessage("text");
      message.setPayloadText(text);
      connection.send(message);
    }
    catch (Exception localException)
    {
      bool = false;
    }
    finally
    {
      try
      {
        if (connection != null)
          connection.close();
      }
      catch (Exception localException2)
      {
      }
    }
    return bool;
  }
}
