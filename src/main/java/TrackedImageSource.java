/*
 * MemoryImageSource that remembers the latest ImageConsumer attached to it. getConsumer hands that
 * consumer back, and the constructors pass straight to the superclass.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

class TrackedImageSource extends MemoryImageSource {
  private ImageConsumer consumer;

  /**
   * Only the newest consumer is stored. Earlier consumers stay registered with the superclass, but
   * getConsumer no longer returns them.
   */
  public synchronized void addConsumer(ImageConsumer aConsumer) {
    consumer = aConsumer;
    super.addConsumer(aConsumer);
  }

  public ImageConsumer getConsumer() {
    return consumer;
  }

  public TrackedImageSource(int width, int height, ColorModel cm, int[] pix, int off, int scan) {
    super(width, height, cm, pix, off, scan);
  }

  public TrackedImageSource(int width, int height, int[] pix, int off, int scan) {
    super(width, height, pix, off, scan);
  }

  public TrackedImageSource(int width, int height, ColorModel cm, byte[] pix, int off, int scan) {
    super(width, height, cm, pix, off, scan);
  }
}
