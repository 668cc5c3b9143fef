import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes a small one-channel XM module: instruments of looped square-wave samples and packed patterns. */
class XmFile {
  /** A looped square wave of 32 samples, +100 then -100, at the given volume and relative note. */
  static byte[] sample(int volume, int relativeNote) {
    // Only the volume and relative note are kept here; bytes() writes the wave itself.
    return new byte[] {(byte) volume, (byte) relativeNote};
  }

  final List<byte[][]> instruments = new ArrayList<>();
  final List<byte[]> instrumentMaps = new ArrayList<>();
  final List<int[]> envelopes = new ArrayList<>();
  final List<byte[]> patterns = new ArrayList<>();
  final List<Integer> patternRows = new ArrayList<>();

  /** An instrument of samples; notes 0..split-1 (0-based) play the first, the rest the last. */
  XmFile instrument(int split, byte[]... samples) {
    // Entries left at 0 map the notes below split to the first sample.
    byte[] map = new byte[96];
    for (int n = split; n < 96; n++)
      map[n] = (byte) (samples.length - 1);
    instruments.add(samples);
    instrumentMaps.add(map);
    envelopes.add(new int[0]);
    return this;
  }

  /** Turns on a volume envelope of {position, value} points for the last instrument. */
  XmFile envelope(int... points) {
    envelopes.set(envelopes.size() - 1, points);
    return this;
  }

  /** A pattern; each cell is {row, note, instrument, volume column, effect, parameter}, -1 for absent. */
  XmFile pattern(int rows, int[]... cells) {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    for (int row = 0; row < rows; row++) {
      int[] cell = null;
      // If two cells share a row, the later one wins.
      for (int[] c : cells)
        if (c[0] == row)
          cell = c;
      int mask = 0;
      for (int i = 1; cell != null && i < 6; i++)
        if (cell[i] >= 0)
          mask |= 1 << (i - 1);
      // 0x80 marks a packed cell whose low five bits say which fields follow, so an empty row is
      // the single byte 0x80.
      data.write(0x80 | mask);
      for (int i = 1; i < 6; i++)
        if ((mask & 1 << (i - 1)) != 0)
          data.write(cell[i]);
    }
    patterns.add(data.toByteArray());
    patternRows.add(rows);
    return this;
  }

  byte[] bytes() {
    Out out = new Out();
    out.text("Extended Module: ", 17).text("test", 20).u8(0x1a).text("", 20).u16(0x104);
    // The fields are header size 276, song length, restart 0, 1 channel, the counts, flags 1,
    // tempo 6 and BPM 125.
    out.u32(276).u16(patterns.size()).u16(0).u16(1).u16(patterns.size()).u16(instruments.size())
        .u16(1).u16(6).u16(125);
    for (int i = 0; i < 256; i++)
      out.u8(i < patterns.size() ? i : 0);
    for (int p = 0; p < patterns.size(); p++) {
      // Pattern header: length 9, packing 0, rows, then the packed size.
      out.u32(9).u8(0).u16(patternRows.get(p)).u16(patterns.get(p).length);
      out.write(patterns.get(p), 0, patterns.get(p).length);
    }
    for (int i = 0; i < instruments.size(); i++) {
      byte[][] samples = instruments.get(i);
      out.u32(243).text("", 22).u8(0).u16(samples.length).u32(40);
      out.write(instrumentMaps.get(i), 0, 96);
      int[] envelope = envelopes.get(i);
      for (int k = 0; k < 24; k++)
        out.u16(k < envelope.length ? envelope[k] : 0);
      // The 225 - 177 = 48 bytes skip the panning envelope. The padding of 7 and 9 bytes around
      // the volume type (1 = on) fills the header to 243.
      out.text("", 225 - 177).u8(envelope.length / 2).text("", 7).u8(envelope.length > 0 ? 1 : 0).text("", 9);
      for (byte[] s : samples)
        out.u32(32).u32(0).u32(32).u8(s[0]).u8(0).u8(1).u8(128).u8(s[1]).u8(0).text("", 22);
      for (byte[] s : samples)
        for (int k = 0; k < 32; k++)
          out.u8(k == 0 ? 100 : k == 16 ? -200 : 0);
    }
    return out.toByteArray();
  }

  static class Out extends ByteArrayOutputStream {
    Out u8(int v) { write(v); return this; }
    /**
     * Little-endian, as XM stores numbers.
     */
    Out u16(int v) { return u8(v).u8(v >> 8); }
    Out u32(int v) { return u16(v).u16(v >> 16); }
    Out text(String s, int length) {
      for (int i = 0; i < length; i++)
        u8(i < s.length() ? s.charAt(i) : 0);
      return this;
    }
  }
}
