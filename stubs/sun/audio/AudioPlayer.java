/*
 * Stand-in for sun.audio.AudioPlayer, which the JDK no longer has: a small replacement that plays
 * each started stream as 8 kHz mono 8-bit mu-law through javax.sound.sampled. Where no line can be
 * opened it still reads the stream at 8000 bytes a second and drops the bytes.
 */
package sun.audio;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {
  public static final AudioPlayer player = new AudioPlayer();

  static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

  private final Set<InputStream> playing = Collections.synchronizedSet(new HashSet<InputStream>());

  public void start(InputStream stream) {
    if (playing.add(stream)) {
      Thread thread = new Thread(() -> play(stream));
      thread.setDaemon(true);
      thread.start();
    }
  }

  public void stop(InputStream stream) {
    playing.remove(stream);
  }

  private void play(InputStream stream) {
    SourceDataLine line;
    try {
      line = AudioSystem.getSourceDataLine(FORMAT);
      line.open(FORMAT);
      line.start();
    } catch (Exception e) {
      line = null;
    }
    byte[] buffer = new byte[1600];
    long started = System.currentTimeMillis();
    long total = 0;
    try {
      while (playing.contains(stream)) {
        int count = stream.read(buffer, 0, buffer.length);
        if (count < 0)
          break;
        if (line != null) {
          line.write(buffer, 0, count);
        } else {
          total += count;
          long wait = started + total * 1000 / 8000 - System.currentTimeMillis();
          if (wait > 0)
            Thread.sleep(wait);
        }
      }
    } catch (Exception e) {
    } finally {
      playing.remove(stream);
      if (line != null)
        line.close();
    }
  }
}
