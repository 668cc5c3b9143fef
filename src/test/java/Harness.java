import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

/** Builds the applet as init() would, behind its hidden strings, and runs its commands. */
class Harness {
  /**
   * Sets up the fields that init would set, so the test needs no browser and no host.
   */
  static dartscript applet(int width, int height) {
    dartscript applet = new dartscript();
    applet.appletMode = false;
    new Frame().add(applet);
    applet.toolkit = applet.getToolkit();
    applet.appletWidth = width;
    applet.appletHeight = height;
    applet.pixelCount = width * height;
    applet.pixels = new int[applet.pixelCount];
    applet.previousPixels = new int[applet.pixelCount];
    // With masks 0xff0000, 65280 and 255, each int in pixels is 0xRRGGBB with no alpha.
    // Harness.pixel reads these values straight from the array.
    applet.memorySource = new MemoryImageSource(width, height,
        new DirectColorModel(24, 0xff0000, 65280, 255), applet.pixels, 0, width);
    // An animated source can push new contents of the same pixels array.
    applet.memorySource.setAnimated(true);
    applet.animated = true;
    applet.setupScene();
    return applet;
  }

  /** Writes the scene beside the test and loads it into a new 160x120 applet with cmdLoadScene. */
  static dartscript load(Path dir, SceneFile scene) throws Exception {
    Path file = scene.write(dir.resolve("scene.dsc"));
    dartscript applet = applet(160, 120);
    command(applet, "cmdLoadScene", "(" + quote(file) + ", \"x\");");
    return applet;
  }

  /** Runs a script command's private method over its argument list, as processCommand would. */
  static void command(dartscript applet, String method, String arguments) throws Exception {
    script(applet, arguments);
    call(applet, method);
  }

  /** Gives the applet a script to read from. */
  static void script(dartscript applet, String text) throws Exception {
    // ISO-8859-1 turns each char up to U+00FF into one byte, so the parser sees the text byte for
    // byte.
    applet.reader = new TokenParser(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), applet);
  }

  static void call(dartscript applet, String method) throws Exception {
    // getDeclaredMethod finds private methods, but only those with no parameters declared on
    // dartscript itself. setAccessible makes a private one callable.
    Method m = dartscript.class.getDeclaredMethod(method);
    m.setAccessible(true);
    m.invoke(applet);
  }

  static void frames(dartscript applet, int count) throws Exception {
    // Calls updateFrame straight on the test thread. No frame thread is involved.
    for (int i = 0; i < count; i++)
      call(applet, "updateFrame");
  }

  /** Gives the applet a browser's host: no parameters, the code base, and the clip it hands out. */
  static void host(dartscript applet, Path codeBase, AudioClip clip) {
    // Every context method returns the clip, so only calls that take an AudioClip or nothing are
    // served.
    AppletContext context = (AppletContext) Proxy.newProxyInstance(Harness.class.getClassLoader(),
        new Class<?>[] {AppletContext.class}, (proxy, method, args) -> clip);
    applet.setStub((AppletStub) Proxy.newProxyInstance(Harness.class.getClassLoader(),
        new Class<?>[] {AppletStub.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAppletContext": return context;
            case "getCodeBase": return codeBase.toUri().toURL();
            // Other stub methods return null, so getParameter finds no parameters. A method
            // returning a primitive would throw on that null.
            default: return null;
          }
        }));
  }

  /** Writes a PNG whose pixel (x, y) has the colour the function gives. */
  static Path image(Path file, int width, int height, IntBinaryOperator color) throws IOException {
    // TYPE_INT_RGB ignores any alpha bits the function returns.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        image.setRGB(x, y, color.applyAsInt(x, y));
    ImageIO.write(image, "png", file.toFile());
    return file;
  }

  static int pixel(dartscript applet, int x, int y) {
    // Pixels are stored row by row, so (x, y) is at y * width + x.
    return applet.pixels[y * applet.appletWidth + x];
  }

  static String quote(Object path) {
    return "\"" + path + "\"";
  }
}
