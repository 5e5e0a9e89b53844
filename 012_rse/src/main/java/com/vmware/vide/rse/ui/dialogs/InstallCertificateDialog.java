/*
 * Checks the certificates a host presents and lets the user trust untrusted ones one at a time.
 * The static checkCertificate fetches the certificate list for a host:port, opens one modal dialog
 * per untrusted certificate and collects whether each was installed. Each dialog shows the
 * certificate's subject, issuer, validity, serial number and two thumbprints. Its install button
 * adds the certificate to the store held by the shared CertificateUtil. After all prompts,
 * checkCertificate writes that store to the workspace trust store file if it changed, so the
 * dialogs themselves never write the file.
 */
package com.vmware.vide.rse.ui.dialogs;

import com.vmware.vide.logging.PlatformLoggingController;
import com.vmware.vide.rse.VIDERSEPlugin;
import com.vmware.vide.rse.util.CertificateUtil;
import com.vmware.vide.rse.util.CertificateUtil.CertificateInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallCertificateDialog extends TitleAreaDialog {
   private static final Logger           logger                 = LoggerFactory
                                                                   .getLogger(InstallCertificateDialog.class);
   /**
    * Formats both validity bounds as year/month/day followed by hours:minutes on a 24-hour clock.
    */
   private static final DateFormat       DATE_FORMAT            = new SimpleDateFormat(
                                                                   "yyyy/MM/dd HH:mm");
   /**
    * Read-only value fields, one per row of the two-column grid; createDialogArea creates them and
    * then fills them from the certificate.
    */
   private Text                          txtHost;
   private Text                          txtIssuedTo;
   private Text                          txtIssuedBy;
   private Text                          txtValidFromto;
   private Text                          txtMdthumbprint;
   private Text                          txtShaThumbprint;

   /**
    * Checks the certificates of the given host and offers to install
    * untrusted ones.
    *
    * @param hostColonPort
    * @return  are all certificates of this host trusted or installed?
    * @throws Exception
    */
   public static boolean checkCertificate(final Shell parent,
                                          boolean promptIfUntrusted,
                                          final String hostColonPort) throws Exception {
      // Starts true, so a host whose certificate list is empty or fully trusted yields true. It
      // turns false when an untrusted certificate is skipped because prompting is off, when the
      // user does not complete an install, or when fetching the list throws.
      boolean certificateIsTrusted = true;
      if (hostColonPort == null || hostColonPort.isEmpty()) {
         throw new IllegalArgumentException(
                                            "host:port must be a non empty string.");
      }
      CertificateUtil certUtil = VIDERSEPlugin.getDefault()
                                              .createCertificateUtil();

      try {
         List<CertificateInfo> certInfoList = certUtil
                  .getCertificateInfo(hostColonPort);
         for (final CertificateInfo certInfo : certInfoList) {
            if (!certInfo.IS_TRUSTED) {
               if (promptIfUntrusted) {
                  final InstallCertificateDialog dialog = new InstallCertificateDialog(
                           parent, certUtil, certInfo);
                  // syncExec opens the dialog on the UI thread and blocks the caller until it
                  // closes. This lets the method run off the UI thread and still read the install
                  // result right after. Each untrusted certificate gets its own dialog, one after
                  // another.
                  Display.getDefault().syncExec(new Runnable() {
                     public void run() {
                        dialog.open();
                     }
                  });
                  // For example, with two certificates where one is already trusted and the user
                  // cancels the other, the result is false; installing the second instead keeps it
                  // true.
                  if (!dialog.isInstallSuccessful()) {
                     certificateIsTrusted = false;
                  }
               } else {
                  certificateIsTrusted = false;
               }
            }
         }
      } catch (Exception e1) {
         logger.error("Exception while trying to get certificates for "
                      + hostColonPort, e1);
         // A failed list fetch counts as untrusted, but installs made before the failure are still
         // written out below.
         certificateIsTrusted = false;
      }

      // Installs only change the store held by certUtil. The file is written once here, after all
      // prompts, and only when something was added. A write failure is only logged and does not
      // change the return value.
      if (certUtil.isTrustStoreModified()) {
         try {
            certUtil.writeTrustStoreToFile(getTrustStorePath(), true);
         } catch (Exception e) {
            logger.error(
                         "Exception while trying to persist trust store",
                         e);
         }
      }
      return certificateIsTrusted;
   }

   private static String getTrustStorePath() {
      return VIDERSEPlugin.getWorkbenchTrustStoreFile().getAbsolutePath();
   }

   /**
    * Set only by installCertificate after the add succeeds. Cancelling, closing or a failed add
    * leave it false, which checkCertificate reads as not trusted.
    */
   private boolean isInstallSuccessful = false;

   private boolean isInstallSuccessful() {
      return isInstallSuccessful;
   }

   /**
    * The certificate shown and the utility whose store it is added to. Both come from
    * checkCertificate, which later persists that same utility's store.
    */
   private final CertificateInfo certificateInfo;
   private final CertificateUtil certificateUtil;
   private Text                  txtSerialNumber;

   /**
    * Create the dialog.
    * @param parentShell
    */
   public InstallCertificateDialog(Shell parentShell,
                                   CertificateUtil certificateUtil,
                                   CertificateInfo certificateInfo) {
      super(parentShell);
      this.setHelpAvailable(false);

      // Application-modal, so the rest of the application is blocked while the user decides.
      setShellStyle(SWT.BORDER | SWT.APPLICATION_MODAL);
      this.certificateUtil = certificateUtil;
      this.certificateInfo = certificateInfo;
   }

   @Override
   public void create() {
      // The title area exists only after super.create builds the contents, so the title and
      // warning message are set afterwards.
      super.create();
      setTitle("Untrusted certificate");
      setMessage(
         "The certificate presented by this host is untrusted.  Select \"Install Certificate\" to install the certificate into a workspace local trust store.",
         IMessageProvider.WARNING);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      setTitleImage(null);
      Composite container = (Composite)super.createDialogArea(parent);
      container.setLayout(new GridLayout(1, false));
      Composite composite = new Composite(container, SWT.NONE);
      // Two columns: a caption on the left and a read-only value on the right for each certificate
      // attribute.
      composite.setLayout(new GridLayout(2, false));
      composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      Label lblHost = new Label(composite, SWT.NONE);
      lblHost.setText("Host");

      txtHost = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      // The initial texts are placeholders. All of them are replaced further down, and the
      // thumbprints are replaced by an error note if formatting them fails.
      txtHost.setText("Host");
      txtHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                                         1));

      Label lblIssuedTo = new Label(composite, SWT.NONE);
      lblIssuedTo.setText("Issued To");

      txtIssuedTo = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtIssuedTo.setText("Issued To");
      txtIssuedTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                                             1, 1));

      Label lblIssuedBy = new Label(composite, SWT.NONE);
      lblIssuedBy.setText("Issued By");

      txtIssuedBy = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtIssuedBy.setText("Issued By");
      txtIssuedBy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
                                             1, 1));

      Label lblValidFromto = new Label(composite, SWT.NONE);
      lblValidFromto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                                                false, 1, 1));
      lblValidFromto.setText("Valid after/until");

      txtValidFromto = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtValidFromto.setText("Valid From-To");
      txtValidFromto.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                                                false, 1, 1));

      Label lblSerialNumber = new Label(composite, SWT.NONE);
      lblSerialNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                                                 false, 1, 1));
      lblSerialNumber.setText("Serial Number");

      txtSerialNumber = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtSerialNumber.setText("Serial Number");
      txtSerialNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                                                 false, 1, 1));

      Label lblMdThumbprint = new Label(composite, SWT.HORIZONTAL);
      lblMdThumbprint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                                                 false, 1, 1));
      lblMdThumbprint.setText("MD5 Thumbprint");

      txtMdthumbprint = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtMdthumbprint.setText("MD5Thumbprint");
      txtMdthumbprint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                                                 false, 1, 1));

      Label lblShaThumbprint = new Label(composite, SWT.NONE);
      lblShaThumbprint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
                                                  false, 1, 1));
      lblShaThumbprint.setText("SHA1 Thumbprint");

      txtShaThumbprint = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
      txtShaThumbprint.setText("SHA1 Thumbprint");
      txtShaThumbprint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                                                  false, 1, 1));

      String hostName = certificateInfo.getHost() + ":"
                        + certificateInfo.getPort();
      txtHost.setText(hostName);
      // Subject and issuer are shown in the principal's default distinguished-name string form.
      txtIssuedTo.setText(certificateInfo.CERTIFICATE.getSubjectX500Principal()
                                                     .getName());
      txtIssuedBy.setText(certificateInfo.CERTIFICATE.getIssuerX500Principal()
                           .getName());
      txtValidFromto.setText(DATE_FORMAT.format(
                                                certificateInfo.CERTIFICATE.getNotBefore())
                             + " - "
                             + DATE_FORMAT.format(certificateInfo.CERTIFICATE.getNotAfter()));
      // Serial number in hexadecimal without leading zeros; for example, a serial of 255 shows as
      // "ff".
      txtSerialNumber.setText(certificateInfo.CERTIFICATE.getSerialNumber()
                                                         .toString(16));
      try {
         txtMdthumbprint
                        .setText(certificateInfo.getThumbprint("MD5"));
         txtShaThumbprint
                         .setText(certificateInfo.getThumbprint("SHA1"));
      } catch (Exception e) {
         // Both thumbprint fields show the same note pointing at the log directory, while the
         // other fields keep their certificate values. The dialog still opens, and the install
         // remains possible.
         String lookInLogMessage = "ERROR: see logs in dir '"
                                   + PlatformLoggingController.getInstance()
                                                              .getLogDirPath()
                                   + "'.";
         txtMdthumbprint.setText(lookInLogMessage);
         txtShaThumbprint.setText(lookInLogMessage);
         logger.error(
                      "Exception trying to format thumbprints for host "
                              + hostName,
                      e);

      }

      return container;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent) {
      // The inherited button handling treats this button as OK and closes the dialog.
      Button installButton = createButton(parent, IDialogConstants.OK_ID,
                                          "Install Certificate", true);
      installButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // The add result goes into isInstallSuccessful. A failure is only logged, so
            // checkCertificate treats the certificate as not installed.
            installCertificate();
         }
      });

      // The tooltip names the absolute path of the workspace trust store file that
      // checkCertificate writes to.
      installButton.setToolTipText("Installs this certificate into a local trust store in your workspace ("
                                   + getTrustStorePath()
                                   + ").  This certificate will then be trusted by all"
                                   + " Eclipse plugins, but not necessarily externally spawned tools.");

      Button cancelButton = createButton(parent,
                                         IDialogConstants.CANCEL_ID,
                                         IDialogConstants.CANCEL_LABEL, true);
      cancelButton.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Only logs. The dialog closes through the inherited cancel handling, and the install
            // flag stays false.
            cancel();
         }
      });
      cancelButton.setToolTipText("Do NOT install this certificate into the workspace trust store.");
   }

   private void cancel() {
      logger.info("User canceled certificate install.");
   }

   private void installCertificate() {
      logger.info("Installing certificate...");
      try {
         // Adds the certificate to certificateUtil's store under an alias generated from the
         // certificate info. Writing the store file is left to checkCertificate once the dialog
         // returns.
         certificateUtil.addCertificateToKeyStore(certificateInfo,
                                                  certificateInfo.generateAlias());
         isInstallSuccessful = true;
      } catch (Exception e) {
         logger.error(
                      "Exception trying to add cerficate to trust store",
                      e);
      }

   }

   @Override
   protected Point getInitialSize() {
      // Fixed starting size of 640 by 480 pixels, used instead of a computed preferred size.
      return new Point(640, 480);
   }
}
