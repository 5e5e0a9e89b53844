package com.vmware.vide.utils.local;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HostCommandRunner {

    protected CommandStreamReader _stdoutReader;
    protected CommandStreamReader _stderrReader;

    /**
     * Run a command and wait the execution is completed
     *
     * @param command
     * @return -
     */
    public int runCommand(final String command) {
        return this.runCommand(command, null, null, null, null, null);
    }

    /**
     * @param command
     *            Command to execute
     * @param dir
     *            Current working directory to execute the command
     * @param stdoutReader
     *            read command standard output
     * @param stderrReader
     *            read command error output
     * @param stdinWriter
     *            write command input
     * @param envUpdates
     *            an dictionary contains environment variables be updated
     * @return the exit value of the executed command
     */
    public int runCommand(final String command, final File dir,
            final CommandStreamReader stdoutReader, final CommandStreamReader stderrReader,
            final CommandStreamWriter stdinWriter, final Map<String, String> envUpdates) {

        /* Split the command string and convert it to a list for execution */
        final String[] args = command.trim().split("\\s+");
        final List<String> cmds = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            cmds.add(args[i]);
        }
        return this.runCommand(cmds, dir, stdoutReader, stderrReader, stdinWriter, envUpdates);
    }

    /**
     * @param command
     * @param dir
     * @param stdoutReader
     * @param stderrReader
     * @param stdinWriter
     * @param envUpdates
     * @return the exit value of the executed command
     */
    public int runCommand(final List<String> command, final File dir,
            final CommandStreamReader stdoutReader, final CommandStreamReader stderrReader,
            final CommandStreamWriter stdinWriter, final Map<String, String> envUpdates) {
        final ProcessBuilder builder = new ProcessBuilder(command);
        if (envUpdates != null) {
            final Map<String, String> envs = builder.environment();
            for (final Map.Entry<String, String> ent : envUpdates.entrySet()) {
                // A null value in envUpdates removes that variable from the child environment
                // instead of setting it.
                envs.remove(ent.getKey());
                if (ent.getValue() != null) {
                    envs.put(ent.getKey(), ent.getValue());
                }
            }
        }
        if (dir != null) {
            builder.directory(dir);
        }
        Process proc = null;
        try {
            proc = builder.start();
        }
        catch (final IOException e) {
            e.printStackTrace();
            // -1 is the result both when the process cannot start and when waiting is interrupted.
            return -1;
        }

        CommandStreamReader _stdoutReader = null;
        CommandStreamReader _stderrReader = null;
        if (stderrReader == null) {
            _stderrReader = new CommandStreamReader(proc.getErrorStream());
        }
        else {
            _stderrReader = stderrReader;
            stderrReader.setInputStream(proc.getErrorStream());
        }
        if (stdoutReader == null) {
            _stdoutReader = new CommandStreamReader();
            _stdoutReader.setInputStream(proc.getInputStream());
        }
        else {
            _stdoutReader = stdoutReader;
            stdoutReader.setInputStream(proc.getInputStream());
        }
        // Set only once a process has started, so the getters below fail before the first
        // successful run.
        this._stdoutReader = _stdoutReader;
        this._stderrReader = _stderrReader;

        // Both output streams are drained on their own threads before waitFor, so the child cannot
        // block on a full pipe.
        _stderrReader.start();
        _stdoutReader.start();
        if (stdinWriter != null) {
            stdinWriter.setOutputStream(proc.getOutputStream());
            stdinWriter.start();
        }
        int result = -1;
        try {
            _stderrReader.join();
            _stdoutReader.join();
            if (stdinWriter != null) {
                stdinWriter.join();
            }
            result = proc.waitFor();
        }
        catch (final InterruptedException e) {
            e.printStackTrace();
            proc.destroy();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public String getStdOutResult() {
        // Only meaningful after runCommand has returned, because the reader threads have then been
        // joined.
        return this._stdoutReader.getOutput();
    }

    public String getStdErrResult() {
        return this._stderrReader.getOutput();
    }

    public List<String> getStdOutLines() {
        return this._stdoutReader.getLines();
    }

    public List<String> getStdErrLines() {
        return this._stderrReader.getLines();
    }
}
