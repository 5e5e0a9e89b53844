package com.vmware.vide.logging.supportbundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * <p>
 * Singleton bundle registry. Use {@link #getInstance()} to access the bundle contribution registrations. To register or
 * remove new state, call either {@link #addBundleContributor(ISupportBundleContributor)} or
 * {@link #addBundleContribution(ISupportBundleContribution)} with the values to add to the bundle set.
 * <p>
 * To programmatically register a new contribution, use the ISBR interfaces, and optional ISBC implementations in code.
 * Registrations can freely be added to and removing during the project lifetime.
 * <p>
 * To add a contribution through Eclipse configuration, use the <i>com.vmware.vide.logging.supportbundle.contributor
 * </i> extension id.
 * <p>
 * <i>For example, this extension config to provider an EAR file:</i>
 * <p>
 * <blockquote>
 * 
 * <pre>
 * &lt;extension point=&quot;com.vmware.vide.logging.supportbundle.contributor&quot;&gt;
 *    &lt;contributor
 *       class=&quot;com.vmware.vide.extension.WSCEarContributor&quot;&gt;
 *    &lt;/contributor&gt;
 * &lt;/extension&gt;
 * </pre>
 * 
 * </blockquote>
 * <p>
 * Extension contributors are created anew on every call to {@link #getAllBundleContributions()}; no reference to
 * them is kept between calls.
 */
public class SupportBundleRegistry {

   /**
    * Keeps insertion order. Duplicates are dropped by equals; FileBundleContribution does not
    * override it, so two instances for the same file are both kept.
    */
   private LinkedHashSet<ISupportBundleContribution> bundleContributionSet;

   private LinkedHashSet<ISupportBundleContributor> bundleContributorSet;

   private static final SupportBundleRegistry INSTANCE;

   static {
      // Eager class initialization makes the singleton thread-safe without further locking.
      INSTANCE = new SupportBundleRegistry();
   }

   /* Singleton instance */
   public static SupportBundleRegistry getInstance() {
      return INSTANCE;
   }

   /**
    * Every method shares this instance lock, so registration cannot change the sets while
    * getAllBundleContributions iterates them.
    */
   public synchronized void addBundleContribution(ISupportBundleContribution contribution) {
      bundleContributionSet.add(contribution);
   }

   public synchronized void removeBundleContribution(ISupportBundleContribution contribution) {
      bundleContributionSet.remove(contribution);
   }

   public synchronized void addBundleContributor(ISupportBundleContributor contributor) {
      bundleContributorSet.add(contributor);
   }

   public synchronized void removeBundleContributor(ISupportBundleContributor contributor) {
      bundleContributorSet.remove(contributor);
   }

   /* Does the heavy lifting of the extension and registered items */
   public synchronized List<ISupportBundleContribution> getAllBundleContributions() {
      // Order of the result is direct contributions, then registered contributors, then extension
      // contributors. Nothing is deduplicated across these sources.
      List<ISupportBundleContribution> returnList = new ArrayList<ISupportBundleContribution>(10);

      /* Add raw contributions + contributor contributions */
      returnList.addAll(bundleContributionSet);
      for (ISupportBundleContributor contributor : bundleContributorSet) {
         // This runs while the lock is held and the set is being iterated. A contributor that
         // registers or removes a contributor here, on the same thread, triggers
         // ConcurrentModificationException. A null return makes addAll throw, so contributors must
         // return an empty list instead.
         returnList.addAll(contributor.getContributions());
      }

      /* Add extension contributions */
      List<ISupportBundleContributor> extensionContributors = getContributorsFromExtensions();
      for (ISupportBundleContributor contributor : extensionContributors) {
         returnList.addAll(contributor.getContributions());
      }

      return returnList;
   }

   /* Processes the loadable extension list for extension points and returns the contributor set */
   private List<ISupportBundleContributor> getContributorsFromExtensions() {
      List<ISupportBundleContributor> contributors = new LinkedList<ISupportBundleContributor>();
      IExtensionRegistry registry = Platform.getExtensionRegistry();
      IConfigurationElement [] elements =
            registry.getConfigurationElementsFor(ISupportBundleContributor.PROVIDER_EXTENSION_ID);
      for (IConfigurationElement element : elements) {
         try {
            Object obj = element.createExecutableExtension("class");
            // Classes that do not implement the contributor interface are skipped without any
            // message.
            if (obj instanceof ISupportBundleContributor) {
               ISupportBundleContributor contributor = (ISupportBundleContributor) obj;
               contributors.add(contributor);
            }
         } catch (CoreException e) {
            // A failing element is reported and skipped; the remaining elements are still
            // processed.
            System.err.println("Exception querying for " + ISupportBundleContributor.PROVIDER_EXTENSION_ID
                  + " extensions: " + e.getMessage());
         }
      }
      return contributors;
   }

   /* Singleton init */
   private SupportBundleRegistry() {
      bundleContributionSet = new LinkedHashSet<ISupportBundleContribution>();
      bundleContributorSet = new LinkedHashSet<ISupportBundleContributor>();
   }
}
