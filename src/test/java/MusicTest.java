/*
 * Checks that cmdPlayMusic takes a clip from the host's applet context and loops it, and that
 * cmdStopMusic stops that clip and clears the applet's music field.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.applet.AudioClip;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: music clips from the host. */
class MusicTest {
  @TempDir
  Path dir;

  @Test
  void clipIsLoopedThenStopped() throws Exception {
    List<String> calls = new ArrayList<>();
    // The proxy records the name of each method called on the clip, so the test can see the order
    // of loop and stop.
    AudioClip clip = (AudioClip) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AudioClip.class}, (proxy, method, args) -> calls.add(method.getName()));
    dartscript applet = Harness.applet(16, 16);
    // The host's context returns this clip from every method, so the applet gets it whatever name
    // it asks for.
    Harness.host(applet, dir, clip);
    Harness.command(applet, "cmdPlayMusic", "('song.au');");
    assertEquals(List.of("loop"), calls);
    Harness.command(applet, "cmdStopMusic", "();");
    assertEquals(List.of("loop", "stop"), calls);
    assertNull(applet.music);
  }
}
