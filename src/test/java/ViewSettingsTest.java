/*
 * Tests that view and surface settings, given as script commands, change the frame rendered next.
 * Each test builds a scene with SceneFile and loads it through Harness into a temporary directory.
 * It then runs commands, renders, and samples pixels; centre renders one frame and reads pixel
 * (80, 60). Some expected colours have each channel's lowest bit cleared, as 0xfe0000 for red.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: view and surface settings, each seen in the next frame. */
class ViewSettingsTest {
  /**
   * Colours as 0xRRGGBB; where a pixel may carry a top byte, the test masks it with 0xffffff
   * before comparing.
   */
  static final int RED = 0xff0000, BLUE = 0x0000ff, YELLOW = 0xffff00;

  @TempDir
  Path dir;

  /** A texture blue on its left half and yellow on its right. */
  Path texture() throws Exception {
    // Writes a 256 × 256 image into the temporary directory; the test x < 128 makes columns 0 to
    // 127 blue.
    return Harness.image(dir.resolve("tex.png"), 256, 256, (x, y) -> x < 128 ? BLUE : YELLOW);
  }

  /**
   * Renders before sampling, so every setting given before the call shows in the pixel.
   */
  static int centre(dartscript applet) throws Exception {
    Harness.frames(applet, 1);
    return Harness.pixel(applet, 80, 60);
  }

  @Test
  void brightnessLightsAFlatLitSurface() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.quad());
    Harness.command(applet, "cmdResize", "(0, 6);");
    Harness.command(applet, "cmdStart", "();");
    assertEquals(0, centre(applet), "no light, no brightness: black");
    Harness.command(applet, "cmdSetFloat", "(1.0);");
    // With brightness 1.0 the red surface comes out as 0xfe0000, red with its lowest bit cleared.
    assertEquals(0xfe0000, centre(applet));
  }

  @Test
  void nearAndFarPlanesClip() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.quad());
    Harness.command(applet, "cmdStart", "();");
    Harness.command(applet, "cmdSetDimensions", "(1, 5);");
    // Taken together, these three cases place the quad between 5 and 11 away. A far plane of 5 and
    // a near plane of 11 each hide it, while planes at 1 and 50 show it.
    assertEquals(0, centre(applet), "beyond the far plane");
    Harness.command(applet, "cmdSetDimensions", "(11, 50);");
    assertEquals(0, centre(applet), "before the near plane");
    Harness.command(applet, "cmdSetDimensions", "(1, 50);");
    assertEquals(RED, centre(applet));
  }

  @Test
  void limitSelectsTheCamera() throws Exception {
    // A second camera at the same place looks at a target 2 to the right.
    dartscript applet = Harness.load(dir, SceneFile.quad().camera("second", 4, SceneFile.at(0, -10, 0))
        .light("right", 0, 0, 0, SceneFile.at(2, 0, 0)));
    Harness.command(applet, "cmdStart", "();");
    assertEquals(RED, centre(applet));
    // Limit 1 picks the second camera, which looks toward the target 2 to the right. The centre
    // turns black and the red quad shows further left, at x 35.
    Harness.command(applet, "cmdSetLimit", "(1);");
    assertEquals(0, centre(applet));
    assertEquals(RED, Harness.pixel(applet, 35, 60));
  }

  @Test
  void imageTexturesASurface() throws Exception {
    // One texture coordinate per quad corner, covering the whole image, so the left half of the
    // image lands on the left half of the quad.
    float[][] uvs = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    dartscript applet = Harness.load(dir, SceneFile.standard()
        .mesh("quad", 0, 0, SceneFile.QUAD, SceneFile.FRONT, uvs, SceneFile.at(0, 0, 0)));
    texture();
    Harness.command(applet, "cmdSetImageBase", "(" + Harness.quote(dir + "/") + ");");
    Harness.command(applet, "cmdPreloadImage", "('tex.png');");
    // Preloading reads the file once; setting the same name afterwards leaves the count at 1.
    assertEquals(1, applet.loadedCount);
    Harness.command(applet, "cmdSetImage", "(0, 'tex.png');");
    assertEquals(1, applet.loadedCount, "taken from the cache");
    Harness.command(applet, "cmdResize", "(0, 1);");
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    // The 0xffffff mask drops the top byte, so only RGB is compared.
    assertEquals(BLUE, Harness.pixel(applet, 65, 60) & 0xffffff);
    assertEquals(YELLOW, Harness.pixel(applet, 95, 60) & 0xffffff);
  }

  @Test
  void lightSpriteTakesTheSurfaceItIsGiven() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard().light("glow", 0, 1, 0, SceneFile.at(0, 0, 0)));
    texture();
    Harness.command(applet, "cmdStart", "();");
    // A light at the origin with no surface given draws grey 0x888888 on the black background.
    assertEquals(0x888888, centre(applet), "the grey default surface, added on");
    Harness.command(applet, "cmdSetImageBase", "(" + Harness.quote(dir + "/") + ");");
    Harness.command(applet, "cmdDrawText", "(2, 'tex.png');");
    Harness.command(applet, "cmdSetAlpha", "('glow', 2);");
    Harness.frames(applet, 1);
    // The mask clears each channel's lowest bit: blue becomes 0x0000fe and yellow becomes
    // 0xfefe00.
    assertEquals(BLUE & 0xfefefe, Harness.pixel(applet, 70, 60));
    assertEquals(YELLOW & 0xfefefe, Harness.pixel(applet, 90, 60));
  }

  @Test
  void hiddenSurfaceIsAddedOnUntilShown() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard().surface(RED, 20)
        .mesh("quad", 0, 1, SceneFile.QUAD, SceneFile.FRONT, null, SceneFile.at(0, 0, 0)));
    Harness.command(applet, "cmdCreateBuffer", "(0, 0, 255);");
    Harness.command(applet, "cmdStart", "();");
    // 0xfe00fe combines 0xfe0000 and 0x0000fe, red and blue each with the lowest bit cleared, as
    // added-on drawing gives.
    assertEquals(0xfe00fe, centre(applet));
    Harness.command(applet, "cmdSetFlagState", "(1, shown);");
    // Once flag 1 is shown, the surface draws as plain full red.
    assertEquals(RED, centre(applet));
  }
}
