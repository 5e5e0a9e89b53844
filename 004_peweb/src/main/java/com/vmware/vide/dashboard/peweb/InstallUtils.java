/*
 * Static helpers over the Eclipse p2 provisioning UI. addRepository registers a repository URL
 * with the default UI's repository tracker. openInstallWizard parses the location and, when there
 * are dependencies, sets the "ResolveInstallWithAllSites" dialog setting. It then builds the
 * install wizard dialog and uses reflection to make the available-software page select the given
 * location. When PortalManager requires it, metadata repositories whose path lacks
 * "vmwb-repository" are disabled before the dialog opens.
 */
package com.vmware.vide.dashboard.peweb;

import com.vmware.vide.dashboard.PortalManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.internal.p2.ui.dialogs.AvailableIUsPage;
import org.eclipse.equinox.internal.p2.ui.dialogs.InstallWizard;
import org.eclipse.equinox.internal.p2.ui.dialogs.ProvisioningWizardDialog;
import org.eclipse.equinox.internal.p2.ui.dialogs.RepositorySelectionGroup;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * <code>InstallUtils</code> is utility class for install features 
 */
public class InstallUtils {

   /**
    * Add the specified repo into p2 database
    * @param url  - repository url e.g. "https://localhost/vmwb-repository/dcic/sdk".
    * @param nickname
    * @throws URISyntaxException
    */
   public static void addRepository(String url, String nickname) throws URISyntaxException {
      // A null or empty URL does nothing; a malformed one throws URISyntaxException from the URI
      // constructor.
      if(url == null || url.isEmpty())
         return;

      // If there is no default UI, or it has no tracker, the call silently does nothing.
      ProvisioningUI pui = ProvisioningUI.getDefaultUI();
      if(pui != null) {
         RepositoryTracker tracker = pui.getRepositoryTracker();
         if(tracker != null) {
            tracker.addRepository(new URI(url), nickname, pui.getSession());	
         }
      }
   }

   /**
    * Open install wizard dialog
    * @param url
    * @param hasDependencies
    * @param monitor
    * @throws URISyntaxException 
    * @throws NoSuchFieldException 
    * @throws SecurityException 
    * @throws IllegalAccessException 
    * @throws IllegalArgumentException 
    */
   public static void openInstallWizard(String url, boolean hasDependencies, IProgressMonitor monitor) throws URISyntaxException, SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
      // Parsing comes first, so a malformed URL throws before any dialog setting is changed or any
      // dialog is created.
      URI location = new URI(url);
      // If there're any dependencies, resolve with all available metadata repositories.
      ProvisioningUI pui = ProvisioningUI.getDefaultUI();

      // The setting is written to the shared ProvUIActivator dialog settings only when
      // hasDependencies is true; a false value does not reset a value set earlier, and a missing
      // section is skipped.
      if (hasDependencies) {
         IDialogSettings settings = ProvUIActivator.getDefault().getDialogSettings();
         IDialogSettings section = settings.getSection("AvailableIUsPage");
         if (section != null) {
            String key = "ResolveInstallWithAllSites";
            section.put(key, true);
         }
      }

      InstallWizard wizard = new InstallWizard(pui, null, null, null);
      WizardDialog dialog = new ProvisioningWizardDialog(ProvUI.getDefaultParentShell(),	wizard);
      // create() runs before the page lookup so that the wizard's page controls exist when the
      // private field is read.
      dialog.create();

      /*
       * Force the private repoSelector field (instance of RepositorySelectionGroup)
       * of the available software page to select the new location, via reflection.
       */
      IWizardPage page = wizard.getPage("AvailableSoftwarePage");
      // If the page is missing or of another type, selection and repository disabling are both
      // skipped, and the dialog still opens.
      if (page instanceof AvailableIUsPage) {
         AvailableIUsPage iupage = (AvailableIUsPage) page;
         Class<? extends AvailableIUsPage> c = iupage.getClass();
         // getDeclaredField looks only at the exact runtime class, so a subclass page makes it
         // throw NoSuchFieldException, which propagates to the caller.
         Field field = c.getDeclaredField("repoSelector");
         if (field.isAccessible() == false)
            field.setAccessible(true);
         Object value = field.get(iupage);
         if (value instanceof RepositorySelectionGroup) {
            RepositorySelectionGroup group = (RepositorySelectionGroup) value;
            group.setRepositorySelection(4, location);
         }

         /*
          * When required, disable every known metadata repository whose path
          * does not contain "vmwb-repository".
          */

         if (PortalManager.needDisableRepositories()) {
           // The repositories disabled here come from the known set filtered by the tracker's
           // visibility flags.
           ProvisioningSession session = pui.getSession();
           IMetadataRepositoryManager metaManager = ProvUI.getMetadataRepositoryManager(session);
           int visibilityFlags = pui.getRepositoryTracker().getMetadataRepositoryFlags();
           URI currentlyEnabled[] = metaManager.getKnownRepositories(visibilityFlags);
           for (URI uri : currentlyEnabled) {
              String path = uri.getPath();
              // A URI with no path, such as an opaque URI, is logged and left enabled.
              if ( path == null) {
                 System.err.println("ERROR: uri has null path.  uri='" + uri.toString() + "'");
              }
              else if (path.contains("vmwb-repository") == false) {
                 // Each disable is bracketed by start and complete signals; the finally block
                 // sends the complete signal even when setEnabled throws.
                 pui.signalRepositoryOperationStart();
                 try {
                    metaManager.setEnabled(uri, false);
                 }  catch (Exception e) { 
                    ; // yes, we're ignoring it
                 }
                 finally {
                    pui.signalRepositoryOperationComplete(null, true);
                 }
              }
           }
         }
      }
      // Opened only after the selection and any disabling, so the dialog starts from that state.
      dialog.open();
   }

}
