import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Job 6: the XM player. At 8000 Hz and 125 BPM a tick is 160 samples and a row of 6 ticks 960. */
class ModPlayerTest {
  /**
   * In the XM format note 1 is C-0, so 49 is C-4 and 48 is B-3.
   */
  static final int C4 = 49, B3 = 48, ARPEGGIO = -1;

  /**
   * Renders in blocks of 1600 samples, 200 ms at 8000 Hz. The last block is whatever is left, e.g.
   * 4000 = 1600 + 1600 + 800.
   */
  static int[] play(byte[] xm, int samples) {
    ModPlayer player = new ModPlayer(xm, 8000);
    int[] out = new int[samples];
    for (int i = 0; i < samples; i += 1600)
      player.process(out, i, Math.min(1600, samples - i));
    return out;
  }

  /** Rising zero crossings in out[from, to): one per cycle of the square wave. */
  static int cycles(int[] out, int from, int to) {
    int count = 0;
    // Starting at from + 1 keeps out[i - 1] inside the range, so a crossing at from itself is not
    // counted.
    for (int i = from + 1; i < to; i++)
      if (out[i - 1] < 0 && out[i] >= 0)
        count++;
    return count;
  }

  static int peak(int[] out, int from, int to) {
    int max = 0;
    // max starts at 0, so an empty range gives 0.
    for (int i = from; i < to; i++)
      max = Math.max(max, Math.abs(out[i]));
    return max;
  }

  @Test
  void noteSoundsAtItsPitchAndVolumeForItsRows() {
    // Row 0 plays C-4 at full volume; row 2 sets the volume to 0.
    byte[] xm = new XmFile().instrument(0, XmFile.sample(64, 0))
        .pattern(8, new int[] {0, C4, 1, -1, -1, -1}, new int[] {2, -1, -1, 0x10, -1, -1}).bytes();
    // Each row is {row, note, instrument, volume column, effect, parameter}, where -1 leaves a
    // column empty.
    int[] out = play(xm, 4000);
    assertEquals(0, peak(out, 0, 160), "silent until the first tick");
    // C-4 plays the 32-sample wave at 8363 Hz: 261 cycles a second, 63 in two rows.
    assertEquals(63, cycles(out, 160, 2080), 1);
    assertEquals(50 * 63, peak(out, 160, 2080), 60);
    assertEquals(0, peak(out, 2080, 4000), "volume 0 from row 2 on");
  }

  @Test
  void volumeColumnFineUpCoversItsSixteenValues() {
    // Volume 20, then 0x9A raises it by 10 to 30: the gain goes from 40 to 60.
    byte[] xm = new XmFile().instrument(0, XmFile.sample(64, 0))
        .pattern(8, new int[] {0, C4, 1, 0x10 + 20, -1, -1}, new int[] {1, -1, -1, 0x9a, -1, -1}).bytes();
    int[] out = play(xm, 2080);
    // Row 1 starts at 160 + 960 = 1120.
    assertEquals(50 * 40, peak(out, 160, 1120), 60);
    assertEquals(50 * 60, peak(out, 1120, 2080), 60);
  }

  @Test
  void arpeggioUsesTheSampleThatPlays() {
    // Instrument 1 has a second sample an octave up; instrument 2's one sample plays C-4 with
    // arpeggio 0C: two ticks of C-4, then one of C-5, over and over.
    byte[] xm = new XmFile().instrument(48, XmFile.sample(64, 0), XmFile.sample(64, 12))
        .instrument(0, XmFile.sample(64, 0))
        .pattern(8, new int[] {0, C4, 2, -1, ARPEGGIO, 0x0c}).bytes();
    int[] out = play(xm, 1120);
    // Four ticks at 261 Hz and two at 523 Hz in samples 160..1120.
    assertEquals(42, cycles(out, 160, 1120), 2);
  }

  @Test
  void keyMapIsReadWithTheZeroBasedNote() {
    // Notes up to B-3 map to the first sample, from C-4 on to the second, an octave up.
    byte[] xm = new XmFile().instrument(48, XmFile.sample(64, 0), XmFile.sample(64, 12))
        .pattern(8, new int[] {0, B3, 1, -1, -1, -1}, new int[] {1, C4, 1, -1, -1, -1}).bytes();
    int[] out = play(xm, 2080);
    // B-3 on the first sample is 247 Hz; C-4 on the second is 523 Hz.
    assertEquals(30, cycles(out, 160, 1120), 1);
    assertEquals(63, cycles(out, 1120, 2080), 1);
    // An instrument with no note, on a channel that has played none, reads the first slot.
    xm = new XmFile().instrument(48, XmFile.sample(64, 0), XmFile.sample(64, 12))
        .pattern(8, new int[] {0, -1, 1, -1, -1, -1}, new int[] {4, C4, 1, -1, -1, -1}).bytes();
    out = play(xm, 4960);
    // Row 4 starts at 160 + 4 * 960 = 4000.
    assertEquals(63, cycles(out, 4000, 4960), 1);
  }

  @Test
  void keyMapHoldsSamplesPast127AndNoneForAnEmptyInstrument() {
    // Instrument 1 holds samples 0..127, so instrument 2's one sample, an octave up, is 128.
    byte[][] many = new byte[128][];
    Arrays.fill(many, XmFile.sample(64, 0));
    byte[] xm = new XmFile().instrument(0, many).instrument(0, XmFile.sample(64, 12))
        .pattern(8, new int[] {0, C4, 2, -1, -1, -1}).bytes();
    assertEquals(63, cycles(play(xm, 1120), 160, 1120), 1);
    // Instrument 2 has no samples: its C-4 on row 2 stops the note that plays.
    xm = new XmFile().instrument(0, XmFile.sample(64, 0)).instrument(0)
        .pattern(8, new int[] {0, C4, 1, -1, -1, -1}, new int[] {2, C4, 2, -1, -1, -1}).bytes();
    int[] out = play(xm, 4000);
    assertEquals(63, cycles(out, 160, 2080), 1);
    // No rising crossing means the note stopped on row 2.
    assertEquals(0, cycles(out, 2080, 4000));
  }

  @Test
  void envelopePositionEffectMovesTheChannelsOwnEnvelope() {
    // Instrument 1 has no envelope; instrument 2's falls from 64 to 0 over 100 ticks. Row 1's
    // effect L (0x15) moves it to 75, where it is 16: volume 16, gain 32.
    byte[] xm = new XmFile().instrument(0, XmFile.sample(64, 0))
        .instrument(0, XmFile.sample(64, 0)).envelope(0, 64, 100, 0)
        .pattern(8, new int[] {0, C4, 2, -1, -1, -1}, new int[] {1, -1, -1, -1, 0x15, 75}).bytes();
    int[] out = play(xm, 2080);
    assertEquals(50 * 63, peak(out, 160, 1120), 60);
    // Row 1, where the effect acts, starts at sample 1120.
    assertEquals(50 * 32, peak(out, 1120, 2080), 60);
  }
}
