package com.vmware.vide.p2action;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class P2ActionPlugin extends Plugin {
   // The shared instance
   private static P2ActionPlugin instance;
   public static final String ID = "com.vmware.vide.p2action";

   public static P2ActionPlugin getInstance() {
       return instance;
   }

   public P2ActionPlugin() {
       // getInstance returns null until the framework has constructed this plugin.
       instance = this;
   }

}
