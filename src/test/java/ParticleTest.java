import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: particle systems made by cmdCreateActor, run once a frame. */
class ParticleTest {
  @TempDir
  Path dir;

  ParticleSystem actor(dartscript applet, int preset, int capacity) throws Exception {
    // preset, capacity, stamp style 0 (one white pixel), no spawn or kill node.
    Harness.command(applet, "cmdCreateActor", "(" + preset + ", " + capacity + ", 0, -1, -1, no);");
    Harness.command(applet, "cmdStart", "();");
    // The newest system is the last one in the renderer's list.
    return applet.renderer.particleSystems[applet.renderer.particleSystemCount - 1];
  }

  /** Particles projected into the view, each checked to be drawn white where it projects. */
  static int shown(dartscript applet, ParticleSystem system) {
    int count = 0;
    for (int i = 0; i < system.aliveCount; i++) {
      // The cast truncates. Only particles that land in the view are counted and checked.
      int x = (int) system.particles[i].screenX, y = (int) system.particles[i].screenY;
      if (x >= 0 && x < applet.appletWidth && y >= 0 && y < applet.appletHeight) {
        assertEquals(0xffffff, Harness.pixel(applet, x, y));
        count++;
      }
    }
    return count;
  }

  @Test
  void particlesAreBornMoveAndShow() throws Exception {
    // Each preset gets a fresh applet, so earlier systems do not draw over it.
    for (int preset = 0; preset <= 2; preset++) {
      dartscript applet = Harness.load(dir, SceneFile.standard());
      ParticleSystem system = actor(applet, preset, 1000);
      Harness.frames(applet, 1);
      int born = system.aliveCount;
      assertTrue(born > 0, "preset " + preset);
      float z = system.particles[0].posZ;
      int shown = shown(applet, system);
      Harness.frames(applet, 1);
      assertTrue(system.aliveCount > born, "preset " + preset + " goes on emitting");
      assertTrue(system.particles[0].posZ > z, "preset " + preset + " rises");
      shown += shown(applet, system);
      Harness.frames(applet, 1);
      shown += shown(applet, system);
      assertTrue(shown > 0, "preset " + preset + " shows");
    }
  }

  @Test
  void particlesDieAtTheirAgeAndFallUnderGravity() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    ParticleSystem burst = actor(applet, 1, 100);
    ParticleSystem fountain = actor(applet, 0, 200);
    Harness.frames(applet, 1);
    float velocity = fountain.particles[0].velZ;
    // Together with the frame above this makes 20 frames.
    Harness.frames(applet, 19);
    // Preset 1 emits 9 a frame and kills at age 10: ten frames' worth stay alive.
    assertEquals(90, burst.aliveCount);
    for (int i = 0; i < burst.aliveCount; i++)
      assertTrue(burst.particles[i].age <= 10, "age " + burst.particles[i].age);
    // Preset 0 pulls 0.1 a frame off the upward speed.
    assertEquals(velocity - 1.9f, fountain.particles[0].velZ, 1e-4);
  }

  @Test
  void gaussianHoldsItsCentreWithTheDensityThere() {
    // Sigma 2: the density at the centre is 1 / sqrt(2 pi 4) = 0.2.
    ShapeSampler gaussian = new ShapeSampler(ShapeKind.GAUSSIAN, 0, 0, 0, 2, 0, 0, 0, 0, 0);
    int inside = 0;
    for (int i = 0; i < 2000; i++)
      if (gaussian.contains(0, 0, 0))
        inside++;
    // If contains accepts in proportion to the density, 2000 * 0.2 = 400 points are inside. The
    // tolerance of 100 allows for chance.
    assertEquals(400, inside, 100);
  }
}
