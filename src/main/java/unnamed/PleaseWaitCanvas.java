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
            this.logo = null;
          }
        }
      }
    }
  }

  protected final void paint(Graphics paramGraphics)
  {
    int i = 0;
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(0, 0, getWidth(), getHeight());
    int j = paramGraphics.getFont().getHeight() * 3 / 2;
    i = (j - paramGraphics.getFont().getHeight()) / 2;
    if (this.logo != null)
      paramGraphics.drawImage(this.logo, getWidth() / 2, (getHeight() - j) / 2, Graphics.HCENTER | Graphics.VCENTER);
    paramGraphics.setColor(15559936);
    paramGraphics.fillRect(0, getHeight() - j, getWidth(), j);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString("Por favor espere", getWidth() / 2 - paramGraphics.getFont().stringWidth("Por favor espere") / 2, getHeight() - j + i, Graphics.TOP | Graphics.LEFT);
  }
}
