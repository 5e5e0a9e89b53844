/*
 * Copies each byte written, and each flush and close, to every registered stream in the order they
 * were added, holding the instance lock so adding or removing a stream cannot interleave with a
 * write. Each operation is attempted on every stream even when one of them fails. The last
 * IOException caught is rethrown after the loop, outside the lock.
 */
package com.vmware.vide.cli.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is thread-safe
 */
public class OutputStreamMultiplexor extends OutputStream {
    private final List<OutputStream> outputStreams = new ArrayList<OutputStream>();

    /**
     * A null array or any null element throws IllegalArgumentException, so no instance is ever
     * built with a null stream in its list.
     */
    public OutputStreamMultiplexor(OutputStream... outStreams) throws IllegalArgumentException {
        if (outStreams == null)
            throw (new IllegalArgumentException("Input streams may not be null"));

        for (OutputStream o : outStreams) {
            if (o == null)
                throw (new IllegalArgumentException("Input streams may not be null"));

            outputStreams.add(o);
        }
    }

    public OutputStreamMultiplexor() {
        /* Starts with no streams */
    }

    /**
     * Returns false for null instead of throwing; the same stream may be added twice and then
     * receives every byte twice.
     */
    public boolean addOutputStream(OutputStream outputStream) {
        if (outputStream == null)
            return (false);

        synchronized (this) {
            return (outputStreams.add(outputStream));
        }
    }

    /**
     * List.remove drops only the first equal entry, so a stream added twice still receives one
     * copy afterwards.
     */
    public boolean removeOutputStream(OutputStream outputStream) {
        if (outputStream == null)
            return (false);

        synchronized (this) {
            return (outputStreams.remove(outputStream));
        }
    }

    @Override
    public void write(int c) throws IOException {
        IOException exceptionToThrow = null;

        synchronized (this) {
            for (OutputStream o : outputStreams) {
                try {
                    o.write(c);
                } catch (IOException e) {
                    // Overwrites any earlier failure: if the first and third streams both fail,
                    // the caller sees only the third one's exception.
                    exceptionToThrow = e;
                }
            }
        }

        if (exceptionToThrow != null)
            throw (exceptionToThrow);
    }

    @Override
    public void flush() throws IOException {
        IOException exceptionToThrow = null;

        synchronized (this) {
            for (OutputStream o : outputStreams) {
                try {
                    o.flush();
                } catch (IOException e) {
                    exceptionToThrow = e;
                }
            }
        }

        if (exceptionToThrow != null)
            throw (exceptionToThrow);
    }

    @Override
    public void close() throws IOException {
        IOException exceptionToThrow = null;

        synchronized (this) {
            for (OutputStream o : outputStreams) {
                try {
                    o.close();
                } catch (IOException e) {
                    exceptionToThrow = e;
                }
            }
        }

        if (exceptionToThrow != null)
            throw (exceptionToThrow);
    }
}
