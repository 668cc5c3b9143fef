/*
 * Top-level AWT frame that ends the whole program when its window is closed and forwards every key
 * press to the InflatingApplet given at construction.
 */
import java.awt.Event;
import java.awt.Frame;

class MainWindow extends Frame {
  InflatingApplet handler;

  public boolean handleEvent(Event event) {
    boolean returnValue = true;
    switch (event.id) {
      case Event.WINDOW_DESTROY:
        dispose();
        System.exit(0);
        returnValue = true;
        break;
      default:
        returnValue = super.handleEvent(event);
        break;
    }
    return returnValue;
  }

  public boolean keyDown(Event event, int key) {
    handler.keyDown(event, key);
    // Returning true marks the key event as handled.
    return true;
  }

  public MainWindow(String title, InflatingApplet applet) {
    super(title);
    handler = applet;
  }
}
