/*
 * Lazily created singleton that copies a target's host, name, type, description and user id into a
 * new TargetProxy. The nested holder class creates the instance only when getInstance first
 * touches it, and JVM class initialization runs that creation once.
 */
package com.vmware.vide.target.providers;

import com.vmware.vide.target.api.ITarget;

/**
 * Singleton for obtaining a proxy out of an target adapter.
 *
 */
public class TargetProxyFactory {

   private static class TargetProxyFactoryHolder {

      private final static TargetProxyFactory INSTANCE = new TargetProxyFactory();
   }

   public static TargetProxyFactory getInstance() {
      return TargetProxyFactoryHolder.INSTANCE;
   }

   public TargetProxy getTargetProxy(ITarget target) {
      TargetProxy proxy = new TargetProxy();
      proxy.setHost(target.getHostName());
      proxy.setName(target.getName());
      proxy.setType(target.getTargetType());
      proxy.setDescription(target.getDescription());
      // The password is not copied, so proxies built here do not carry it.
      proxy.setUser(target.getUserId());
      return proxy;
   }
}
