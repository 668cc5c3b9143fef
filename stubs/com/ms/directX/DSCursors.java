/* Stand-in for Microsoft's com.ms.directX.DSCursors: a sound buffer's play and write positions. */
package com.ms.directX;

public class DSCursors {
  public int play;
  public int write;
}
