/* Stand-in for Microsoft's com.ms.directX.WaveFormatEx: the format of a sound buffer. */
package com.ms.directX;

public class WaveFormatEx {
  public short formatTag;
  public short channels;
  public int samplesPerSec;
  public int avgBytesPerSec;
  public int blockAlign;
  public short bitsPerSample;
  public short size;
  public byte[] extra;
}
