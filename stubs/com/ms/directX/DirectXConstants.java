/* Stand-in for Microsoft's com.ms.directX.DirectXConstants: the flag DirectSoundDevice plays with. */
package com.ms.directX;

public interface DirectXConstants {
  int DSBPLAY_LOOPING = 1;
}
