/* Stand-in for Microsoft's com.ms.directX.DSCaps: the device's capabilities, none here. */
package com.ms.directX;

public class DSCaps {
}
