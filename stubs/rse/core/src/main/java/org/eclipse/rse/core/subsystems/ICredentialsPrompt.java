/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.core.subsystems;

/** Asks the user for the user id and password of a connector service (set by the UI bundle). */
public interface ICredentialsPrompt {
   /** Returns true when the user gave credentials, which the prompt has set on the connector service. */
   boolean promptForCredentials(IConnectorService connectorService, boolean reacquire);
}
