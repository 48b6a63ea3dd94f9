/*
 * Holds one message record's strings and type, decoded from bytes written as six modified-UTF
 * strings followed by an int.
 */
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

  /**
   * Starts every string as empty, so no field is null even if decoding stops early.
   */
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
      ByteArrayInputStream localByteArrayInputStream =new ByteArrayInputStream(paramArrayOfByte);
      DataInputStream localDataInputStream=new DataInputStream(localByteArrayInputStream);
      // The read order is sender, recipient, text, date, id, extra, then type, which differs from
      // the field order; writers must follow it.
      this.sender = localDataInputStream.readUTF();
      this.recipient = localDataInputStream.readUTF();
      this.text = localDataInputStream.readUTF();
      this.date = localDataInputStream.readUTF();
      this.id = localDataInputStream.readUTF();
      this.extra = localDataInputStream.readUTF();
      this.type = localDataInputStream.readInt();
      localDataInputStream.close();
      localByteArrayInputStream.close();
    }
    catch (IOException localIOException)
    {
      // On truncated input the fields read so far keep their values, the rest stay empty and type
      // stays 0.
      localIOException.printStackTrace();
    }
  }
}
