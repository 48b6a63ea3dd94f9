package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
  public static String smsPort = "7363";

  public static boolean sendSms(String paramString1, String paramString2, boolean paramBoolean)
  {
    boolean bool = true;
    MessageConnection localMessageConnection = null;
    try
    {
      String str1 = "sms://" + paramString1;
      if (!paramBoolean)
        str1 = str1 + ":" + smsPort;
      localMessageConnection = (MessageConnection)Connector.open(str1);
      TextMessage localTextMessage=(TextMessage)localMessageConnection.newMessage("text");
      localTextMessage.setPayloadText(paramString2);
      localMessageConnection.send(localTextMessage);
    }
    catch (Exception localException)
    {
      bool = false;
    }
    finally
    {
      try
      {
        if (localMessageConnection != null)
          localMessageConnection.close();
      }
      catch (Exception localException2)
      {
      }
    }
    return bool;
  }
}
