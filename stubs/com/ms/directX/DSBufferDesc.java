/* Stand-in for Microsoft's com.ms.directX.DSBufferDesc: the size and flags of a sound buffer. */
package com.ms.directX;

public class DSBufferDesc {
  public int flags;
  public int bufferBytes;
}
