/*
 * Stand-in for the sign-in service SDK (lookup service, SSO admin and token verification
 * client) that 026_sso calls; written from those callers only. See LookupData for the
 * data a stand-in lookup service URI points at.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.lookup.LookupData;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.io.IOException;
import java.net.URI;

/**
 * Client of a lookup service. The service is read from the given URI (see LookupData), and stubs
 * are the managed objects it serves.
 */
public class Client {
   private final LookupData data;

   private Client(LookupData data) {
      this.data = data;
   }

   public static class Factory {
      public static Client createClient(URI uri, Class<?> version, Object context,
            HttpConfiguration config) throws IOException {
         return new Client(LookupData.load(uri));
      }
   }

   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      if (type == ServiceInstance.class && "LookupServiceInstance".equals(ref.getType())) {
         ManagedObjectReference ls = new ManagedObjectReference();
         ls.setType("LookupService");
         ls.setValue("lookupService");
         return type.cast(new ServiceInstance(new ServiceContent(ls)));
      }
      if (type == LookupService.class && "LookupService".equals(ref.getType())) {
         return type.cast(new LookupService(data));
      }
      throw new IllegalArgumentException("No managed object " + ref.getType() + ":" + ref.getValue());
   }
}
