package com.vmware.vide.rse.subsystems;

import org.eclipse.rse.core.subsystems.ISubSystem;

/**
 * The subsystem that shows a host's vSphere inventory.
 */
public interface IResourcesSubSystem extends ISubSystem {
}
