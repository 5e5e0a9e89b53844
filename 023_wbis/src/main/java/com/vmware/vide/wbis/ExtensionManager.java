/*
 * Reads the Eclipse extension registry and turns contributions to four workbench extension points
 * (views, new wizards, popup menus, editors) into description objects. Only extensions from
 * contributors whose name begins with "com.vmware." or "com.vsphere." are kept. Every public
 * getter goes through getVMwareExtensions for this filtering, then walks each extension's
 * configuration elements, copies attributes and resolves an optional icon relative to the
 * contributing bundle. Nothing is cached, so each call rereads the registry and returns a new
 * list.
 */
package com.vmware.vide.wbis;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public enum ExtensionManager {

    /**
     * Single enum constant used as the shared instance; it holds no state.
     */
    INSTANCE;

    public List<VMwareViewDescription> getVMwareViews() {
        List<VMwareViewDescription> vds = new ArrayList<VMwareViewDescription>();
        List<IExtension> exts = getVMwareExtensions("org.eclipse.ui.views");
        for (IExtension ext : exts) {
            for (IConfigurationElement ce : ext.getConfigurationElements()) {
                String n = ce.getName();
                // Other element kinds under org.eclipse.ui.views, such as categories, are skipped.
                if (n.equals("view")) {
                    String icon = ce.getAttribute("icon");
                    String id = ce.getAttribute("id");
                    String name = ce.getAttribute("name");
                    // The descriptor stays null when there is no icon attribute or the contributor
                    // cannot be resolved to a bundle; ImageUtil later substitutes the default icon
                    // for null.
                    ImageDescriptor descriptor = null;
                    IContributor c = ce.getContributor();
                    Bundle b = ContributorFactoryOSGi.resolve(c);
                    if (icon != null && b != null) {
                        descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(b.getSymbolicName(), icon);
                    }
                    vds.add(new VMwareViewDescription(id, name, descriptor));
                }
            }
        }
        return vds;
    }


    /**
     * Collects extensions to the given point that are still valid and come from a matching
     * contributor, in the order the registry returns them.
     */
    private List<IExtension> getVMwareExtensions(String pointId) {
        List<IExtension> results = new ArrayList<IExtension>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        for (IExtension ext: registry.getExtensionPoint(pointId).getExtensions()) {
            IContributor c = ext.getContributor();
            if (ext.isValid() && isVMwareContributor(c)) {
                results.add(ext);
            }
        }
        return results;
    }


    /**
     * The prefix match includes the trailing dot: "com.vmware.vide.wbis" passes, while
     * "com.vmwarex.tools" does not.
     */
    private boolean isVMwareContributor(IContributor c) {
        String contributorName = c.getName();
        if (contributorName.startsWith("com.vmware.") || contributorName.startsWith("com.vsphere.")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Same walk as getVMwareViews, over "wizard" elements, additionally keeping the class
     * attribute; the ids are later looked up in the workbench wizard registry.
     */
    public List<VMwareNewWizardDescription> getVMwareNewWizards() {
        List<VMwareNewWizardDescription> vds = new ArrayList<VMwareNewWizardDescription>();
        List<IExtension> exts = getVMwareExtensions("org.eclipse.ui.newWizards");
        for (IExtension ext : exts) {
            for (IConfigurationElement ce : ext.getConfigurationElements()) {
                String n = ce.getName();
                if (n.equals("wizard")) {
                    String icon = ce.getAttribute("icon");
                    String id = ce.getAttribute("id");
                    String name = ce.getAttribute("name");
                    String clazz = ce.getAttribute("class");
                    ImageDescriptor descriptor = null;
                    IContributor c = ce.getContributor();
                    Bundle b = ContributorFactoryOSGi.resolve(c);
                    if (icon != null && b != null) {
                        descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(b.getSymbolicName(), icon);
                    }
                    vds.add(new VMwareNewWizardDescription(id, name, descriptor, clazz));
                }
            }
        }
        return vds;
    }


    /**
     * Flattens a two-level structure: each action child of an objectContribution or
     * viewerContribution becomes one description carrying its parent's adaptable, objectClass,
     * nameFilter and targetID values. For example, one objectContribution with two actions yields
     * two descriptions sharing the same objectClass.
     */
    public List<VMwarePopupMenusDescription> getVMwarePopupMenus() {
        List<VMwarePopupMenusDescription> vds = new ArrayList<VMwarePopupMenusDescription>();
        List<IExtension> exts = getVMwareExtensions("org.eclipse.ui.popupMenus");
        for (IExtension ext : exts) {
            for (IConfigurationElement ce : ext.getConfigurationElements()) {
                if (ce.getName().equals("objectContribution") || ce.getName().equals("viewerContribution")) {
                    String sa = ce.getAttribute("adaptable");
                    // A missing attribute, or any value other than "true" ignoring case, parses to
                    // false.
                    boolean adaptable = Boolean.parseBoolean(sa);
                    String objectClass = ce.getAttribute("objectClass");
                    String nameFilter = ce.getAttribute("nameFilter");
                    String targetId = ce.getAttribute("targetID");
                    for (IConfigurationElement sce : ce.getChildren("action")) {
                        String label = sce.getAttribute("label");
                        String clazz = sce.getAttribute("class");
                        String id = sce.getAttribute("id");
                        String enables = sce.getAttribute("enablesFor");
                        String icon = sce.getAttribute("icon");
                        String style = sce.getAttribute("style");
                        ImageDescriptor descriptor = null;
                        // The icon is resolved against the parent element's contributor, and the
                        // resolved bundle is also passed into the description.
                        IContributor c = ce.getContributor();
                        Bundle b = ContributorFactoryOSGi.resolve(c);
                        if (b != null && icon != null) {
                            descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(b.getSymbolicName(), icon);
                        }
                        vds.add(new VMwarePopupMenusDescription(id, label, style, descriptor, clazz, objectClass,
                                targetId, nameFilter, adaptable, enables, b));
                    }
                }
            }
        }
        return vds;
    }
    
	/**
	 * Reads "editor" elements, keeping the extensions and filenames attributes alongside the
	 * class; DashboardContributionItem searches this list by editor id.
	 */
	public List<VMwareEditorDescription> getVMwareEditors() {
		List<VMwareEditorDescription> vds = new ArrayList<VMwareEditorDescription>();
		List<IExtension> exts = getVMwareExtensions("org.eclipse.ui.editors");
		for (IExtension ext: exts) {
			for (IConfigurationElement ce: ext.getConfigurationElements()) {
				String n = ce.getName();
				if (n.equals("editor")) {
					String icon = ce.getAttribute("icon");
					String id = ce.getAttribute("id");
					String name = ce.getAttribute("name");
					String extensions = ce.getAttribute("extensions");
					String filenames = ce.getAttribute("filenames");
					String clazz = ce.getAttribute("class");
					ImageDescriptor descriptor = null;
					IContributor c = ce.getContributor();
					Bundle b = ContributorFactoryOSGi.resolve(c);
					if (icon != null && b != null) {
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(b.getSymbolicName(), icon);
					}
                    vds.add(new VMwareEditorDescription(id, name, descriptor, clazz, extensions, filenames));
				}
			}
		}
		return vds;
	}

}
