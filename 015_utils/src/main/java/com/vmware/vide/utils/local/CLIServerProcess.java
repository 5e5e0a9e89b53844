/*
 * Runs a shell command as a child process and fans its output out to listeners. runServer writes
 * the command into an executable temporary script, starts it through /bin/sh, and starts one
 * monitor thread per output stream; each thread reads lines, hands them to its listener list, then
 * notifies all listeners of termination. send writes lines to the process's stdin, waitProcess
 * blocks until exit with optional cancellation through a progress monitor, and kill stops the
 * process and removes the script. runServer must be called before send, kill or waitProcess, since
 * they use the process it stores.
 */
package com.vmware.vide.utils.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A wrapper class to run a command line server and send/receive data to/from the
 * server using stdin/stdout/stderr.
 */
public class CLIServerProcess {

   

    /**
     * Child process started by the latest runServer call; kill sets it back to null.
     */
    private Process proc;
    
    private StdIOMonitorThread stderrThread;

    private StdIOMonitorThread stdoutThread;
    
    /**
     * Temporary script holding the command; its name also prefixes the monitor thread names, and
     * kill deletes it.
     */
    private File cmdFile = null;
    
    /**
     * Each listener list is guarded by locking on the list itself; the add and remove methods and
     * the dispatch code all synchronize on it.
     */
    public List<CLIListener> stdoutListeners = new ArrayList<CLIListener>();
    public List<CLIListener> stderrListeners = new ArrayList<CLIListener>();
    
    public Process getProcess() {
        return this.proc;
    }
    
    public void addStdoutListener(CLIListener listener) {
        synchronized(stdoutListeners) {
            stdoutListeners.add(listener);
        }
    }
    
    public void removeStdoutListener(CLIListener listener) {
        synchronized(stdoutListeners) {
            stdoutListeners.remove(listener);
        }
    }
    
    public void addStderrListener(CLIListener listener) {
        synchronized(stderrListeners) {
            stderrListeners.add(listener);
        }
    }
    
    public void removeStderrListener(CLIListener listener) {
        synchronized(stderrListeners) {
            stderrListeners.remove(listener);
        }
    }
    
    /**
     * Reads one output stream line by line on its own thread until end of stream or a read error,
     * passing each line to its listener list.
     */
    public class StdIOMonitorThread extends Thread {
        private BufferedReader bufferedReader = null;
        
        List<CLIListener> listeners;

        public StdIOMonitorThread(BufferedReader br, List<CLIListener> listeners,
                String streamName) {
            // Reads the outer cmdFile, so a monitor thread can only be created after runServer has
            // assigned the script file; a name looks like "<script file name> stderr Reader".
            super(cmdFile.getName() + " " + streamName + " Reader");
            bufferedReader = br;
            this.listeners = listeners;
        }

        @Override
        public void run() {
            if (bufferedReader == null) {
                return;
            }
            try {
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    sendToListeners(line, listeners);
                }
            } catch (IOException e) {
                // Ignore the exception
            }
            // Calls the outer onTerminate, which notifies both listener lists; since each of the
            // two monitor threads does this when its stream ends, every registered listener gets
            // onTerminate once per finished monitor thread.
            onTerminate();
            try {
                bufferedReader.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Copies the list under its lock and calls listeners outside it, so a listener can add or
     * remove listeners from its callback and a slow listener does not hold up registration.
     */
    public void sendToListeners(String line, List<CLIListener> listeners) {
    	
    	CLIListener[] listenersSnapshot;
    	
    	synchronized(listeners) {
    		listenersSnapshot = new CLIListener[listeners.size()];
    		listeners.toArray(listenersSnapshot);
    	}
    	
    	for(CLIListener listener : listenersSnapshot) {
    		listener.onLineReceived(line);
    	}
    }
    
    protected void sendToStdoutListeners(String line) {
        sendToListeners(line, stdoutListeners);
    }
    
    protected void sendToStderrListeners(String line) {
        sendToListeners(line, stderrListeners);
    }
    
    /**
     * Unlike sendToListeners, callbacks run while the list lock is held; the copy still lets a
     * listener remove itself during the call, because the lock is reentrant for the same thread.
     */
    public void onTerminate() {
      synchronized(stdoutListeners) {
	      for(CLIListener listener : new ArrayList<CLIListener>(stdoutListeners)) {
	              listener.onTerminate();
	      }
      }
      synchronized(stderrListeners) {
	      for(CLIListener listener : new ArrayList<CLIListener>(stderrListeners)) {
	              listener.onTerminate();
	      }
      }
    }
    
    /**
     * Returns the started process, or null if writing the script or starting the process fails; a
     * null or empty cmddir makes the child inherit this JVM's working directory.
     */
    public Process runServer(String cmd, String cmddir) {
        Runtime runtime = Runtime.getRuntime();
        proc = null;
        cmdFile = null;
        BufferedReader bufferedReader = null;
        BufferedReader bufferedErrorReader = null;
        
        try {

        		List<String> cmdLines = new ArrayList<String>();
        		cmdLines.add(cmd);
            // The whole command becomes the single line of a temporary script, so shell syntax
            // such as pipes and redirections in cmd is interpreted by the shell.
            cmdFile = FileHelper.saveToTempFile("vmwb4eng", ".sh", cmdLines);
            cmdFile.setExecutable(true, false);
            
            File dirFile = null;
            if (cmddir != null && !cmddir.isEmpty()) {
            		dirFile = new File(cmddir); 
            }
            // exec splits this string on whitespace into the arguments /bin/sh, -c and the
            // script's absolute path.
            proc = runtime.exec("/bin/sh -c " + cmdFile.getAbsolutePath(), null, dirFile);

            InputStream stdoutStream = proc.getInputStream();
            InputStreamReader stdoutStreamReader = new InputStreamReader(stdoutStream);
            bufferedReader = new BufferedReader(stdoutStreamReader);

            InputStream errorStream = proc.getErrorStream();
            InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
            bufferedErrorReader = new BufferedReader(errorStreamReader);

            
            // Both output streams are drained on their own threads so the child does not block
            // when an output pipe buffer fills.
            stderrThread = new StdIOMonitorThread(bufferedErrorReader, stderrListeners, "stderr");
            stderrThread.start();

            stdoutThread = new StdIOMonitorThread(bufferedReader, stdoutListeners, "stdout");
            stdoutThread.start();

            // Echoes the command, with a trailing newline, to the stdout listeners on the calling
            // thread; the stdout thread is already running, so this may interleave with the first
            // output lines.
            sendToStdoutListeners(cmd + "\n");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Cleans up a process that started before the failure, which also deletes the script.
            if (proc != null) {
                kill();
            }
            return null;
        }

        return this.proc;
    }

    /**
     * Writes the text plus a newline to stdin and flushes at once; bytes use the platform default
     * encoding, and I/O errors are only printed.
     */
    public void send(String line) {
        OutputStream stdin = proc.getOutputStream();
        try {
            stdin.write(line.getBytes());
            stdin.write((int) '\n');
            stdin.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the exit status from waitFor, or -1 if that wait is interrupted; afterwards the
     * process reference is null and the temporary script is deleted.
     */
    public int kill() {
        int status = -1;
        if(stderrThread != null && stderrThread.isAlive()) {
            stderrThread.interrupt();
        }
        if(stdoutThread != null && stdoutThread.isAlive()) {
            stdoutThread.interrupt();
        }
        proc.destroy();

        try {
            status = proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Monitor threads are interrupted again after the process has exited, in case they were
        // still running.
        if(stderrThread != null && stderrThread.isAlive()) {
            stderrThread.interrupt();
        }
        if(stdoutThread != null && stdoutThread.isAlive()) {
            stdoutThread.interrupt();
        }

        proc = null;
        if (cmdFile != null && cmdFile.exists()) {
            cmdFile.delete();
        }
        
        return status;
    }

    /**
     * Blocks until the process exits and returns its status, or -1 if the wait fails; with a
     * monitor, a helper thread polls it every 200 ms and calls kill on cancellation, which ends
     * the wait.
     */
    public int waitProcess(final IProgressMonitor monitor) {
        int status = -1;
        Thread killer = null;
        if (monitor != null) {
            killer = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (monitor.isCanceled()) {
                            kill();
                            return;
                        }
                    }
                }
            }, "Cancel Monitor Thread");
            killer.start();
        }
        try {
            status = proc.waitFor();
        } catch (InterruptedException ie) {

        } catch(Exception e){
        	e.printStackTrace();
        }

        // Stops the cancellation poller and both monitor threads once the wait has returned.
        if (killer != null && killer.isAlive()) {
            killer.interrupt();
        }
        if(stderrThread != null && stderrThread.isAlive()) {
            stderrThread.interrupt();
        }
        if(stdoutThread != null && stdoutThread.isAlive()) {
            stdoutThread.interrupt();
        }
        return status;
    }
}
