/*
 * Shows a tree of workspace containers beside a list of the files in the container selected in the
 * tree. Both views come from one helper that splits a container's accessible members into
 * containers and non-containers. Check changes and the select and deselect buttons all call
 * updateWidgetEnablements. Initial checks come from the wizard selection, and subclasses supply
 * the destination group.
 */
package com.vmware.vide.deploy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.WizardDataTransferPage;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Export page with a checkbox tree of the workspace resources. Unlike the platform page it lets a
 * subclass clear all checks and check a given list of resources.
 */
public abstract class WizardExportResourcesPage extends WizardDataTransferPage {
   private final IStructuredSelection initialResourceSelection;
   /**
    * Created by createResourcesGroup; the setup, selection and result methods below need that call
    * first.
    */
   private ResourceTreeAndListGroup resourceGroup;

   protected WizardExportResourcesPage(String pageName, IStructuredSelection selection) {
      super(pageName);
      this.initialResourceSelection = selection;
   }

   @Override
   protected boolean allowNewContainerName() {
      return false;
   }

   /**
    * With containers true returns folders and projects, with false returns files. A non-container,
    * a closed container or a failed member read gives an empty array.
    */
   private static Object[] members(Object element, boolean containers) {
      List<IResource> result = new ArrayList<IResource>();
      if (element instanceof IContainer && ((IContainer) element).isAccessible()) {
         try {
            for (IResource r : ((IContainer) element).members()) {
               // Comparing the two booleans picks one side of the split with a single test.
               if ((r instanceof IContainer) == containers) {
                  result.add(r);
               }
            }
         } catch (CoreException e) {
            // an inaccessible container shows no children
         }
      }
      return result.toArray();
   }

   protected void createResourcesGroup(Composite parent) {
      ITreeContentProvider tree = new ITreeContentProvider() {
         @Override
         public Object[] getElements(Object input) {
            // The input is the workspace root, so the top level shows its projects.
            return members(input, true);
         }

         @Override
         public Object[] getChildren(Object element) {
            return members(element, true);
         }

         @Override
         public Object getParent(Object element) {
            return ((IResource) element).getParent();
         }

         @Override
         public boolean hasChildren(Object element) {
            // Answers by listing container members, so a container holding only files shows no
            // expand arrow.
            return members(element, true).length > 0;
         }
      };
      ArrayContentProvider list = new ArrayContentProvider() {
         @Override
         public Object[] getElements(Object input) {
            // The list side shows only the files of the container selected in the tree.
            return members(input, false);
         }
      };
      resourceGroup = new ResourceTreeAndListGroup(parent, ResourcesPlugin.getWorkspace().getRoot(), tree,
            WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(), list,
            WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider(), SWT.NONE, false);
      // Any check change re-validates the page.
      resourceGroup.addCheckStateListener(event -> updateWidgetEnablements());
   }

   protected void createButtonsGroup(Composite parent) {
      Composite buttons = new Composite(parent, SWT.NONE);
      buttons.setLayout(new GridLayout(2, true));
      buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
      Button selectAll = new Button(buttons, SWT.PUSH);
      selectAll.setText("&Select All");
      // Both buttons re-validate after changing every check.
      selectAll.addListener(SWT.Selection, e -> {
         setAllSelections(true);
         updateWidgetEnablements();
      });
      setButtonLayoutData(selectAll);
      Button deselectAll = new Button(buttons, SWT.PUSH);
      deselectAll.setText("&Deselect All");
      deselectAll.addListener(SWT.Selection, e -> {
         setAllSelections(false);
         updateWidgetEnablements();
      });
      setButtonLayoutData(deselectAll);
   }

   protected abstract void createDestinationGroup(Composite parent);

   /**
    * Nothing of the resource specification is kept between runs.
    */
   protected void restoreResourceSpecificationWidgetValues() {
   }

   /**
    * Checks the resources that were selected when the wizard opened.
    */
   protected void setupBasedOnInitialSelections() {
      // Needs a non-null initial selection; entries that are not resources are dropped.
      List<IResource> initial = new ArrayList<IResource>();
      for (Iterator<?> it = initialResourceSelection.iterator(); it.hasNext();) {
         Object o = it.next();
         if (o instanceof IResource) {
            initial.add((IResource) o);
         }
      }
      setInitialResources(initial);
   }

   protected void setInitialResources(List<IResource> resources) {
      for (IResource r : resources) {
         // Files are checked in the list and everything else in the tree, matching how the two
         // viewers split resources.
         if (r instanceof IFile) {
            resourceGroup.initialCheckListItem(r);
         } else {
            resourceGroup.initialCheckTreeItem(r);
         }
      }
   }

   protected void setAllSelections(boolean selection) {
      resourceGroup.setAllSelections(selection);
   }

   /**
    * The checked files and the fully checked containers.
    */
   protected List<?> getWhiteCheckedResources() {
      return resourceGroup.getAllWhiteCheckedItems();
   }

   @Override
   protected void saveWidgetValues() {
      // Delegates to a hook that does nothing here, so subclasses can store their own settings.
      internalSaveWidgetValues();
   }

   protected void internalSaveWidgetValues() {
   }
}
