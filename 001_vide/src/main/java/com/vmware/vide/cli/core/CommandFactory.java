package com.vmware.vide.cli.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for loading registered CLI commands.
 */
public class CommandFactory {

   /** Logger for this class. */
   private static final Logger logger = LoggerFactory.getLogger(CommandFactory.class);
   /**
    * Created eagerly when the class loads. The constructor is public, so other instances can
    * exist, each with its own lookup table.
    */
   private static CommandFactory instance = new CommandFactory();

   /**
    * Returns the singleton instance of this class.
    *
    * @return Instance of this singleton class.
    */
   public static CommandFactory getInstance() {
      return instance;
   }


   /**
    * Command lookup table. Used for lookup of registered CLI commands
    * by the <code>register</code> and <code>ICommandPlugin.getCommand()</code>.
    */
   private Map<String, Class<? extends ICommandPlugin>> nameToClassMap;


   /**
    * Default constructor.
    */
   public CommandFactory() {
      // One provider class per command name; names are matched exactly and are case-sensitive.
      this.nameToClassMap = new HashMap<String, Class<? extends ICommandPlugin>>();
   }

   /**
    * Registers a CLI command class that implements the
    * <code>ICommandPlugin</code> interface to the CommandFactory provider.
    *
    * @param command The CLI command
    * @param commandProviderClass Provider class for the command
    *
    * @return <code>true</code> If the command provider class was added.
    * Otherwise false.
    */
   public boolean register(String command,
                           Class<? extends ICommandPlugin> commandProviderClass) {
      synchronized (this) {
         // put() replaces an earlier mapping. A duplicate name still overwrites the previous class
         // but returns false; true means the name was new.
         return (this.nameToClassMap.put(command, commandProviderClass) == null);
      }
   }


   /**
    * Convenience method for registering classes that implement
    * the <code>ICommandPlugin</code> interface.
    *
    * @param commandPluginClass class to register
    *
    * @return true if class was registered
    */
   public boolean register(Class<? extends ICommandPlugin> commandPluginClass){
      // Builds a throwaway instance only to read its command name, so the class needs an
      // accessible no-arg constructor.
      ICommandPlugin temp = createPlugin(commandPluginClass);
      if (temp == null) {
         logger.error("Unable to register command " + commandPluginClass);
         return false;
      }

      // The plugin's own getCommand() value becomes the lookup key.
      return register(temp.getCommand(), commandPluginClass);
   }

   /**
    * Returns a list of the registered command names that the
    * <code>CommandFactory</code> instance can create.
    *
    * @return The list of commands that the
    * <code>CommandFactory</code> instance can create.
    */
   public List<String> getCommands() {
      Set<String> keySet;
      List<String> commands;
      synchronized (this) {
         keySet = nameToClassMap.keySet();
         commands = new ArrayList<String>(keySet.size());
         commands.addAll(keySet);
      }
      // Sorted in natural String order, so the listing does not depend on hash order. The returned
      // list is a new copy that callers may modify.
      Collections.sort(commands);
      return commands;
   }


   /**
    * Locates the registered CommandFactory associated with the CLI
    * commands String and returns a new instance of the
    * <code>ICommandPlugin</code> for that command.
    *
    * @param command The command for which to find the associated plugin
    *
    * @return A new instance of the
    * plugin associated with the <code>command</code>
    */
   public ICommandPlugin create(String command) {
      // A null name returns null without logging.
      if (command == null) {
         return null;
      }

      Class<? extends ICommandPlugin> pluginClass;
      synchronized (this) {
         pluginClass = nameToClassMap.get(command);
      }

      // Unknown names are logged and return null, so callers must check the result.
      if (pluginClass == null) {
         logger.error("Command factory for '" + command
               + "' is not registered.");

         return null;
      }

      // Every call yields a new plugin instance, or null if instantiation fails.
      return createPlugin(pluginClass);
   }


   /**
    * Creates an <code>ICommandPlugin</code> plugin from the specified
    * class.
    *
    * @param pluginToCreate Class to first check for the
    * {@link ICommandPlugin} command name
    *
    * @return <code>ICommandPlugin</code> plugin instance.
    */
   private ICommandPlugin createPlugin (
                                        Class<? extends ICommandPlugin> pluginToCreate) {
      if (pluginToCreate == null) {
         return null;
      }

      try {
         // Needs an accessible no-arg constructor. Any failure, including an exception thrown by
         // that constructor, is logged and turned into null instead of propagating.
         return pluginToCreate.newInstance();
      }
      catch (Exception ex) {
         logger.error("Exception trying to create command '"
               + pluginToCreate.getName() + "'. :", ex);
      }

      return null;
   }
}
