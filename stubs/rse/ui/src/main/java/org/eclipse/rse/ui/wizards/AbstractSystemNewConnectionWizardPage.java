/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.core.subsystems.ISubSystemConfiguration;
import org.eclipse.rse.ui.wizards.newconnection.ISystemNewConnectionWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Base class of the extra pages a subsystem adds to a new connection wizard. */
public abstract class AbstractSystemNewConnectionWizardPage extends WizardPage implements ISystemNewConnectionWizardPage {
   private final ISubSystemConfiguration parentFactory;

   public AbstractSystemNewConnectionWizardPage(IWizard wizard, ISubSystemConfiguration parentFactory, String pageName,
                                                String pageTitle, String pageDescription) {
      super(pageName, pageTitle, null);
      setDescription(pageDescription);
      setWizard(wizard);
      this.parentFactory = parentFactory;
   }

   public ISubSystemConfiguration getSubSystemConfiguration() {
      return parentFactory;
   }

   public void createControl(Composite parent) {
      setControl(createContents(parent));
   }

   public abstract Control createContents(Composite parent);

   public boolean applyValues(ISubSystem subSystem) {
      return true;
   }
}
