/*
 * Plugin activator for the log browser UI. On start it publishes itself as the shared instance and
 * creates the log browser manager. It then hands the manager the template directories contributed
 * through an extension point, and registers a workspace listener that cleans up after deleted
 * logs. On stop it saves the manager's preferences, removes the listener and clears the shared
 * instance. It also fills the plugin's image registry with its icons, keyed by their bundle paths,
 * and offers static helpers that write error statuses to the plugin log.
 */
package com.vmware.vide.vlogbrowser.ui;

import com.vmware.vide.vlogbrowser.core.ILogBrowserManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBrowserUiPlugin extends AbstractUIPlugin {

   private static final Logger logger = LoggerFactory.getLogger(LogBrowserUiPlugin.class);

   /**
    * Extension point whose dir elements name extra template directories, either absolute or
    * relative to the contributing bundle.
    */
   private static final String EXTENSION_POINT_LOG_TEMPLATE_DIR = "com.vmware.vide.vlogbrowser.ui.logTemplateDir";
   private static final String TAG_EXTENSION_DIR = "dir";

   public static final String PLUGIN_ID = "com.vmware.vide.vlogbrowser.ui";

   /**
    * Icon paths are relative to this bundle's root, and each one also serves as its own key in the
    * image registry.
    */
   public static final String COPYCLIP_IMG = "/icons/copyclip.png";
   public static final String FILTER_IMG = "/icons/filter.png";
   public static final String FIND_IMG = "/icons/find.png";
   public static final String FINDNEXT_IMG = "/icons/findnext.png";
   public static final String FIND_BY_DATE_IMG = "/icons/findbydate.png";
   public static final String HIGHLIGHT_IMG = "/icons/highlight.png";
   public static final String LOG_INFO_IMG = "/icons/loginfo.png";
   public static final String REFRESH_IMG = "/icons/refresh.png";
   public static final String VLOGBRSR_IMG = "/icons/vlogbrsr.png";
   public static final String ADD_LOG_FILES_IMG = "/icons/addlogfiles.png";
   public static final String UP_ARROW_IMG = "/icons/uparrow.png";
   public static final String DOWN_ARROW_IMG = "/icons/downarrow.png";
   public static final String CHECKED_IMG = "/icons/checked.png";
   public static final String UNCHECKED_IMG = "/icons/unchecked.png";
   public static final String WIZARD_IMG = "/icons/wizard.png";
   public static final String MARKER_IMG = "/icons/marker.png";
   public static final String ADD_HOST_IMG = "/icons/addhost.png";
   public static final String START_RECORDING_IMG = "/icons/start-record-16x16.png";
   public static final String STOP_RECORDING_IMG = "/icons/stop-record-16x16.png";

   /**
    * The shared instance is set between start and stop and is null otherwise.
    */
   private static LogBrowserUiPlugin plugin;
   private ILogBrowserManager manager;
   
   private IResourceChangeListener resourceListener;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
      // The manager exists only after start, so getLogBrowserManager returns null before then, and
      // stop relies on the manager having been set.
      manager = new UiLogBrowserManager();
      String[] dirs = getAdditinonalDirsFromPluginsExtension();
      manager.setCustomTemplateDirs(dirs);
      
      resourceListener = new LogBrowserResourceChange();
      // The listener receives only post-change events, matching the event type it checks for.
      ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
   }

   /**
    * Read extensions from plugin.xml and collect the existing template
    * directories they declare
    */
   private String[] getAdditinonalDirsFromPluginsExtension() {

      List<String> additionalDirs = new ArrayList<String>();

      //
      // Get all extensions to this point and parse them
      //
      IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();

      // This holds the elements from all contributing bundles; if there are none, an empty array
      // is returned.
      IConfigurationElement[] configElementList = extensionRegistry.getConfigurationElementsFor(
            EXTENSION_POINT_LOG_TEMPLATE_DIR);
      // The try covers the whole loop, so an exception for one element ends the scan, but
      // directories found up to that point are still returned.
      try {

         for (IConfigurationElement configElement : configElementList) {

            String tagName = configElement.getName();

            // Elements with any other tag name are ignored.
            if (tagName.equals(TAG_EXTENSION_DIR)) {

               String pathValue = configElement.getValue();
               String bundleId;
               Path dir = new Path(pathValue);

               // A relative path such as templates is looked up inside the bundle that declared
               // it, while an absolute path is used as given.
               if (!dir.isAbsolute()) {
                  // The placeholder keeps the error message readable if reading the namespace
                  // identifier fails.
                  bundleId = "?";

                  try {
                     //
                     // Use the plugin where the dir exists
                     //

                     bundleId = configElement.getNamespaceIdentifier();

                     Bundle bundle = Platform.getBundle(bundleId);

                     // A path that is missing from the bundle skips this element.
                     URL entryURL = FileLocator.find(bundle, dir, null);
                     if (entryURL == null) {
                        continue;
                     }
                     // Converting to a file URL gives a local file-system location, which the
                     // existence check below needs and which lets an OS path be handed to the
                     // manager.
                     URL fileURL = FileLocator.toFileURL(entryURL);

                     dir = new Path(fileURL.getFile());

                  } catch (IOException ex) {
                     String message =
                           "Error while parsing extension from bundle='" + bundleId + "' path='" + pathValue
                           + "'";
                     // The exception is rethrown with bundle and path context, and the outer catch
                     // logs it.
                     throw new IOException(message, ex);
                  }
               }

               File projectDir = dir.toFile();

               // Only directories that exist on disk are kept, so a path naming a plain file or
               // nothing at all is dropped silently.
               if (projectDir.exists() && projectDir.isDirectory()) {
                  additionalDirs.add(dir.toOSString());
               }

            }
         }
      } catch (Exception ex) {
         logger.error(ex.getMessage(), ex);
      }
      return additionalDirs.toArray(new String[additionalDirs.size()]);
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // Preferences are saved before anything is torn down, while the manager and the shared
      // instance are still in place.
      manager.savePreferences();
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
      plugin = null;
      super.stop(context);
   }

   public static LogBrowserUiPlugin getDefault() {
      return plugin;
   }

   /**
    * Returns the descriptor for an icon path inside this plugin, such as FIND_IMG.
    */
   public static ImageDescriptor getImageDescriptor(String path) {
      return imageDescriptorFromPlugin(PLUGIN_ID, path);
   }

   @Override
   protected void initializeImageRegistry(ImageRegistry reg) {
      super.initializeImageRegistry(reg);
      // Each put registers a descriptor under its own path constant, so a later getImage(FIND_IMG)
      // returns that icon.
      ImageRegistry imageRegistry = getImageRegistry();
      // Add images to the image registry
      imageRegistry.put(COPYCLIP_IMG, getImageDescriptor(COPYCLIP_IMG));
      imageRegistry.put(FILTER_IMG, getImageDescriptor(FILTER_IMG));
      imageRegistry.put(FIND_IMG, getImageDescriptor(FIND_IMG));
      imageRegistry.put(FINDNEXT_IMG, getImageDescriptor(FINDNEXT_IMG));
      imageRegistry.put(FIND_BY_DATE_IMG, getImageDescriptor(FIND_BY_DATE_IMG));
      imageRegistry.put(HIGHLIGHT_IMG, getImageDescriptor(HIGHLIGHT_IMG));
      imageRegistry.put(LOG_INFO_IMG, getImageDescriptor(LOG_INFO_IMG));
      imageRegistry.put(REFRESH_IMG, getImageDescriptor(REFRESH_IMG));
      imageRegistry.put(VLOGBRSR_IMG, getImageDescriptor(VLOGBRSR_IMG));
      imageRegistry.put(ADD_LOG_FILES_IMG, getImageDescriptor(ADD_LOG_FILES_IMG));
      imageRegistry.put(ADD_HOST_IMG, getImageDescriptor(ADD_HOST_IMG));
      imageRegistry.put(UP_ARROW_IMG, getImageDescriptor(UP_ARROW_IMG));
      imageRegistry.put(DOWN_ARROW_IMG, getImageDescriptor(DOWN_ARROW_IMG));
      imageRegistry.put(CHECKED_IMG, getImageDescriptor(CHECKED_IMG));
      imageRegistry.put(UNCHECKED_IMG, getImageDescriptor(UNCHECKED_IMG));
      imageRegistry.put(WIZARD_IMG, getImageDescriptor(WIZARD_IMG));
      imageRegistry.put(MARKER_IMG, getImageDescriptor(MARKER_IMG));
      imageRegistry.put(START_RECORDING_IMG, getImageDescriptor(START_RECORDING_IMG));
      imageRegistry.put(STOP_RECORDING_IMG, getImageDescriptor(STOP_RECORDING_IMG));
   }

   public Image getImage(String imageId) {
      // Returns null for any ID that was never registered.
      return getImageRegistry().get(imageId);
   }

   /**
    * Logs an ERROR status tagged with this bundle's symbolic name; it must run while the shared
    * instance is set, that is, between start and stop.
    */
   public static void log(String errorMessage, Throwable t) {
      String pluginId = getDefault().getBundle().getSymbolicName();
      IStatus status = new Status(IStatus.ERROR, pluginId, errorMessage, t);
      getDefault().getLog().log(status);
   }

   public static void log(Throwable t) {
      // Uses the generic message Error when no message is supplied.
      log("Error", t);
   }

   public ILogBrowserManager getLogBrowserManager() {
      return manager;
   }

}
