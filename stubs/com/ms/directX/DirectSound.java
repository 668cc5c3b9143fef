/*
 * Stand-in for Microsoft's com.ms.directX.DirectSound (only Microsoft's Java VM had it): a plain
 * device stand-in that lets DirectSoundDevice run. It plays no sound.
 */
package com.ms.directX;

import java.awt.Component;

public class DirectSound {
  public void setCooperativeLevel(Component component, int level) {
  }

  public void getCaps(DSCaps caps) {
  }

  public DirectSoundBuffer createSoundBuffer(DSBufferDesc desc, WaveFormatEx format) {
    return new DirectSoundBuffer(desc.bufferBytes, format.avgBytesPerSec);
  }
}
