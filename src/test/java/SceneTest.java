/*
 * Loads scenes built by SceneFile into a 160x120 applet, checks the tables the renderer fills,
 * then renders frames and checks pixels. The cases are a mesh moved by its keys, a field of view
 * set by camera keys, fog on a flat lit face, faces that cross in depth under two fillers, and
 * frame pacing. The camera sits at y = -10 looking at the origin, so anything at the origin is at
 * depth 10 and centred on pixel 80, 60.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 3: loading a scene and rendering its frames. */
class SceneTest {
  static final int RED = 0xff0000, GREEN = 0x00ff00;

  @TempDir
  Path dir;

  @Test
  void sceneLandsInTheRenderer() throws Exception {
    // The second surface is green at opacity 20, below 50, and the quad uses it as surface 1.
    dartscript applet = Harness.load(dir, SceneFile.standard().surface(GREEN, 20)
        .mesh("quad", 0, 1, SceneFile.QUAD, SceneFile.FRONT, null,
            new SceneFile.Track().pos(0, -2, 0, 0).pos(800, 2, 0, 0)));
    SceneRenderer renderer = applet.renderer;
    assertEquals(3, renderer.objectCount);
    assertArrayEquals(new String[] {"camera", "target", "quad"}, Arrays.copyOf(renderer.labels, 3));
    assertEquals(1, renderer.cameraCount);
    assertEquals(1, renderer.lightCount);
    assertEquals(1, renderer.meshCount);
    assertEquals(2, renderer.surfaceCount);
    assertEquals(RED, renderer.surfaceColors[0]);
    assertTrue(renderer.hidden[1], "opacity below 50 hides the surface");
    // Index 2 is the quad, the third node after the camera and the target.
    assertEquals(4, renderer.vertexCount[2]);
    assertEquals(2, renderer.faceCountOf[2]);
    assertEquals(1, renderer.textureIds[2]);
    // The loader adds a key at the scene's end time 1000 after the last key at 800, holding the
    // last position.
    assertArrayEquals(new int[] {0, 800, 1000}, applet.posKeyTimes[2]);
    assertArrayEquals(new float[] {2, 0, 0}, applet.posKeys[2][2]);
    assertEquals(1000, applet.endTime);
  }

  @Test
  void meshShowsWhereTheCameraSeesItAndMovesWithItsKeys() throws Exception {
    // The camera's track has no roll or field-of-view keys.
    dartscript applet = Harness.load(dir, SceneFile.standard().mesh("quad", 0, 0, SceneFile.QUAD,
        SceneFile.FRONT, null, new SceneFile.Track().pos(0, -2, 0, 0).pos(800, 2, 0, 0)));
    Harness.command(applet, "cmdStart", "();");
    assertEquals(1, applet.scriptState);
    // At time 0 the quad is 2 left of the target: 25 pixels a unit at depth 10.
    Harness.frames(applet, 1);
    // At 25 pixels a unit, the quad spans x from -3 to -1, which is pixels 5 to 55: 30 lies inside
    // and 70 outside.
    assertEquals(RED, Harness.pixel(applet, 30, 60));
    assertEquals(0, Harness.pixel(applet, 70, 60));
    // In z the quad spans rows 35 to 85, so row 30 lies above it.
    assertEquals(0, Harness.pixel(applet, 30, 30));
    // 160 time units on it has moved 0.8 to the right.
    Harness.frames(applet, 1);
    // After 160 of the 800 time units of a 4-unit move, x is -1.2 and the quad spans -2.2 to -0.2,
    // pixels 25 to 75: 70 lies inside and 20 outside.
    assertEquals(RED, Harness.pixel(applet, 70, 60));
    assertEquals(0, Harness.pixel(applet, 20, 60));
    Harness.command(applet, "cmdStop", "();");
    // scriptState is 1 while the script runs after cmdStart and 0 after cmdStop.
    assertEquals(0, applet.scriptState);
  }

  @Test
  void cameraKeysSetTheFieldOfView() throws Exception {
    SceneFile scene = new SceneFile(0, 1000).surface(RED, 100)
        .camera("camera", 1, SceneFile.at(0, -10, 0).alpha(0, 0).alpha(0, 0.4f))
        .light("target", 0, 0, 0, SceneFile.at(0, 0, 0))
        .mesh("quad", 0, 0, SceneFile.QUAD, SceneFile.FRONT, null, SceneFile.at(0, 0, 0));
    dartscript applet = Harness.load(dir, scene);
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    // A field of view of 0.4 scales by cot 0.4 = 2.37: the quad reaches 59 pixels out.
    assertEquals(RED, Harness.pixel(applet, 80 + 55, 60));
    assertEquals(0, Harness.pixel(applet, 80 + 63, 60));
  }

  @Test
  void flatLitFaceAtOneDepthTakesItsFogOnce() throws Exception {
    // The wall's half-size of 2 spans 50 pixels each side, x from 30 to 130 and y from 10 to 110;
    // the loop below stays 5 pixels inside those edges.
    dartscript applet = Harness.load(dir, SceneFile.standard().mesh("wall", 0, 0,
        new float[][] {{-2, 0, -2}, {2, 0, -2}, {2, 0, 2}, {-2, 0, 2}}, SceneFile.FRONT, null,
        SceneFile.at(0, 0, 0)));
    Harness.command(applet, "cmdResize", "(0, 6);");
    Harness.command(applet, "cmdSetFloat", "(0.5);");
    Harness.command(applet, "cmdSetLighting", "(on, 0, 20);");
    applet.renderer.fogEnabled = true;
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 1);
    // Light 0.5 + 0.125, fogged at depth 10 of 20 to 0.3125: red 47 everywhere on the wall.
    for (int y = 15; y < 105; y++)
      for (int x = 35; x < 125; x++)
        assertEquals(0x2f0000, Harness.pixel(applet, x, y), "at " + x + ", " + y);
  }

  @Test
  void steepFacesKeepTheirDepthWhereTheyMeetAnother() throws Exception {
    // A red wall at depth 10 and a triangle running from depth 4 to depth 30 through it, drawn
    // with the flat filler (kind 0) and with the black one (kind 8).
    float[][] slant = {{-0.5f, -6, -0.6f}, {1.5f, 20, 0}, {-0.2f, -6, 0.6f}};
    for (int kind : new int[] {0, 8}) {
      dartscript applet = Harness.load(dir, SceneFile.standard().surface(GREEN, 100)
          .mesh("wall", 0, 0, new float[][] {{-3, 0, -3}, {3, 0, -3}, {3, 0, 3}, {-3, 0, 3}},
              SceneFile.FRONT, null, SceneFile.at(0, 0, 0))
          .mesh("slant", 0, 1, slant, new int[][] {{0, 1, 2}}, null, SceneFile.at(0, 0, 0)));
      Harness.command(applet, "cmdResize", "(1, " + kind + ");");
      Harness.command(applet, "cmdStart", "();");
      Harness.frames(applet, 1);
      // The filler's depth is affine in screen x and y through the three projected vertices.
      float[][] p = applet.renderer.projVerts[3];
      // Cramer's rule for the plane depth = d0 + a(x - x0) + b(y - y0) through the three projected
      // vertices: det is the screen-space determinant, and a and b are the depth slopes along x
      // and y.
      double det = (p[1][3] - p[0][3]) * (p[2][4] - p[0][4]) - (p[2][3] - p[0][3]) * (p[1][4] - p[0][4]);
      double a = ((p[1][1] - p[0][1]) * (p[2][4] - p[0][4]) - (p[2][1] - p[0][1]) * (p[1][4] - p[0][4])) / det;
      double b = ((p[2][1] - p[0][1]) * (p[1][3] - p[0][3]) - (p[1][1] - p[0][1]) * (p[2][3] - p[0][3])) / det;
      int drawn = 0;
      // The wall's half-size of 3 covers 75 pixels each side, more than the scanned region, so
      // every pixel of that colour there belongs to the triangle, including the black ones of kind
      // 8.
      int color = kind == 0 ? GREEN : 0;
      for (int y = 10; y < 110; y++)
        for (int x = 10; x < 150; x++)
          if (Harness.pixel(applet, x, y) == color) {
            double depth = p[0][1] + a * (x - p[0][3]) + b * (y - p[0][4]);
            // The 0.05 margin leaves room for rounding at the wall's depth of 10.
            assertTrue(depth < 10.05, "kind " + kind + " drawn at depth " + depth + " behind the wall at " + x + ", " + y);
            drawn++;
          }
      // Checks that the triangle drew where it lies in front of the wall, so the depth test did
      // not hide it.
      assertTrue(drawn > 100, "kind " + kind + " drew " + drawn);
    }
  }

  @Test
  void framesArePaced() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    // Five frames at 30 ms each give at least the 150 ms checked below.
    applet.sleepMillis = 30;
    Harness.command(applet, "cmdStart", "();");
    long start = System.currentTimeMillis();
    Harness.frames(applet, 5);
    assertTrue(System.currentTimeMillis() - start >= 150, "each frame sleeps sleepMillis");
  }
}
