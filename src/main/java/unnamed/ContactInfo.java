package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ContactInfo
{
  public String name;
  public String email;
  public String company;
  public String city;
  public String notes;
  public String phone;
  public int id;

  public ContactInfo()
  {
    this.name = "";
    this.email = "";
    this.company = "";
    this.city = "";
    this.notes = "";
    this.phone = "";
  }

  public ContactInfo(byte[] paramArrayOfByte)
  {
    try
    {
      byte[] arrayOfByte = paramArrayOfByte;
      ContactInfo localObject1 = this;
      final ContactInfo localContactInfo = (ContactInfo)localObject1;
      ByteArrayInputStream localByteArrayInputStream =new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream=new DataInputStream(localByteArrayInputStream);
      localContactInfo.name = localDataInputStream.readUTF();
      localContactInfo.email = localDataInputStream.readUTF();
      localContactInfo.phone = localDataInputStream.readUTF();
      localContactInfo.company = localDataInputStream.readUTF();
      localContactInfo.city = localDataInputStream.readUTF();
      localContactInfo.notes = localDataInputStream.readUTF();
      localContactInfo.id = localDataInputStream.readInt();
      localDataInputStream.close();
      localByteArrayInputStream.close();
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
}
