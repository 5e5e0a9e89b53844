/*
 * Mutable per-beacon record of last send time and unreported hits.
 */
package com.vmware.vide.utils.net;

public class HttpLogCounter {
   long timeLastSent = 0;
   int  nHitsSinceLastSent = 0;

   HttpLogCounter() {
   }
}
