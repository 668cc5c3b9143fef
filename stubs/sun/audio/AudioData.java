/*
 * Stand-in for sun.audio.AudioData, which the JDK no longer has: the bytes an AudioDataStream
 * plays.
 */
package sun.audio;

public class AudioData {
  final byte[] bytes;

  public AudioData(byte[] bytes) {
    this.bytes = bytes;
  }
}
