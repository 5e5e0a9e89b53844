/*
 * Modal sign-in dialog that collects an email address, password and account provider and
 * authenticates them through the WebServiceController. The constructor starts a NetworkChecker
 * job, and open refuses to show the dialog when that checker reports no connection. Modify
 * listeners on both text fields validate every change and feed updateErrorStatus, which juggles up
 * to two error messages and then lets updateButtons enable Sign In and cache the values okPressed
 * sends. After a successful OK, callers read the account, password and session token through the
 * getters.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.vmwbrepository.AccountInfo;
import com.vmware.vide.vmwbrepository.ProviderData;
import com.vmware.vide.vmwbrepository.ProviderDataList;
import com.vmware.vide.vmwbrepository.WebServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class LoginDialog extends TitleAreaDialog {
  private static final String LOGIN_MSG = "Enter your company's full email address and account password.";

  private static final String LOGIN_EMAIL = "Email Address:";

  private static final String LOGIN_INVALID_EMAIL = "Please enter a valid email address.";

  private static final String LOGIN_PASSWORD = "Password:";

  private static final String LOGIN_INVALID_PASSWORD = "A password is required.";

  private static final String LOGIN_ACCOUNT = "Account:";

  private static final String LOGIN_OK = "Sign In";

  private static final String LOGIN_FAILED = "The account or password entered was incorrect. Please try again.";

  private static final String LOGIN_FAILED_TITLE = "Authentication Failed";

  private static final String LOGIN_NO_ACCOUNTS = "The account list could not be loaded.";

  private static final String EMAIL_REGEX = "^[^.][a-zA-Z0-9.!#$%&'*\\+/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";

  private Text emailText;

  /**
   * Trimmed email and raw password, cached by updateButtons only while no error is shown;
   * okPressed sends these, not the live field text.
   */
  private String emailValue;

  private Text passwordText;

  private String passwordValue;

  private Combo accountCombo;

  private Button signInButton;

  private WebServiceController webService;

  private NetworkChecker networkChecker;

  /**
   * Maps each display name in the combo to its provider; a repeated display name keeps only the
   * last provider, though the combo lists both entries.
   */
  private Map<String, ProviderData> providersMap;

  private ProviderData authProvider;

  private String sessionToken;

  /**
   * Error that was on screen before the current one, kept so it can be restored when the current
   * field becomes valid.
   */
  private String prevErr;

  private Shell mainShell;

  public LoginDialog(Shell parentShell) {
    super(parentShell);
    setHelpAvailable(false);
    networkChecker = new NetworkChecker();
    // The check runs in the background and NetworkChecker starts out connected, so open sees a
    // failure only once the job has found one.
    networkChecker.schedule();
    webService = new WebServiceController();
    mainShell = parentShell;
  }

  @Override
  public int open() {
    // Returns CANCEL without creating any widgets, after the checker has shown its error and help
    // page.
    if (!networkChecker.getConnected()) {
      networkChecker.reportNotConnected(mainShell);
      return CANCEL;
    }
    return super.open();
  }
  @Override
  public void create() {
    // The style must be set before super.create builds the shell: title bar only,
    // application-modal.
    setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
    super.create();
    setTitle(LOGIN_OK);
    setMessage(LOGIN_MSG);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    createEmailFields(container);
    createPasswordFields(container);
    createAuthProvidersList(container);
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    signInButton = createButton(parent, IDialogConstants.OK_ID, LOGIN_OK,
        true);
    signInButton.setEnabled(false);
    createButton(parent, IDialogConstants.CANCEL_ID,
        IDialogConstants.CANCEL_LABEL, false);
  }

  protected void createEmailFields(Composite container) {
    createLabel(container, LOGIN_EMAIL);
    emailText = new Text(container, SWT.BORDER);
    emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
        false, 2, 1));
    emailText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        Boolean result = validateEmail(emailText.getText().trim());
        updateErrorStatus(result, LOGIN_INVALID_EMAIL);
      }
    });
  }

  protected void createPasswordFields(Composite container) {
    createLabel(container, LOGIN_PASSWORD);
    passwordText = new Text(container, SWT.PASSWORD | SWT.BORDER);
    passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
        2, 1));
    passwordText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // A password of only spaces fails here because it is trimmed first, though updateButtons
        // caches it untrimmed.
        Boolean result = validateField(passwordText.getText()
            .trim());
        updateErrorStatus(result, LOGIN_INVALID_PASSWORD);
      }
    });
  }

  protected void createAuthProvidersList(Composite container) {
    createLabel(container, LOGIN_ACCOUNT);
    accountCombo = new Combo(container, SWT.READ_ONLY);
    accountCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
        1, 1));
    providersMap = new HashMap<String, ProviderData>();

    String displayName = null;
    try {
      ProviderDataList providerDataList = webService.getProviderDataList();
      List<ProviderData> providers = providerDataList.getProviders();
      for (ProviderData provider : providers) {
        displayName = provider.getDisplayName();
        providersMap.put(displayName, provider);
        accountCombo.add(displayName);
      }
    } catch (Exception e1) {
      setErrorMessage(LOGIN_NO_ACCOUNTS);
    }

    accountCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        String displayName = accountCombo.getText();
        authProvider = providersMap.get(displayName);
      }
    });

    // Preselects the first provider so authProvider is set even if the user never touches the
    // combo.
    accountCombo.select(0);
    authProvider = providersMap.get(accountCombo.getText());
  }

  /**
   * Trace: an invalid email shows the email error; an empty password then saves that in prevErr
   * and shows the password error; fixing the password finds its own message showing and restores
   * the email error. If one field is invalid twice in a row, prevErr holds its own message and is
   * cleared, so fixing it leaves no error.
   */
  protected void updateErrorStatus(Boolean isValidField, String errMsg) {
    if (!isValidField) {
      prevErr = getErrorMessage();
      setErrorMessage(errMsg);
      updateButtons();
    } else {
      if ((getErrorMessage() != null)
          && getErrorMessage().equalsIgnoreCase(errMsg)) {
        if ((prevErr != null) && (prevErr.equalsIgnoreCase(errMsg))) {
          prevErr = null;
        }
        setErrorMessage(prevErr);
      } else if ((prevErr != null) && (prevErr.equalsIgnoreCase(errMsg))) {
        prevErr = getErrorMessage();
      }
      updateButtons();
    }
  }

  /**
   * Also caches the values that okPressed sends. The email is trimmed.
   */
  protected void updateButtons() {
    if (getErrorMessage() != null) {
      signInButton.setEnabled(false);
    } else {
      emailValue = emailText.getText().trim();
      passwordValue = passwordText.getText();
      if ((emailValue == null) || (emailValue.isEmpty())
          || (passwordValue == null) || (passwordValue.isEmpty())) {
        signInButton.setEnabled(false);
      } else {
        signInButton.setEnabled(true);
      }
    }
  }

  private Label createLabel(Composite container, String name) {
    Label label = new Label(container, SWT.NONE);
    label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    label.setText(name);
    return label;
  }

  private Point getCenterPoint() {
    Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getShell();
    Rectangle shellBounds = parentShell.getBounds();
    return new Point(shellBounds.x + (shellBounds.width / 2), shellBounds.y
        + (shellBounds.height / 2));
  }

  /**
   * Centres the dialog on the active workbench window; the superclass result is discarded.
   * Example: a window at (0,0) of 1200 by 800 and a 400 by 300 dialog give (400,250).
   */
  @Override
  protected Point getInitialLocation(Point initialSize) {
    super.getInitialLocation(initialSize);
    Point shellCenter = getCenterPoint();
    return new Point(shellCenter.x - (initialSize.x / 2), shellCenter.y
        - (initialSize.y / 2));
  }

  protected boolean validateEmail(String email) {
    Pattern pattern = Pattern.compile(EMAIL_REGEX);
    Matcher matcher = pattern.matcher(email);
    return matcher.matches();
  }

  protected boolean validateField(String value) {
    return !value.isEmpty();
  }

  @Override
  public void okPressed() {
    AccountInfo accountInfo = null;
    try {
      // An exception shows the failure message and keeps the dialog open for another try; a null
      // result closes it with no session token.
      accountInfo = webService.authenticateLogin(emailValue,
          passwordValue, authProvider);
      if (accountInfo != null) {
        sessionToken = accountInfo.getSessionToken();
      }
    } catch (Exception e) {
      Shell shell = getShell();
      MessageDialog
          .openError(shell, LOGIN_FAILED_TITLE, LOGIN_FAILED);
      return;
    }
    super.okPressed();
  }

  public String getUserAccount() {
    return emailValue;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public String getPassword() {
    return passwordValue;
  }
}
