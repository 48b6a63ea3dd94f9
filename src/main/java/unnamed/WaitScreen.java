/*
 * Canvas that shows a logo above a message wrapped to the screen width, with the up and down keys
 * scrolling when the lines overflow. The default constructor uses a height-chosen logo, fixed
 * colours and a fixed message; the other takes colours, title and image from a BannerLoader. The
 * first paint wraps the message and computes linesPerPage, and both are kept. keyPressed relies on
 * a paint having happened first, and later size changes are not rewrapped.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaitScreen extends Canvas {
	private Image logo = null;
	private int backgroundColor;
	private int textColor;
	private String message;
	public BannerLoader banner = null;
	
	private Vector lines;
	private Font font;
	private int linesPerPage;
	/**
	 * Index of the first visible line, from 0 up to lines.size() - linesPerPage.
	 */
	private int  scrollOffset = 0;
	
	public WaitScreen () {
		try {
			String logoResource = null;
			
			if (getHeight() < 140) {
				logoResource = "logo_79.png";
			} else if (getHeight() < 180) {
				logoResource = "logo_140.png";
			} else if (getHeight() < 250) {
				logoResource = "logo_180.png";
			} else {
				logoResource = "logo_250.png";
			}
			
			logo = Image.createImage("/img/" + logoResource);
		} catch (IOException ex1) {
			try {
				logo = Image.createImage("/img/logo_140.png");
			} catch (IOException ex2) {
				try {
					logo = Image.createImage("/img/logo_79.png");
				} catch (IOException e) {
					logo = null;
				}
			}
		}
		
		backgroundColor = 0xffffff;
		textColor = 0xed6d00;
		message = "Por favor espere";
		
		this.initFont();
	}
	
	public WaitScreen (BannerLoader banner) {
		this.banner = banner;
		backgroundColor = banner.backgroundColor;
		textColor = banner.textColor;
		message = banner.title;
		logo = banner.image;
		
		this.initFont();
	}
	
	protected final void paint (Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
		}
		
		int yy = 10;
		
		if (logo != null) {
			yy += logo.getHeight() + 5;
		}
		
		g.setFont(font);
		g.setColor(textColor);
		
		if (lines == null) {
			// Split the message into lines that fit the screen width, breaking at spaces
			int startIndex = 0;
			lines = new Vector();
			String line = this.message;
			
			while (line.length() > 0) {
				// Cuts back to the last space until the line fits within the width minus a 5 px
				// margin on each side; a word wider than that is cut where it no longer fits.
				while (line.length() > 1 && this.font.stringWidth(line) > this.getWidth() - 10) {
					// A space at index 0 is not a break point; with no usable space, one character
					// is dropped per pass.
					line = line.substring(0, line.lastIndexOf(32) > 0 ? line.lastIndexOf(32) : line.length() - 1);
				}
				
				// For "Por favor espere" broken after "Por favor", startIndex becomes 9 + 1 = 10
				// and the next line is "espere".
				lines.addElement(line.trim());
				// Adds one to step over the space the line was broken at, if any.
				startIndex += line.length() + (this.message.startsWith(" ", startIndex + line.length()) ? 1 : 0);
				line = startIndex < this.message.length() ? this.message.substring(startIndex) : "";
			}
			
			// Rows of font height plus 3 px fill the space below the logo: height 320, yy 115 and
			// a 15 px font give (320 - 115 - 5) / 18 = 11.
			this.linesPerPage = (getHeight() - yy - 5) / (font.getHeight() + 3);
		}
		
		
		// Only the window starting at scrollOffset is drawn, indented 5 px.
		for (int i = scrollOffset; i < Math.min(lines.size(), scrollOffset + linesPerPage); i++) {
			g.drawString(lines.elementAt(i).toString(), 5, yy, Graphics.LEFT | Graphics.TOP);
			yy += font.getHeight() + 3;
		}
		
		if (linesPerPage < lines.size()) {
			// Overflow is marked by an up and a down chevron, 6 px wide, in the bottom-right
			// corner.
			int x = getWidth() - 8;
			int y = getHeight() - 12;
			
			g.drawLine(x, y + 3, x + 3, y);
			g.drawLine(x + 3, y, x + 6, y + 3);
			
			g.drawLine(x, y + 6, x + 3, y + 9);
			g.drawLine(x + 3, y + 9, x + 6, y + 6);
		}
	}
	
	protected final void keyPressed (int keyCode) {
		if (linesPerPage < lines.size()) {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			break;
					
			case Canvas.DOWN:
				if (scrollOffset < lines.size() - linesPerPage) {
					scrollOffset++;
				}
			break;
					
			default:
			break;
			}
			// Any key repaints while the text overflows; only up and down move the window.
			repaint();
		}
	}
	private void initFont() {
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
}
