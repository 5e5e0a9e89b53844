/*
 * Loads a wizard class by name from an OSGi bundle, creates it with its no-argument constructor,
 * and forwards each overridden Wizard and INewWizard call to that instance. The proxy therefore
 * behaves as the loaded wizard wherever the workbench expects an INewWizard. Inherited Wizard
 * methods that are not overridden here, such as setWindowTitle, still act on the proxy's own state
 * rather than on the loaded wizard.
 */
package com.vmware.vide.utils.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.osgi.framework.Bundle;

public class NewWizardProxy extends Wizard implements INewWizard {
   /**
    * Set once by the constructor. Every override below dereferences it.
    */
   protected INewWizard activatorInstance;

   /**
    * bundleName must name an installed bundle. Otherwise Platform.getBundle returns null and the
    * loadClass call throws NullPointerException.
    */
   public NewWizardProxy(String bundleName, String className) {
      Class<?> activatorClass;
      Bundle bundle = Platform.getBundle(bundleName);
      activatorClass = null;
      try {
         // Resolves className with that bundle's class loader rather than this class's own.
         activatorClass = bundle.loadClass(className);
      } catch (ClassNotFoundException e1) {
         // Failures here and below are rethrown to the caller as unchecked exceptions.
         throw new IllegalArgumentException(e1);
      }
      try {
         // Needs an accessible no-argument constructor. The cast throws ClassCastException if the
         // class is not an INewWizard.
         activatorInstance = (INewWizard) activatorClass.newInstance();
      } catch (InstantiationException e1) {
         throw new IllegalStateException(e1);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection) {
      // Relayed so that the loaded wizard, not the proxy, receives the workbench and selection.
      activatorInstance.init(workbench, selection);
   }

   @Override
   public void addPages() {
      activatorInstance.addPages();
   }

   @Override
   public boolean canFinish() {
      return activatorInstance.canFinish();
   }

   @Override
   public void createPageControls(Composite pageContainer) {
      activatorInstance.createPageControls(pageContainer);
   }

   @Override
   public void dispose() {
      // Disposal reaches only the loaded wizard, so resources it created are released there.
      activatorInstance.dispose();
   }

   @Override
   public IWizardContainer getContainer() {
      // setContainer and getContainer both go to the loaded instance, so the container a dialog
      // sets is the one the loaded wizard later reads.
      return activatorInstance.getContainer();
   }

   @Override
   public Image getDefaultPageImage() {
      return activatorInstance.getDefaultPageImage();
   }

   @Override
   public IDialogSettings getDialogSettings() {
      return activatorInstance.getDialogSettings();
   }

   @Override
   public IWizardPage getNextPage(IWizardPage page) {
      return activatorInstance.getNextPage(page);
   }

   @Override
   public IWizardPage getPage(String pageName) {
      return activatorInstance.getPage(pageName);
   }

   @Override
   public int getPageCount() {
      return activatorInstance.getPageCount();
   }

   @Override
   public IWizardPage[] getPages() {
      return activatorInstance.getPages();
   }

   @Override
   public IWizardPage getPreviousPage(IWizardPage page) {
      return activatorInstance.getPreviousPage(page);
   }

   @Override
   public IWizardPage getStartingPage() {
      return activatorInstance.getStartingPage();
   }

   @Override
   public RGB getTitleBarColor() {
      return activatorInstance.getTitleBarColor();
   }

   @Override
   public String getWindowTitle() {
      return activatorInstance.getWindowTitle();
   }

   @Override
   public boolean isHelpAvailable() {
      return activatorInstance.isHelpAvailable();
   }

   @Override
   public boolean needsPreviousAndNextButtons() {
      return activatorInstance.needsPreviousAndNextButtons();
   }

   @Override
   public boolean needsProgressMonitor() {
      return activatorInstance.needsProgressMonitor();
   }

   @Override
   public boolean performCancel() {
      return activatorInstance.performCancel();
   }

   @Override
   public boolean performFinish() {
      // The loaded wizard's result decides whether the wizard dialog accepts Finish and closes.
      return activatorInstance.performFinish();
   }

   @Override
   public void setContainer(IWizardContainer wizardContainer) {
      activatorInstance.setContainer(wizardContainer);
   }

   /**
    * IWizard has no addPage, so the instance is cast to Wizard. A loaded class that implements
    * INewWizard without extending Wizard fails here with ClassCastException.
    */
   @Override
   public void addPage(IWizardPage page) {
      ((Wizard) activatorInstance).addPage(page);
   }

}
