/*
 * Binds the providerDatas root element, unmarshalling each repeated authenticationProvider child
 * into one ProviderData entry of the list.
 */
package com.vmware.vide.vmwbrepository;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "providerDatas")
public class ProviderDataList {
   
   List<ProviderData> providers;
   
   @XmlElement(name = "authenticationProvider")
   public List<ProviderData> getProviders() {
      return providers;
   }
   
   public void setProviders(List<ProviderData> value) {
      this.providers = value;
   }

}
