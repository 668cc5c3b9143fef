/*
 * Stand-in for sun.audio.AudioDataStream, which the JDK no longer has: a stream over an
 * AudioData's bytes that reset() rewinds to their start.
 */
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {
  public AudioDataStream(AudioData data) {
    super(data.bytes);
  }
}
