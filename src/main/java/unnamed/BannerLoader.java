/*
 * Caches banner images fetched over HTTP in the "banners" record store. A loader is given a
 * bannerId and run on a thread. run downloads the image at the width last passed to loadFromStore,
 * decodes it and appends a record to the store, and loadFromStore later finds that record by id.
 * Because width is shared static state, loadFromStore must be called before run for the request to
 * carry the wanted width. Both sides use the same record layout: an 8-byte id, a 4-byte length,
 * then the image bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BannerLoader
  implements Runnable
{
  public String title;
  public int textColor;
  public Image image;
  public int backgroundColor;
  public long bannerId;
  private byte[] imageData;
  private static int width;
  public static Vector bannerList;

  /**
   * Scans records in store order and returns the image of the first record whose id matches. It
   * returns null when nothing matches, when the store is empty or when any step throws. Opening
   * with create set to true makes the store if it does not exist yet.
   */
  public static Image loadFromStore(long paramLong, int paramInt)
  {
    // Side effect: the width is remembered for the next download that run performs.
    width = paramInt;
    Image localImage = null;
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("banners", true);
      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, false);
      // Set to 1 on the first match, which ends the scan early.
      int i = 0;
      while ((localRecordEnumeration.hasNextElement()) && (i == 0))
      {
        BannerLoader stored = new BannerLoader();
        byte[] arrayOfByte = localRecordEnumeration.nextRecord();
        // record layout: banner id, image length, image bytes
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        stored.bannerId = localDataInputStream.readLong();
        int j = localDataInputStream.readInt();
        stored.imageData = new byte[j];
        localDataInputStream.read(stored.imageData);
        // A record whose bytes fail to decode leaves image null, so a matching id with bad bytes
        // still returns null.
        try {
          stored.image = Image.createImage(stored.imageData, 0, j);
        } catch (Exception local3) {
        }
        localDataInputStream.close();
        localByteArrayInputStream.close();
        if (stored.bannerId == paramLong)
        {
          localImage = stored.image;
          i = 1;
        }
      }
      localRecordStore.closeRecordStore();
    } catch (Exception local5) {
    }
    return localImage;
  }

  public final void run()
  {
    HttpConnection localHttpConnection = null;
    InputStream localInputStream = null;
    try
    {
      // Example: bannerId 42 and width 120 give URL + "?o=img&b=42&w=120".
      String str1 = ServerRequest.URL + "?o=img&b=" + String.valueOf(this.bannerId) + "&w=" + width;
      localHttpConnection = (HttpConnection)Connector.open(str1);
      int i = localHttpConnection.getResponseCode();
      if (i == 200)
      {
        // getLength returns -1 when the server sends no length. In that case the loop reads until
        // end of stream; otherwise it stops after exactly that many bytes.
        long l = localHttpConnection.getLength();
        localInputStream = localHttpConnection.openInputStream();
        ByteArrayOutputStream localByteArrayOutputStream1 = new ByteArrayOutputStream();
        byte[] arrayOfByte1 = new byte[1024];
        long k = 0L;
        while ((l < 0L) || (k < l))
        {
          int n = arrayOfByte1.length;
          // Caps each read at the bytes still due: for a length of 2500 the reads ask for 1024,
          // 1024 and 452.
          if ((l >= 0L) && (l - k < n))
            n = (int)(l - k);
          int m = localInputStream.read(arrayOfByte1, 0, n);
          if (m == -1)
            break;
          localByteArrayOutputStream1.write(arrayOfByte1, 0, m);
          k += m;
        }
        this.imageData = localByteArrayOutputStream1.toByteArray();
        localInputStream.close();
        RecordStore localRecordStore = null;
        try {
          // If decoding throws, the catch below skips storing, so only images that decode reach
          // the cache.
          this.image = Image.createImage(this.imageData, 0, this.imageData.length);
          ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
          DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

          localDataOutputStream.writeLong(this.bannerId);
          localDataOutputStream.writeInt(this.imageData.length);
          localDataOutputStream.write(this.imageData);
          localDataOutputStream.close();
          byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
          localRecordStore = RecordStore.openRecordStore("banners", true);
          // When the new record does not fit, the whole store is deleted and recreated. This drops
          // every cached banner so the new one can be added.
          if (localRecordStore.getSizeAvailable() < arrayOfByte.length)
          {
            localRecordStore.closeRecordStore();
            RecordStore.deleteRecordStore("banners");
            localRecordStore = RecordStore.openRecordStore("banners", true);
          }
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
          localRecordStore.closeRecordStore();
          localRecordStore = null;
        }
        catch (Exception localException)
        {
          try {
            if (localRecordStore != null)
              localRecordStore.closeRecordStore();
          } catch (Exception localException2) {
          }
        }
      }
    }
    catch (IOException localIOException)
    {
    }
    finally
    {
      // Runs on every exit path, including a non-200 response, which leaves image null.
      try {
        if (localInputStream != null)
          localInputStream.close();
        if (localHttpConnection != null)
          localHttpConnection.close();
      } catch (IOException localIOException2) {
      }
    }
  }
  public BannerLoader()
  {
  }
}
