/*
 * Paints a WaitScreen over a banner with a long unbroken address and many repeated phrases onto an
 * image of the screen's size, then reads its private lines, linesPerPage and scrollOffset through
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import evdara.midlet.Phone;

/** The send wait screen wraps its banner text at the screen width and scrolls to its last line. */
public class WaitScreenTest {
	private static Object field(WaitScreen w, String name) throws Exception {
		Field f = WaitScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(w);
	}

	@Test
	public void longWordsAreCutAndEveryLineCanBeScrolledTo() throws Exception {
		Phone p = new Phone(Phone.server()).start();
		try {
			BannerLoader banner = new BannerLoader();
			banner.title = "Visitá www.promociones-de-mensajeria-para-todos.example/ofertas";
			for (int i = 0; i < 12; i++) {
				banner.title += " y enterate de lo que Evdara tiene para vos este mes, con mensajes sin límite";
			}
			banner.title += " y";
			WaitScreen wait = new WaitScreen(banner);
			wait.paint(Image.createImage(wait.getWidth(), wait.getHeight()).getGraphics());
			Vector lines = (Vector) field(wait, "lines");
			// Without spaces the lines must rebuild the title, so wrapping and cutting the long
			// address lose no character.
			assertEquals(banner.title.replace(" ", ""), String.join("", lines).replace(" ", ""));
			for (int i = 0; i < lines.size(); i++) {
				wait.keyPressed(wait.getKeyCode(Canvas.DOWN));
			}
			// One DOWN per line is more than enough, and scrolling must stop with the last line at
			// the page's bottom.
			assertEquals(lines.size() - (Integer) field(wait, "linesPerPage"), field(wait, "scrollOffset"));
		} finally {
			p.stop();
		}
	}
}
