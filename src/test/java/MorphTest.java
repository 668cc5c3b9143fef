/*
 * Checks that cmdLinkMorph moves one loaded mesh's vertices to another's over a given time. A
 * target name that no mesh has links nothing. With a real target, the corner moves linearly frame
 * by frame and then stays on the target shape.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: one mesh morphing into another. */
class MorphTest {
  @TempDir
  Path dir;

  @Test
  void verticesMoveToTheSecondMeshOverTheTime() throws Exception {
    // Each big vertex is the QUAD vertex of the same index scaled by 3 in x and z, so the corners
    // pair up index by index.
    float[][] big = new float[4][];
    for (int i = 0; i < 4; i++)
      big[i] = new float[] {3 * SceneFile.QUAD[i][0], 0, 3 * SceneFile.QUAD[i][2]};
    dartscript applet = Harness.load(dir, SceneFile.standard()
        .mesh("small", 0, 0, SceneFile.QUAD, SceneFile.FRONT, null, SceneFile.at(0, 0, 0))
        .mesh("big", 0, 0, big, SceneFile.FRONT, null, SceneFile.at(0, 20, 0)));
    Harness.command(applet, "cmdStart", "();");
    Harness.command(applet, "cmdLinkMorph", "('small', 'nothing', 320);");
    assertEquals(0, applet.morphState[2], "no mesh of that name: nothing linked");
    Harness.command(applet, "cmdLinkMorph", "('small', 'big', 320);");
    // Frames at times 0, 160, 320 and 480: the first corner goes from -1 to -3 and stays there.
    float[] expected = {-1, -2, -3, -3};
    for (float corner : expected) {
      Harness.frames(applet, 1);
      // Only the first three floats are compared, the first corner's x, y and z; QUAD's first
      // corner is -1, 0, -1.
      assertArrayEquals(new float[] {corner, 0, corner}, java.util.Arrays.copyOf(applet.renderer.worldVerts[2], 3));
    }
    // At depth 10 the view draws 25 pixels a unit, so the tripled half-size of 3 reaches 75 pixels
    // from the centre; 70 pixels out still falls inside it.
    assertEquals(0xff0000, Harness.pixel(applet, 80 - 70, 60), "drawn at three times the size");
  }
}
