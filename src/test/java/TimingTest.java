/*
 * Tests the applet's clock through script commands. A time step moves currentTime forward by the
 * step times speedFactor on each frame. A wait holds script reading until enough ticks have
 * passed, and finish stops reading. Each test loads the standard scene into a temporary directory,
 * gives commands through Harness, and then drives frames and command polls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: time steps, waits, the speed report and the end of a script. */
class TimingTest {
  @TempDir
  Path dir;

  @Test
  void timeAdvancesByTheStepTimesTheSpeedFactor() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    Harness.command(applet, "cmdSetTimeStep", "(40);");
    Harness.command(applet, "cmdStart", "();");
    Harness.frames(applet, 2);
    // With a step of 40, two frames give 2 × 40 = 80.
    assertEquals(80, applet.currentTime);
    applet.speedFactor = 2;
    Harness.frames(applet, 1);
    // With speedFactor 2, one more frame adds 40 × 2 = 80, so 80 + 80 = 160.
    assertEquals(160, applet.currentTime);
    Harness.command(applet, "cmdReportSpeed", "();");
    // After the speed report, the test accepts any speedFactor from 1 to 3.
    assertTrue(applet.speedFactor == 1 || applet.speedFactor == 2 || applet.speedFactor == 3);
  }

  @Test
  void waitHoldsTheNextCommandForItsTicks() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    Harness.command(applet, "cmdSetTimeStep", "(40);");
    Harness.command(applet, "cmdStart", "();");
    Harness.command(applet, "cmdWait", "(100);");
    // Words as processCommand reads them: none of them names a command.
    Harness.script(applet, "one two three four five six");
    // Each poll comes before its frame, so the three polls see 0, 40 and 80 ticks, all short of
    // the wait of 100, and "one" stays unread.
    for (int frame = 0; frame < 3; frame++) {
      Harness.call(applet, "pollCommands");
      Harness.frames(applet, 1);
    }
    // This poll comes after three frames, 120 ticks, past the wait, so "one" is read.
    Harness.call(applet, "pollCommands");
    assertEquals("two", applet.reader.readWord(), "one was read once 120 ticks had passed");
  }

  @Test
  void finishStopsReading() throws Exception {
    dartscript applet = Harness.load(dir, SceneFile.standard());
    Harness.command(applet, "cmdFinish", "();");
    Harness.script(applet, "one two");
    Harness.call(applet, "pollCommands");
    // After finish the poll reads nothing, so "one" is still the next word.
    assertEquals("one", applet.reader.readWord());
  }
}
