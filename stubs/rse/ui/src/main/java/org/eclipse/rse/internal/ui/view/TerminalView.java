/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.ui.view;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.rse.services.terminals.ITerminalShell;
import org.eclipse.rse.subsystems.terminals.core.TerminalServiceSubSystem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/** A plain terminal: the remote output above, a command line below. */
public class TerminalView extends ViewPart {
   public static final String ID = "org.eclipse.rse.ui.view.terminal";

   private StyledText output;
   private Text input;
   private ITerminalShell shell;

   @Override
   public void createPartControl(Composite parent) {
      parent.setLayout(new GridLayout());
      output = new StyledText(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.BORDER);
      output.setFont(JFaceResources.getTextFont());
      output.setLayoutData(new GridData(GridData.FILL_BOTH));
      input = new Text(parent, SWT.BORDER);
      input.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      input.addListener(SWT.DefaultSelection, e -> {
         send(input.getText() + "\n");
         input.setText("");
      });
   }

   /** Connects the subsystem and opens a shell on its host. */
   public void start(final TerminalServiceSubSystem ss) {
      setPartName("Terminal - " + ss.getHost().getAliasName());
      new Job("Launch terminal on " + ss.getHost().getAliasName()) {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            try {
               ss.connect(monitor, false);
               // This stub asks for a dumb pseudo terminal and shows the output as plain text with
               // carriage returns removed. The RSE terminal view instead runs a terminal emulator
               // that interprets control sequences.
               shell = ss.getTerminalService().launchTerminal("dumb", "UTF-8", null, null, null, monitor);
               read(shell.getInputStream());
               return Status.OK_STATUS;
            } catch (Exception e) {
               append("Cannot start the terminal: " + e.getMessage() + "\n");
               return Status.OK_STATUS;
            }
         }
      }.schedule();
   }

   private void read(InputStream in) throws Exception {
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) {
         append(new String(buf, 0, n, StandardCharsets.UTF_8).replace("\r", ""));
      }
      append("\n[terminated]\n");
   }

   /** Sends text to the remote shell. */
   public void send(String text) {
      if (shell == null) {
         return;
      }
      try {
         OutputStream out = shell.getOutputStream();
         out.write(text.getBytes(StandardCharsets.UTF_8));
         out.flush();
      } catch (Exception e) {
         append("\n[" + e.getMessage() + "]\n");
      }
   }

   /** The text shown so far. */
   public String getText() {
      return output.getText();
   }

   private void append(final String text) {
      if (output.isDisposed()) {
         return;
      }
      output.getDisplay().asyncExec(() -> {
         if (!output.isDisposed()) {
            output.append(text);
            output.setTopIndex(output.getLineCount() - 1);
         }
      });
   }

   @Override
   public void setFocus() {
      input.setFocus();
   }

   @Override
   public void dispose() {
      if (shell != null) {
         shell.exit();
      }
      super.dispose();
   }
}
