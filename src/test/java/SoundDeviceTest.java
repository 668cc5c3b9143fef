/*
 * Drives SoundPlayer on a module whose single note never stops and checks the settings each output
 * device picks and that it pulls audio from the ModPlayer. MuLawStream plays at 8000 Hz,
 * DirectSoundDevice fills a looping buffer in 4400-byte blocks, UlawAudioStream fills two buffers
 * in turn, and NullDevice turns sound off. The last test does the same through the script commands
 * that load and release a module. Timing rests on real sleeps, so each sleep must cover the
 * playback its checks need.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: playing an XM module through the sound devices. */
class SoundDeviceTest {
  /** A C-4 that sounds on and on. */
  static final byte[] XM = new XmFile().instrument(0, XmFile.sample(64, 0))
      .pattern(4, new int[] {0, ModPlayerTest.C4, 1, -1, -1, -1}).bytes();

  @TempDir
  Path dir;

  static boolean sounds(byte[] bytes, int from, int to, int silence) {
    // Returns true at the first byte that differs from the silence byte, and false for an empty
    // range; the cast lets silence 0xff match the signed byte -1.
    for (int i = from; i < to; i++)
      if (bytes[i] != (byte) silence)
        return true;
    return false;
  }

  @Test
  void muLawStreamPlaysTheModuleAtEightKilohertz() throws Exception {
    // The true argument gives the player a MuLawStream as its output.
    SoundPlayer player = new SoundPlayer(new Canvas(), true);
    MuLawStream stream = (MuLawStream) player.output;
    assertEquals(AudioDevice.QUALITY_HIGH, player.quality);
    assertEquals(AudioDevice.MONO_8BIT, player.format);
    assertEquals(8000, player.sampleRate);
    player.setData(XM);
    ModPlayer module = (ModPlayer) player.source;
    player.play();
    // At 8000 Hz a tick of 160 samples lasts 20 ms, so 600 ms covers many ticks.
    Thread.sleep(600);
    player.stop();
    assertEquals(2, module.playState, "the device pulled the module past its first tick");
    assertTrue(module.rowPos > 0);
    byte[] bytes = new byte[1600];
    // One mono byte a sample, so 1600 bytes is 200 ms of sound.
    assertEquals(1600, stream.read(bytes, 0, 1600));
    assertTrue(sounds(bytes, 0, 1600, 0xff), "mu-law bytes of the note");
  }

  @Test
  void directSoundFillsItsLoopingBufferBlockByBlock() throws Exception {
    SoundPlayer player = new SoundPlayer(new Canvas(), false);
    DirectSoundDevice device = (DirectSoundDevice) player.output;
    assertEquals(AudioDevice.QUALITY_MEDIUM, player.quality);
    assertEquals(22000, player.sampleRate);
    player.setData(XM);
    player.play();
    // Blocks of 4400 bytes, 200 ms each: a block is filled once play has left the one before.
    Thread.sleep(700);
    // The thread is kept before stop, so the test can still check it after stop.
    Thread playing = device.thread;
    player.stop();
    assertFalse(playing.isAlive(), "stop waits for the thread before it releases the buffer");
    // Bytes 8800 to 13200 are the third block, due after 400 ms, within the 700 ms slept.
    assertTrue(sounds(device.buffer, 2 * 4400, 3 * 4400, 0), "third block filled");
    assertFalse(sounds(device.buffer, 9 * 4400, 10 * 4400, 0), "last block, due after 1.8 s, not yet");
  }

  @Test
  void ulawAudioStreamFillsItsTwoBuffersInTurn() throws Throwable {
    SoundPlayer player = new SoundPlayer(new Canvas(), false);
    UlawAudioStream device = new UlawAudioStream(player);
    assertEquals(8000, player.sampleRate);
    assertEquals(AudioDevice.QUALITY_LOW, player.quality);
    player.setData(XM);
    device.start();
    Thread.sleep(700);
    device.stop();
    assertTrue(sounds(device.evenBuffer, 0, 1600, 0xff), "even buffer");
    assertTrue(sounds(device.oddBuffer, 0, 1600, 0xff), "odd buffer");
    // Building a NullDevice on the player switches its quality off and leaves the rate at 8000.
    new NullDevice(player);
    assertEquals(AudioDevice.MODE_OFF, player.quality);
    assertEquals(8000, player.sampleRate);
  }

  @Test
  void scriptLoadsAndReleasesAModule() throws Exception {
    Path module = Files.write(dir.resolve("song.xm"), XM);
    dartscript applet = Harness.applet(16, 16);
    // No clip is needed; the host supplies the temporary directory as the code base.
    Harness.host(applet, dir, null);
    Harness.command(applet, "cmdLoadModule", "(" + Harness.quote(module) + ");");
    SoundPlayer player = applet.soundPlayer;
    // The module is loaded at 22000 Hz, and the output is a DirectSoundDevice, as the cast below
    // shows.
    assertEquals(22000, player.sampleRate);
    ModPlayer source = (ModPlayer) player.source;
    assertEquals(1, source.instrumentCount);
    // 400 ms lets playback pass the first tick, which sets playState to 2.
    Thread.sleep(400);
    assertEquals(2, source.playState);
    Harness.command(applet, "cmdReleaseModule", "();");
    assertNull(applet.soundPlayer);
    // The player, kept from before the release, shows that its device thread field was cleared.
    assertNull(((DirectSoundDevice) player.output).thread);
  }
}
