/*
 * Stand-in for the JSR 48 WBEM client API (javax.wbem), written for this project from its callers
 * and the DMTF CIM operations over HTTP (DSP0200); not the published client.
 */
package javax.wbem;

import java.util.Iterator;

/**
 * The result of an enumerating operation; close() releases it.
 */
public interface CloseableIterator<E> extends Iterator<E> {

	void close();
}
