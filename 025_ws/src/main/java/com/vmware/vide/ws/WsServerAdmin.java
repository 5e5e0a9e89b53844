package com.vmware.vide.ws;

import com.vmware.vide.utils.properties.PropertyManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * A utility application that sends command to a running SDK target web service server instance
 */
public class WsServerAdmin implements IApplication {
   
   /**
    * Printed when the connection is refused, meaning nothing is listening on the admin port.
    */
   private static final String NOT_RUNNING_RESPONSE = "Not running"; 

   @Override
   public Object start(IApplicationContext context) throws Exception {
      // retrieve config file name if specified
      String config = System.getProperty(WsServerConsts.CONFIG_KEY);
      PropertyManager manager = PropertyManager.getInstance();
      manager.init(config != null ? new File(config) : null);

      // read port for admin shutdown
      int port = manager.getInt(WsServerConsts.ADMIN_PORT,
            WsServerConsts.DEFAULT_ADMIN_PORT);
      
      // retrieve command line arguments - sent as-is to controller
      @SuppressWarnings("rawtypes")
      Map argMap = context.getArguments();
      // Only exactly one argument is used as the command. No arguments or several arguments send
      // STATUS_COMMAND.
      String[] arguments = (String[])argMap.get(IApplicationContext.APPLICATION_ARGS);
      String command = WsServerConsts.STATUS_COMMAND;
      if (arguments.length == 1) {
         command = arguments[0];
      }
      
      int rc = EXIT_OK;
      String response = null;
      // ConnectException is caught before IOException because it is a subclass of it.
      try {
         response = new WsServerAdminHelper().getResponse(port, command);
      } catch (ConnectException e) {
         // not running!
         response = NOT_RUNNING_RESPONSE;
         rc = WsServerConsts.EXIT_ERR;
      } catch (IOException e) {
         response = e.getMessage();
         rc = WsServerConsts.EXIT_ERR;
      } finally {
         // This runs for any outcome. If the server closes without replying, it prints "null".
         System.out.println(response);
      }
      return rc;
   }

   @Override
   public void stop() {
   }

}
