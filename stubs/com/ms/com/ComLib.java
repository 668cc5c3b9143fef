/* Stand-in for Microsoft's com.ms.com.ComLib: releasing a COM object, a no-op here. */
package com.ms.com;

public class ComLib {
  public static void release(Object object) {
  }
}
