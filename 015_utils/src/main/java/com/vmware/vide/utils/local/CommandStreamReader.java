/*
 * Collects the lines of an input stream on a separate thread: run reads until end of stream,
 * appending each line without its terminator to a list, then closes the reader, which also closes
 * the stream. The stream can be given to the constructor or to setInputStream before start; with
 * none, run returns at once.
 */
package com.vmware.vide.utils.local;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CommandStreamReader extends Thread {
    
    
    /**
     * Grows while the thread runs; it holds the full output only after run has returned.
     */
    protected volatile List<String> lines = new LinkedList<String>();

    
    protected volatile InputStream inputStream;
    

    public CommandStreamReader() {
        super();
    }
    
    public CommandStreamReader(InputStream is) {
        this();
        this.inputStream = is;
    }

    public void run() {
        if(inputStream == null) {
            return;
        }
        
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(streamReader);
        String output = null;
        try {
            while((output = reader.readLine()) != null) {
                lines.add(output);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public void setInputStream(InputStream is) {
       this.inputStream = is;
    }

    public List<String> getLines() {
        return this.lines;
    }

    /**
     * Uses the list's toString, so lines "a" and "b" give "[a, b]".
     */
    public String getOutput() {
        return this.lines.toString();
    }

}
