/*
 * Checks the layer drawn behind the scene: a flat colour buffer, a picture that scrolls and turns
 * back at its edge, the blur and blend effect modes, and a fade from a saved frame. Each test
 * loads a scene into a 160x120 applet through Harness and runs script commands. It then steps
 * frames with updateFrame and reads the results back from the applet's pixel array, so a command
 * only shows in the frames stepped after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the background behind the scene, scrolling, blur and blend, and fades. */
class BackgroundEffectsTest {
  /**
   * RED is surface 0's colour in SceneFile.standard, and BLUE is the buffer colour that
   * cmdCreateBuffer(0, 0, 255) asks for.
   */
  static final int RED = 0xff0000, BLUE = 0x0000ff;

  @TempDir
  Path dir;

  @Test
  void colourBufferShowsBehindTheScene() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.quad());
    Harness.command(applet, "cmdCreateBuffer", "(0, 0, 255);");
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    // Pixel 5, 5 lies outside the quad, which spans 25 pixels either side of the view's centre at
    // 80, 60.
    assertEquals(BLUE, Harness.pixel(applet, 5, 5));
    assertEquals(RED, Harness.pixel(applet, 80, 60));
  }

  @Test
  void pictureScrollsAndTurnsAtItsEdge() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    // Each picture pixel's colour holds its own coordinates, x in the green byte and y in the blue
    // byte, so a pixel read from the view tells which picture point it shows; point 12, 37 has
    // colour 12 << 8 | 37.
    Path picture = Harness.image(dir.resolve("bg.png"), 170, 150, (x, y) -> x << 8 | y);
    Harness.command(applet, "cmdLoadImage", "(" + Harness.quote(picture) + ");");
    Harness.command(applet, "cmdSetScroll", "(8, 5, 3, 2);");
    Harness.command(applet, "cmdStart", "();");
    // Each frame shows the offset the frame before moved to, from 8, 5 by 3, 2. x can move 10 at
    // most in a picture 10 wider than the view, so it turns there; y can move 30.
    Harness.frames(applet, 1);
    // x would pass 10 at 8 + 3 = 11, so it stops at 10 and then goes back by 3 to 7 and 4, while y
    // climbs by 2 from 7 to 11.
    int[][] offsets = {{10, 7}, {7, 9}, {4, 11}};
    for (int[] offset : offsets) {
      Harness.frames(applet, 1);
      // The mask drops the top byte so only the picture's colour is compared.
      assertEquals(offset[0] << 8 | offset[1], Harness.pixel(applet, 0, 0) & 0xffffff);
      // Since + binds tighter than <<, this is (x + 20) << 8 | (y + 30): the view pixel 20 right
      // and 30 down shows the picture point that far from the offset.
      assertEquals(offset[0] + 20 << 8 | offset[1] + 30, Harness.pixel(applet, 20, 30) & 0xffffff);
    }
  }

  @Test
  void blurAndBlendModes() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.quad());
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    // Scans row 60 for the quad's left edge, so left - 1 is the last background pixel before it.
    int left = 0;
    while (Harness.pixel(applet, left, 60) != RED)
      left++;
    // Each mode as cmdSetSourceBuffer's branch for it sets it, behind the hidden mode names.
    Harness.command(applet, "cmdSetSourceBuffer", "('x');");
    applet.effectMode = 1;
    Harness.frames(applet, 1);
    // The centre is 255 / 2 = 127 of its own red plus four neighbours at 255 / 8 = 31 each: 127 +
    // 124 = 251, which is 0xfb.
    assertEquals(0x1f0000, Harness.pixel(applet, left - 1, 60), "an eighth of the red beside it");
    assertEquals(0xfb0000, Harness.pixel(applet, 80, 60), "half its own and four eighths around");
    Harness.command(applet, "cmdCreateBuffer", "(0, 0, 255);");
    applet.effectMode = 3;
    applet.cameraMode = 1;
    Harness.frames(applet, 1);
    assertEquals(0xfe00fe, Harness.pixel(applet, 80, 60), "scene added to the background");
    assertEquals(0x0000fe, Harness.pixel(applet, 5, 5));
  }

  @Test
  void fadeRunsFromTheSavedFrame() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    // The saved frame is blue 200, which is 0xc8.
    Harness.command(applet, "cmdCreateBuffer", "(0, 0, 200);");
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    Harness.command(applet, "cmdSaveBuffer", "();");
    Harness.command(applet, "cmdCreateBuffer", "(200, 0, 0);");
    Harness.command(applet, "cmdSetFade", "(4, 1);");
    // The colour moves 50 a frame, a quarter of 200, over four steps from the saved blue to the
    // new red: 0x32 is 50, 0x64 is 100 and 0x96 is 150.
    int[] expected = {0x0000c8, 0x320096, 0x640064, 0x960032, 0xc80000};
    for (int colour : expected) {
      Harness.frames(applet, 1);
      assertEquals(colour, Harness.pixel(applet, 10, 10));
    }
  }
}
