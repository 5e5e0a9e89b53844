package com.vmware.vide.cimtools.utils;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * This class defines the application specific exception. It also maintains the
 * category of the exception, message for user interface, originated exception.
 * 
 */
public class CIMToolsException extends Exception {

	/**
	 * Generated UID.
	 */
	private static final long serialVersionUID = 1L;

	public static final String CATEGORY_COMMON = "CIM Tools";
	public static final String CATEGORY_CIMCLASSBROWSER = "CIM Browser";
	public static final String CATEGORY_CIMCLASSACCESS = "CIM Client Access";

	private String category;
	/**
	 * Kept apart from super(message), so getCause() stays null and only getActualException()
	 * reaches the wrapped exception.
	 */
	private Exception actualexception;

	private int messageDialogType;

	/**
	 * Constructor.
	 * 
	 * @param category
	 * @param message
	 * @param e
	 */
	public CIMToolsException(final String category, final String message,
			final Exception e) {
		// This text is what UtilDialog shows as the dialog message.
		super(message);
		this.category = category;
		this.actualexception = e;

		// Every instance starts as an error dialog; only setMessgeDialogType changes that, so all
		// the create* factories yield MessageDialog.ERROR.
		this.messageDialogType = MessageDialog.ERROR;
	}

	/**
	 * Get the category of this exception.
	 * 
	 * @return
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Get the message dialog type, which is used to display in the dialog of
	 * Eclipse UI.
	 * 
	 * @return
	 */
	public int getMessageDialogType() {
		return messageDialogType;
	}

	/**
	 * Get the original exception.
	 * 
	 * @return
	 */
	public Exception getActualException() {
		// Unwraps nested CIMToolsExceptions recursively and returns the first wrapped exception
		// that is not one. The result is null when the chain ends in a null.
		if (null != actualexception) {
			if (actualexception instanceof CIMToolsException) {
				return ((CIMToolsException) actualexception)
						.getActualException();
			}
		}
		return actualexception;
	}

	/**
	 * Set the opened dialog type to be used in the Eclipse UI.
	 * 
	 * @param type
	 */
	public void setMessgeDialogType(final int type) {
		this.messageDialogType = type;
	}

	/**
	 * Create the exceptions based to the category, message and an originated
	 * exception.
	 * 
	 * @param category
	 * @param message
	 * @param e
	 * @return
	 */
	public static CIMToolsException createException(final String category,
			final String message, final Exception e) {
		CIMToolsException exception = new CIMToolsException(category, message,
				e);
		return exception;
	}

	/**
	 * Create CIM Browser exception.
	 * 
	 * @param message
	 * @param e
	 * @return
	 */
	public static CIMToolsException createCIMBrowserException(
			final String message, final Exception e) {
		return createException(CATEGORY_CIMCLASSBROWSER, message, e);
	}

	/**
	 * Create CIM Client Access exception.
	 * 
	 * @param message
	 * @param e
	 * @return
	 */
	public static CIMToolsException createCIMClientAccessException(
			final String message, final Exception e) {
		return createException(CATEGORY_CIMCLASSACCESS, message, e);
	}

	/**
	 * Create common exception.
	 * 
	 * @param message
	 * @param e
	 * @return
	 */
	public static CIMToolsException createCommonException(
			final String message, final Exception e) {
		return createException(CATEGORY_COMMON, message, e);
	}

}
