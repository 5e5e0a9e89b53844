package com.vmware.vide.ws;

/**
 * Server stop listener
 */
public interface IStopServerListener {
   /**
    * Asks the server to stop. WsServer only sets a flag here, which its wait loop polls.
    */
   void onStop();
}
