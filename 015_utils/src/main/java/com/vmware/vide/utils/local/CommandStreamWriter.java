/*
 * Thread that, when started with a non-null stream, wraps it in a writer and closes it without
 * writing anything; closing the writer closes the stream, which signals end of input to whoever
 * reads it.
 */
package com.vmware.vide.utils.local;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class CommandStreamWriter extends Thread {

    protected volatile OutputStream outputStream;

    public CommandStreamWriter() {
        super();
    }
    
    public CommandStreamWriter(OutputStream os) {
        this();
        this.outputStream = os;
    }

    public void run() {
        if(outputStream == null) {
            return;
        }
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        try {
            writer.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    public void setOutputStream(OutputStream os) {
       this.outputStream = os;
    }
}
