/*
 * Panel that keeps one decoded image and repaints whenever it changes. Painting scales the image
 * to fit the panel, or centres the empty text when there is no image.
 */
package pl.kl.tools.quicktools.gui.panel;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import pl.kl.tools.quicktools.gui.GUIUtils;

/**
 * Shows an image scaled to fit, keeping its aspect, or a text while it is empty.
 */
@SuppressWarnings("serial")
public class ImagePanel extends JPanel {

	private String emptyText;
	private BufferedImage image;

	public ImagePanel(String emptyText) {
		this.emptyText = emptyText;
	}

	public void loadImage(ImageData imageData) {
		// A null ImageData or null bytes both clear the image.
		image = imageData == null || imageData.getData() == null ? null : GUIUtils.createImageFromBytes(imageData.getData());
		repaint();
	}

	public void clear() {
		image = null;
		repaint();
	}

	public BufferedImage getImage() {
		return image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			int width = g.getFontMetrics().stringWidth(emptyText);
			// The text is centred across the width, with its baseline at half the height.
			g.drawString(emptyText, (getWidth() - width) / 2, getHeight() / 2);
		} else {
			// The smaller ratio wins; for example an 800x400 image in a 400x400 panel gets scale
			// 0.5 and is drawn 400x200 at y 100. Small images are enlarged.
			double scale = Math.min(getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
			int w = (int) (image.getWidth() * scale);
			int h = (int) (image.getHeight() * scale);
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
