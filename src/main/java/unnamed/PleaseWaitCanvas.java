/*
 * Shows a full-screen wait display: a logo picked by screen height, centered above a colored band
 * along the bottom that holds a centered wait message. The constructor loads the logo once. paint
 * only draws, and it leaves out the logo when none could be loaded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PleaseWaitCanvas extends Canvas
{
  private Image logo = null;

  public PleaseWaitCanvas()
  {
    try
    {
      String str = null;
      // Picks the smallest logo whose threshold the height stays under. For example, a height of
      // 160 fails the 140 test, passes the 180 test, and gets logo_140.png.
      if (getHeight() < 140)
        str = "logo_79.png";
      else if (getHeight() < 180)
        str = "logo_140.png";
      else if (getHeight() < 250)
        str = "logo_180.png";
      else
        str = "logo_250.png";
      this.logo = Image.createImage("/img/" + str);
    }
    catch (IOException localIOException1)
    {
      // Any IOException from the sized logo falls back through fixed files in turn: 140, then 180,
      // then 79.
      try
      {
        this.logo = Image.createImage("/img/logo_140.png");
      }
      catch (IOException localIOException2)
      {
        try
        {
          this.logo = Image.createImage("/img/logo_180.png");
        }
        catch (IOException localIOException3)
        {
          try
          {
            this.logo = Image.createImage("/img/logo_79.png");
          }
          catch (IOException localIOException4)
          {
            // A null logo makes paint draw only the background, band and text.
            this.logo = null;
          }
        }
      }
    }
  }

  protected final void paint(Graphics g)
  {
    int i = 0;
    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
    // The band is one and a half font heights tall. With a font height of 16, j is 24 and the
    // padding i is (24 - 16) / 2 = 4, which centers the text vertically in the band.
    int j = g.getFont().getHeight() * 3 / 2;
    i = (j - g.getFont().getHeight()) / 2;
    if (this.logo != null)
      g.drawImage(this.logo, getWidth() / 2, (getHeight() - j) / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.setColor(15559936);
    g.fillRect(0, getHeight() - j, getWidth(), j);
    g.setColor(16777215);
    // x is the screen center minus half the string width. y is the band top plus the padding.
    g.drawString("Por favor espere", getWidth() / 2 - g.getFont().stringWidth("Por favor espere") / 2, getHeight() - j + i, Graphics.TOP | Graphics.LEFT);
  }
}
