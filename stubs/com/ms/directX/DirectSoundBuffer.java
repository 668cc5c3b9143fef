/*
 * Stand-in for Microsoft's com.ms.directX.DirectSoundBuffer: a looping byte buffer whose play
 * cursor moves with the clock at the format's bytes per second once play is called. No sound.
 */
package com.ms.directX;

public class DirectSoundBuffer {
  private final byte[] data;
  private final int bytesPerSecond;
  private long playStart = -1;
  private int stopPosition;

  DirectSoundBuffer(int bufferBytes, int bytesPerSecond) {
    data = new byte[bufferBytes];
    this.bytesPerSecond = bytesPerSecond;
  }

  /**
   * The flags are ignored, so it always loops, even without DSBPLAY_LOOPING.
   */
  public synchronized void play(int flags) {
    playStart = System.currentTimeMillis() - (long) stopPosition * 1000 / bytesPerSecond;
  }

  public synchronized void stop() {
    stopPosition = position();
    playStart = -1;
  }

  public synchronized void getCurrentPosition(DSCursors cursors) {
    cursors.play = cursors.write = position();
  }

  public synchronized void writeBuffer(int start, int count, byte[] bytes, int flags) {
    System.arraycopy(bytes, start, data, start, count);
  }

  private int position() {
    if (playStart < 0)
      return stopPosition;
    return (int) ((System.currentTimeMillis() - playStart) * bytesPerSecond / 1000 % data.length);
  }
}
