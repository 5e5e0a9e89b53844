/*
 * Lets an exception report whether it represents a no-content condition.
 */
package com.vmware.vide.vmwbrepository.service.api;

public interface IWebServiceException {

   public boolean isNoContentException();

}
