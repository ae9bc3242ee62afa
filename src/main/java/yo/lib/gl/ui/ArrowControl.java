/*
 * Wraps an image in a square control sized to the image's larger side, with the image's pivot and
 * position both at the center, so rotating it turns it in place.
 */
package yo.lib.gl.ui;

import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.Image;

public class ArrowControl extends Control {
	private Image myImage;

	public ArrowControl(Image image) {
		myImage = image;
		float size = Math.max(image.getWidth(), image.getHeight());
		setSize(size, size);
		image.setPivotX((float)Math.floor(image.getWidth()/2/image.getScaleX()));
		image.setPivotY((float)Math.floor(image.getHeight()/2/image.getScaleY()));
		image.setX((float)Math.floor(size/2));
		image.setY((float)Math.floor(size/2));
		addChild(image);
	}
	
	public Image getImage() {
		return myImage;
	}
	
	public void setDirection(float angle) {
		// Adds pi to the angle, so the image is drawn half a turn from the raw angle.
		myImage.setRotation((float)(angle + Math.PI));
	}

}
