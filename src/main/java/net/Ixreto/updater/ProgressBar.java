/*
 * Draws a textured progress bar from a fixed background image, a left-aligned slice of the fill
 * image sized by the current value, and a centred white percent label. Updater sets the value
 * through Frame.pg and calls repaint.
 */
package net.Ixreto.updater;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JProgressBar;

public class ProgressBar extends JProgressBar {
	private static final long serialVersionUID = 1L;

	public BufferedImage texture_background = Utils.genButton(300, 26, Utils.getImg("bar_background.png"));
	public BufferedImage texture = Utils.genButton(300, 26, Utils.getImg("bar.png"));
	private BufferedImage textureBar;
	public ProgressBar(){
		setValue(0);
		setStringPainted(false);
		setBackground(new Color(0, 0, 0, 0));
		setForeground(new Color(0, 0, 0, 0));
		setBorderPainted(false);
	}
	public void paintComponent(Graphics g){
		createTextureBar();
		super.paintComponent(g);
		int x = 0;
		int y = 0;
		g.drawImage(texture_background, 0, 0, this);
		if(this.getValue() != 0){
			// The slice is value percent of the component width, so 40 on a 300 px bar gives a 120
			// px slice. A value of 0 is skipped because getSubimage rejects zero width.
			g.drawImage(textureBar.getSubimage(x, y, this.getValue() * this.getWidth() / 100, textureBar.getHeight()), x, y, null);
		}
		String value = Integer.toString(this.getValue())+"%";
	    FontMetrics fm = g.getFontMetrics();
	    int x1 = (this.getWidth() - fm.stringWidth(value)) / 2;
	    // On the 26 px bar the baseline is (26 + 10) / 2 = 18.
	    int y1 = (this.getHeight() + 10) / 2;
	    g.setColor(Color.white);
        g.drawString(value, x1, y1);
	}

	protected void createTextureBar() {
		if (textureBar == null && getWidth() > 0 && getHeight() > 0) {
			textureBar = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = textureBar.createGraphics();
			g2d.drawImage(texture, 0, 0, this);
			g2d.dispose();
		}
	}
}
