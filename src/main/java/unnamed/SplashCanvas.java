/*
 * Full-screen splash that slides a logo in from the right edge to the horizontal centre, holds it
 * for 1.5 seconds and then calls splashTerminado on the midlet; any key calls it at once. The
 * first paint starts the animation thread.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evdara.midlet.EvdaraMidlet;

public final class SplashCanvas extends Canvas implements Runnable {
	private Image logo = null;
	private boolean finished = false;
	private int logoX = 0;
	private boolean started = false;
	private EvdaraMidlet midlet;
	
	public SplashCanvas (EvdaraMidlet m) {
		this.midlet = m;
		try {
			String logoResource = null;
			
			// The logo size follows screen height, e.g. 200 px picks logo_180; if that image
			// fails, 140, 180 and 79 are tried in turn.
			if (getHeight() < 140) {
				logoResource = "logo_79.png";
			} else if (getHeight() < 180) {
				logoResource = "logo_140.png";
			} else if (getHeight() < 250) {
				logoResource = "logo_180.png";
			} else {
				logoResource = "logo_250.png";
			}
			
			this.setFullScreenMode(true);
			logo = Image.createImage("/img/" + logoResource);
		} catch (IOException ex1) {
			try {
				logo = Image.createImage("/img/logo_140.png");
			} catch (IOException ex2) {
				try {
					logo = Image.createImage("/img/logo_180.png");
				} catch (IOException ex3) {
					try {
						logo = Image.createImage("/img/logo_79.png");
					} catch (IOException e) {
						logo = null;
					}
				}
			}
		}
		
		logoX = getWidth() - 1;
	}
	
	protected final void paint(Graphics g) {
		if (!started) {
			new Thread(this).start();
			this.started = true;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (logo != null) {
			g.drawImage(logo, logoX, getHeight() / 2,
						Graphics.VCENTER | Graphics.LEFT);
		}
	}
	
	public final void run() {
		try {
			while (!finished) {
				try {
					// Moves 15 px every 40 ms, about 375 px per second.
					logoX -= 15;
					Thread.sleep(40);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				// Stops within 10 px of centre, then snaps there: width 240 and a 100 px logo give
				// centre 70, so from 239 the loop ends after 11 steps at 74.
				finished = logoX <= getWidth() / 2 - logo.getWidth() / 2 + 10;
				this.repaint();
			}

			logoX = getWidth() / 2 - logo.getWidth() / 2;
			this.repaint();
			// Forces the centred frame onto the screen before the hold.
			serviceRepaints();
			Thread.sleep(1500);
			this.midlet.splashTerminado();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	protected final void keyPressed (int keyCode) {
		this.midlet.splashTerminado();
	}
}
