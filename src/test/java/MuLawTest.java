import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Canvas;
import org.junit.jupiter.api.Test;

/** Job 7: both mu-law encoders give the G.711 code of every 16-bit sample. */
class MuLawTest {
  /** G.711 mu-law: bias 0x84, clip 32635, segment found by comparing with each segment's end. */
  static int g711(int sample) {
    // The XOR sets the sign bit for non-negative samples and clears it for negative ones, and it
    // inverts the other seven bits.
    int mask = sample < 0 ? 0x7f : 0xff;
    // The clip keeps magnitude plus bias at or below 32635 + 132 = 32767.
    int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
    int segment = 0;
    // The segments end at 0xff, 0x1ff, and so on, up to segment 7.
    while (magnitude > (0x100 << segment) - 1)
      segment++;
    return ((segment << 4) | ((magnitude >> (segment + 3)) & 0xf)) ^ mask;
  }

  @Test
  void encodersGiveG711Codes() throws Throwable {
    SoundPlayer player = new SoundPlayer(new Canvas(), true);
    MuLawStream stream = (MuLawStream) player.output;
    UlawAudioStream ulaw = new UlawAudioStream(player);
    for (int sample = -32768; sample <= 32767; sample++) {
      assertEquals(g711(sample), stream.encodeMuLaw(sample) & 0xff, "MuLawStream at " + sample);
      assertEquals(g711(sample), ulaw.linearToUlaw(sample) & 0xff, "UlawAudioStream at " + sample);
    }
  }
}
