/*
 * Registers each log browser CLI command class with the shared CommandFactory instance, so the
 * command framework can reach them through the factory; a new command class has to be added to
 * this list to be registered.
 */
package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.core.CommandFactory;

public class CommandPluginRegistry
{
    public static void init()
    {
        CommandFactory factory = CommandFactory.getInstance();

        // Setup CLI commands

        // The 'VMWB Log Browser CLI' commands
        factory.register(ApplyFilterCommand.class);
        factory.register(CountCommand.class);
        factory.register(DefineCommand.class);
        factory.register(DeleteCommand.class);
        factory.register(FindCommand.class);
        factory.register(GetFilterCommand.class);
        factory.register(PrintCommand.class);
        factory.register(SaveFilterCommand.class);
        factory.register(SelectCommand.class);
        factory.register(DownloadCommand.class);

        factory.register(AdjustCommand.class);
        factory.register(LoadCommand.class);
        factory.register(ListCommand.class);
        factory.register(ServerCommand.class);
    }

}
