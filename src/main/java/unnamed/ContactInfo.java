package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ContactInfo
{
  public String sender;
  public String recipient;
  public String date;
  public String id;
  public String extra;
  public String text;
  public int type;

  public ContactInfo()
  {
    this.sender = "";
    this.recipient = "";
    this.date = "";
    this.id = "";
    this.extra = "";
    this.text = "";
  }

  public ContactInfo(byte[] paramArrayOfByte)
  {
    this();
    try
    {
      byte[] arrayOfByte = paramArrayOfByte;
      ContactInfo localObject1 = this;
      final ContactInfo localContactInfo = (ContactInfo)localObject1;
      ByteArrayInputStream localByteArrayInputStream =new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream=new DataInputStream(localByteArrayInputStream);
      localContactInfo.sender = localDataInputStream.readUTF();
      localContactInfo.recipient = localDataInputStream.readUTF();
      localContactInfo.text = localDataInputStream.readUTF();
      localContactInfo.date = localDataInputStream.readUTF();
      localContactInfo.id = localDataInputStream.readUTF();
      localContactInfo.extra = localDataInputStream.readUTF();
      localContactInfo.type = localDataInputStream.readInt();
      localDataInputStream.close();
      localByteArrayInputStream.close();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
}
