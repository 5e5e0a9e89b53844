/*
 * Checked exception that carries an HTTP status code along with the server's message text, and can
 * tell whether that status means no content.
 */
package com.vmware.vide.vmwbrepository.service.impl;

import com.vmware.vide.vmwbrepository.service.api.IWebServiceException;

import java.net.HttpURLConnection;

public class WebServiceException extends Exception implements IWebServiceException{
    
    private static final long serialVersionUID = 1L;
    
    public int httpStatusCode;
    
    public WebServiceException(int httpStatusCode, String httpMessage){
        super(httpMessage);
        this.httpStatusCode = httpStatusCode;
    }
    
    /**
     * Gives true only for status 204; every other code, other 2xx codes included, gives false.
     */
    public boolean isNoContentException(){
        if (this.httpStatusCode ==  HttpURLConnection.HTTP_NO_CONTENT){
            return true;
        }
        return false;
    }

}
