/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.wizards.newconnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.ui.RSEUIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Asks for the system type, then goes on with that type's new connection wizard (contributed
 * through org.eclipse.rse.ui.newConnectionWizards, else the default one).
 */
public class RSEMainNewConnectionWizard extends Wizard implements INewWizard {
   static final String POINT = RSEUIPlugin.PLUGIN_ID + ".newConnectionWizards";

   private IRSESystemType[] restrictedTypes;
   private SystemTypePage typePage;
   private final Map<IRSESystemType, IWizard> wizards = new HashMap<IRSESystemType, IWizard>();
   private IWizard selectedWizard;

   public RSEMainNewConnectionWizard() {
      setWindowTitle("New Connection");
      setForcePreviousAndNextButtons(true);
   }

   public void init(IWorkbench workbench, IStructuredSelection selection) {
   }

   /** Offers only these system types. */
   public void restrictToSystemTypes(IRSESystemType[] systemTypes) {
      restrictedTypes = systemTypes;
   }

   @Override
   public void addPages() {
      typePage = new SystemTypePage();
      addPage(typePage);
   }

   /** The wizard of the chosen system type, null before one was chosen. */
   public IWizard getSelectedWizard() {
      return selectedWizard;
   }

   private IWizard wizardFor(IRSESystemType type) {
      IWizard wizard = wizards.get(type);
      if (wizard == null) {
         for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
            String ids = e.getAttribute("systemTypeIds");
            if (ids != null && Arrays.asList(ids.split("\\s*;\\s*")).contains(type.getId())) {
               try {
                  wizard = (IWizard) e.createExecutableExtension("class");
               } catch (Exception ex) {
                  RSEUIPlugin.getDefault().getLog().error("Cannot create the new connection wizard", ex);
               }
               break;
            }
         }
         if (wizard == null) {
            wizard = new RSEDefaultNewConnectionWizard();
         }
         if (wizard instanceof RSEDefaultNewConnectionWizard) {
            ((RSEDefaultNewConnectionWizard) wizard).setSystemType(type);
         }
         wizard.addPages();
         wizard.setContainer(getContainer());
         wizards.put(type, wizard);
      }
      return wizard;
   }

   @Override
   public boolean canFinish() {
      return selectedWizard != null && getContainer() != null && getContainer().getCurrentPage() != typePage
               && selectedWizard.canFinish();
   }

   @Override
   public boolean performFinish() {
      return selectedWizard != null && selectedWizard.performFinish();
   }

   @Override
   public void dispose() {
      for (IWizard wizard : wizards.values()) {
         wizard.dispose();
      }
      super.dispose();
   }

   private class SystemTypePage extends WizardPage {
      private IRSESystemType selected;

      SystemTypePage() {
         super("SystemTypePage", "Select Remote System Type", null);
         setDescription("Choose the kind of system to connect to");
         setPageComplete(false);
      }

      public void createControl(Composite parent) {
         Composite composite = new Composite(parent, SWT.NONE);
         composite.setLayout(new GridLayout());
         new Label(composite, SWT.NONE).setText("System type:");
         ListViewer list = new ListViewer(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
         list.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
         list.setContentProvider(ArrayContentProvider.getInstance());
         list.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
               return ((IRSESystemType) element).getLabel();
            }
         });
         list.setInput(offeredTypes());
         list.addSelectionChangedListener(e -> {
            selected = (IRSESystemType) ((IStructuredSelection) e.getSelection()).getFirstElement();
            setPageComplete(selected != null);
         });
         list.addDoubleClickListener(e -> {
            if (selected != null) {
               getContainer().showPage(getNextPage());
            }
         });
         setControl(composite);
      }

      private List<IRSESystemType> offeredTypes() {
         List<IRSESystemType> types = new ArrayList<IRSESystemType>();
         for (IRSESystemType type : RSECorePlugin.getTheCoreRegistry().getSystemTypes()) {
            if (!type.isEnabled() || "org.eclipse.rse.systemtype.local".equals(type.getId())) {
               continue;
            }
            if (restrictedTypes == null || Arrays.asList(restrictedTypes).contains(type)) {
               types.add(type);
            }
         }
         return types;
      }

      @Override
      public IWizardPage getNextPage() {
         if (selected == null) {
            return null;
         }
         selectedWizard = wizardFor(selected);
         return selectedWizard.getStartingPage();
      }
   }
}
