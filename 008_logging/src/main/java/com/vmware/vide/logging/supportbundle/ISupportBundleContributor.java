package com.vmware.vide.logging.supportbundle;

import java.util.List;

/**
 * <p>
 * ISBC container interface. To provide multiple {@link ISupportBundleContribution} values for a single entity or
 * abstraction, implement the {@link #getContributions()} method.
 * <p>
 * This interface is useful if there are multiple log files within the same directory structure that should be added to
 * the resulting zip file. In this case, a single ISBC implementation should return all files located with a single
 * location.
 * <p>
 * This interface can also be used if several different files belong together. To remove the dependency of managing
 * these entities individually, all resources can be combined into a single contributor and installed/removed as part
 * of a module of functionality.
 */
public interface ISupportBundleContributor {

   /**
    * Extension point public ID used by the SBR to process registered component modules.
    */
   public static final String PROVIDER_EXTENSION_ID = "com.vmware.vide.logging.supportbundle.contributor";

   /**
    * Returns the {@link ISupportBundleContribution} instances for the current contributor. This method is also
    * responsible for processing each of the files, as the SBR only makes a single call to obtain each of the entries and
    * treats each of the {@link ISupportBundleContribution} instances as discrete elements.
    * 
    * @return {@link List} list of {@link ISupportBundleContribution} values, or an empty list.
    */
   List<ISupportBundleContribution> getContributions();
}
