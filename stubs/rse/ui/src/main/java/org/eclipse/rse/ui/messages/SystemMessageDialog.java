/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.ui.messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rse.services.clientserver.messages.SystemMessage;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.swt.widgets.Display;

/** Shows system messages to the user. */
public class SystemMessageDialog {

   /** Shows the exception's message in an error dialog on the UI thread. */
   public static void displayMessage(SystemMessageException e) {
      SystemMessage msg = e.getSystemMessage();
      final String text = msg.getLevelTwoText() == null ? msg.getLevelOneText()
               : msg.getLevelOneText() + "\n\n" + msg.getLevelTwoText();
      Display display = Display.getDefault();
      Runnable r = () -> MessageDialog.openError(display.getActiveShell(), "Remote System Explorer", text);
      if (Display.getCurrent() == display) {
         r.run();
      } else {
         display.asyncExec(r);
      }
   }
}
