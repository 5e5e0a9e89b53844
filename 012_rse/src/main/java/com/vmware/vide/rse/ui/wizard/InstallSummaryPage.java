/*
 * Builds the wizard's last page from the per-host install reports and lets the user pick hosts for
 * a follow-up action. createControl gets the reports through the wizard and writes one line per
 * host into a summary group. Along the way it sorts successful hosts that need a reboot or an
 * agent restart into two lists. A checkbox group is then built for one of those lists, and each
 * checkbox adds or removes its host in rebootSelected or restartSelected. The wizard's finish step
 * reads those two lists back through the getters.
 */
package com.vmware.vide.rse.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class InstallSummaryPage extends WizardPage {
   /**
    * Hosts whose checkbox is ticked in the reboot area, in the order they were ticked; only the
    * checkbox listeners change it.
    */
   List<IHost> rebootSelected = new ArrayList<IHost>(); 
   /**
    * Same role as rebootSelected, for the agent-restart area.
    */
   List<IHost> restartSelected = new ArrayList<IHost>(); 

   public InstallSummaryPage(String pageName, String title, ImageDescriptor titleImage) {
      super(pageName, title, titleImage);
      setDescription("Installation report for each host.");
   }

   /**
    * The progress page disposes and recreates this control each time it advances here, so the
    * reports read below come from the latest install run.
    */
   @Override
   public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NULL);
      composite.setLayout(new GridLayout());
   
      List<IHost> rebootRequired = new ArrayList<IHost>();
      List<IHost> restartRequired = new ArrayList<IHost>();
      InstallProgressPage.InstallReport[] reports;
      
      // Empty when no install has run, because the progress page returns a zero-length array while
      // its host list is null; then no summary group is built.
      reports = ((InstallWizard)getWizard()).getReports();
   
      if (reports.length > 0) {
         Group group = new Group(composite, SWT.NULL);
         GridLayout layout = new GridLayout();
         layout.verticalSpacing = 10;
         group.setLayout(layout);
         group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         group.setText("Installation Summary");
   
         for (int i=0; i<reports.length; i++) {
            StringBuffer buffer = new StringBuffer(reports[i].getHost().getAliasName());
            buffer.append("\t: ");
   
            // A host in neither the good nor the bad list keeps the default false and is shown as
            // failed. For example, a success with REQUIRE_RESTART_AGENT gives "alias\t:
            // Successfully installed on this machine. Need to restart host agent." and puts the
            // host into restartRequired.
            if (reports[i].isSuccessful()) {
               buffer.append("Successfully installed on this machine. ");
               if (reports[i].getRequirement() == InstallProgressPage.REQUIRE_REBOOT_TARGET) {
                  // ask reboot host
                  rebootRequired.add(reports[i].getHost());
                  buffer.append("Need to reboot target.");
               } else if (reports[i].getRequirement() == InstallProgressPage.REQUIRE_RESTART_AGENT) {
                  // ask restart management agent
                  restartRequired.add(reports[i].getHost());
                  buffer.append("Need to restart host agent.");
               }
            } else {
               buffer.append("Failed to install on this machine.");
            }
            (new Label(group, SWT.NONE)).setText(buffer.toString());
         }
      }

      // Only one selection area is built: if any host needs a reboot, hosts that need only an
      // agent restart get no checkbox on this page.
      if (rebootRequired.size() > 0) {
         // let user choose hosts to reboot
         createHostSelectionArea(composite, InstallProgressPage.REQUIRE_REBOOT_TARGET, rebootRequired);
      } else if (restartRequired.size() > 0) {
         // let user choose hosts to restart management agent
         createHostSelectionArea(composite, InstallProgressPage.REQUIRE_RESTART_AGENT, restartRequired);
      }

      setControl(composite);
   }

   /**
    * Get selected hosts for reboot.
    * 
    * @return an array of selected hosts
    */
   public IHost[] getRebootSelectedHosts() {
      return rebootSelected.toArray(new IHost[rebootSelected.size()]);
   }

   /**
    * Get selected hosts for restart agent.
    * 
    * @return an array of selected hosts
    */
   public IHost[] getRestartSelectedHosts() {
      return restartSelected.toArray(new IHost[restartSelected.size()]);
   }

   private void createHostSelectionArea(Composite parent, final int mode, List<IHost> hlist) {
      // Empty label used as a spacer between the summary and the selection group.
      new Label(parent, SWT.NONE);
      final Group group = new Group(parent, SWT.NULL);
      GridLayout layout = new GridLayout();
      group.setLayout(layout);
      group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      if (mode == InstallProgressPage.REQUIRE_REBOOT_TARGET) {
         group.setText("Please check box if you want to reboot");
      } else if (mode == InstallProgressPage.REQUIRE_RESTART_AGENT) {
         group.setText("Please check box if you want to restart mamangement agent");
      }

      for (int i=0; i<hlist.size(); i++) {
         final IHost host = hlist.get(i);
         Button button = new Button(group, SWT.CHECK);
         button.setText(host.getAliasName());
         button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         // host and mode are captured as finals, so each checkbox updates only its own host, in
         // the list chosen by mode.
         button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
               Button btn = (Button) e.widget;
               // Ticking adds the host and unticking removes it, so the list follows the current
               // checkbox states.
               if (btn.getSelection()) {
                  if (mode == InstallProgressPage.REQUIRE_REBOOT_TARGET) {
                     rebootSelected.add(host);
                  } else if (mode == InstallProgressPage.REQUIRE_RESTART_AGENT) {
                     restartSelected.add(host);
                  }
               } else {
                  if (mode == InstallProgressPage.REQUIRE_REBOOT_TARGET) {
                     rebootSelected.remove(host);
                  } else if (mode == InstallProgressPage.REQUIRE_RESTART_AGENT) {
                     restartSelected.remove(host);
                  }
               }
            }
         });
      }
   }
}
