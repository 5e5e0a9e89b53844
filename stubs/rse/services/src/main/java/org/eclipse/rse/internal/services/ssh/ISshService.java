/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.services.ssh;

/** Marker of the services that run over an SSH session; also the key of SSH connector managers. */
public interface ISshService {
}
