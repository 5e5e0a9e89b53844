/*
 * Callback base for line-by-line output; termination handling is optional.
 */
package com.vmware.vide.utils.local;

public abstract class CLIListener {

    public abstract void onLineReceived(String line);

    public void onTerminate() {
    };
}
