/*
 * Applet that draws one stored image at an offset; update skips clearing the background before
 * painting.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;

class ImageApplet extends Applet {
  Image image;
  int imageX;
  int imageY;

  public final void paint(Graphics graphics) {
    graphics.drawImage(image, this.imageX, this.imageY, this);
  }

  public final void update(Graphics graphics) {
    paint(graphics);
  }
}
