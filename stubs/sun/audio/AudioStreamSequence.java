/*
 * Stand-in for sun.audio.AudioStreamSequence, which the JDK no longer has: reads each stream the
 * enumeration hands out to its end, then the next.
 */
package sun.audio;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

public class AudioStreamSequence extends SequenceInputStream {
  @SuppressWarnings("unchecked")
  public AudioStreamSequence(Enumeration streams) {
    super((Enumeration<? extends InputStream>) streams);
  }
}
