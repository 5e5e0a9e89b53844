/*
 * Exposes target management as REST resources under /TargetManager/, turning HTTP requests into
 * calls on the plugin's ITargetManager. init must run before any resource method, because it
 * fetches the manager and builds the type list that the other methods read. Targets go out as
 * TargetProxy objects built by TargetProxyFactory. New targets come in as a TargetProxy body whose
 * fields are copied onto a newly created target. A name lookup that finds nothing ends in a
 * BAD_REQUEST web exception carrying the plugin id and a fixed message.
 */
package com.vmware.vide.target.providers;

import com.vmware.vide.target.TargetPlugin;
import com.vmware.vide.target.api.ITarget;
import com.vmware.vide.target.api.ITargetManager;
import com.vmware.vide.target.api.TargetType;
import com.vmware.vide.ws.api.ExceptionResponseFactory;
import com.vmware.vide.ws.api.IWebServiceProvider;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Provides target related web methods.
 *
 */
@Path("/TargetManager/")
public class TargetProvider implements IWebServiceProvider {

   /**
    * Resolved once when the class loads, so the plugin's default instance must already exist by
    * then; it tags every error this provider throws.
    */
   private static final String PLUGIN_ID =
         TargetPlugin.getDefault().getBundle().getSymbolicName();

   private final static String NOT_FOUND_ERR =
         "The requested target does not exist";

   private ITargetManager manager;
   private List<TargetType> types;

   @Override
   public void init() throws Exception {
      manager = TargetPlugin.getDefault().getTargetManager();
      // Every init call rebuilds the list, and its order is the order served by /types/.
      // Each type's values are those of the registered target types (targettypefactory).
      types = new ArrayList<TargetType>();
      // Only these four ids are kept: other registered types are left out, and an id with no
      // matching type adds nothing.
      for (String id : new String[] { "esx", "vc", "linux", "ssh" }) {
         // The inner loop scans all types for each id, so two types sharing one id would both be
         // added.
         for (TargetType type : manager.getTargetTypes()) {
            if (type.getId().equals(id)) {
               types.add(type);
            }
         }
      }
   }

   public String getContextPath() {
      return null;
   }

   @Override
   public String getWarBase() {
      return null;
   }

   @GET
   @Path("/types/")
   public List<TargetType> getTargetTypes() {
      // Hands out the list built by init itself, not a copy; it is null until init has run.
      return types;
   }

   @GET
   @Path("/targets/")
   public List<TargetProxy> getTargets() {
      // Each call builds fresh proxies holding copied values, so changing the returned objects
      // does not change the managed targets.
      TargetProxyFactory factory = TargetProxyFactory.getInstance();
      List<TargetProxy> targets = new ArrayList<TargetProxy>();
      for (ITarget target : manager.getTargets()) {
         targets.add(factory.getTargetProxy(target));
      }
      return targets;
   }

   @GET
   @Path("/targets/{name}")
   public TargetProxy getTarget(@PathParam("name") String name) {
      ITarget target = manager.findTarget(name);
      if (target == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(Response.Status.BAD_REQUEST, PLUGIN_ID, NOT_FOUND_ERR);
      }
      return TargetProxyFactory.getInstance().getTargetProxy(target);
   }

   @PUT
   @Path("/targets/{name}")
   public Response addTarget(@PathParam("name") String name, TargetProxy proxy) {
      // The name comes from the path and the type and host from the body, so any name set in the
      // body is ignored.
      ITarget target = manager.createTarget(proxy.getType(), name, proxy.getHost());
      target.setDescription(proxy.getDescription());
      target.setUserId(proxy.getUser());
      target.setPassword(proxy.getPassword(), true);
      return Response.ok().build();
   }

   @DELETE
   @Path("/targets/{name}")
   public Response removeTarget(@PathParam("name") String name) {
      ITarget target = manager.findTarget(name);
      if (target == null) {
         throw ExceptionResponseFactory.getInstance().getWebException(Response.Status.BAD_REQUEST, PLUGIN_ID, NOT_FOUND_ERR);
      }
      manager.removeTarget(target);
      return Response.ok().build();
   }
}
