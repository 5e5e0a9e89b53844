package com.vmware.vide.project.wbis.model.input;

/**
 * @see SdkLibraries
 * @see SdkSamples
 */
public abstract class AbstractSdkObject {

}
