/*
 * Builds one runnable menu command from a config entry. At construction it reads the sequence,
 * command text, key/value properties, environment variables and runner type; the type selects a
 * runner from a static registry built on first use and shared by all instances. `execute` runs the
 * command, property values and environment names and values through Utils.replaceContent with the
 * project's properties, turns a relative ExecutePath into an absolute path under the project
 * location, hands everything to the runner's `run`, logs the activity and returns the scheduled
 * Job. The registry holds the built-in shell runner, "vibbuild" and runners contributed through an
 * extension point.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.utils.net.HttpLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

public class MenuRunner {
	final static private String EXTPOINT_COMMANDRUNNER = "commandrunner";

    final static private String TAG_PROPERTY = "property";
    final static private String TAG_KEY = "key";
    final static private String TAG_VALUE = "value";
    
    final static private String TAG_ENV = "env";
    final static private String TAG_ENV_NAME = "name";
    final static private String TAG_ENV_VALUE = "value";
    
    private String command;
    private int sequence;
    private AbstractCommandRunner runner;
    private Map<String, String> properties;
    private Map<String,String> environments;
    /**
     * Built on the first call to `getCommandRunners` and then shared by every MenuRunner.
     */
    static private Map<String, AbstractCommandRunner> commandrunners;
    
    public MenuRunner(Object config, int defaultsequence) {
        
        // The default is kept when "sequence" is missing or does not parse; for example "abc"
        // leaves `defaultsequence`.
        this.sequence = defaultsequence;
        String seq = ConfigUtil.lookupString(config,"sequence");        
        if ( seq != null ) {
            try {
                this.sequence = Integer.parseInt(seq);
            } catch (Exception e) {
            }
        }
        
        this.command = ConfigUtil.lookupString(config,"command");
        this.properties = getProperties(config);
        this.environments = getEnvironments(config);
        // An unknown type leaves the runner null, so `isValid` is false and `execute` throws.
        this.runner = getCommandRunner(ConfigUtil.lookupString(config,"type"));        
    }
    
    public boolean isValid() {
        if ( this.runner != null ) return this.runner.isValid();
        return false;
    }
    
    public boolean isRunnable(IProject project) {
        if ( this.runner != null ) return this.runner.isRunnable(project);
        return false;
    }
    
    public int getSequence() {
    	return this.sequence;
    }
    
    public Job execute(final Shell shell, final IProject project) throws Exception {
    	if ( this.runner == null ) throw Utils.createCommandExecutionException("Failed to execute command ", null);
        // The command text is run through `replaceContent` together with the project's properties
        // before it reaches the runner.
        String evaluatedcommand = Utils.replaceContent(this.command, ProjectManager.getAllProjectProperties(project));    	
        Map<String, String> commandProperties = translateProperties(project);
        Map<String, String> envs = translateEnvironments(project);
        Job job = this.runner.run(shell, project, evaluatedcommand, this.sequence, commandProperties, envs);
        // Logging happens after the job is scheduled, so it is recorded even if the job later
        // fails, but it is skipped if `run` throws.
        HttpLogger.logActivity("devkits", ProjectManager.getDevkitId(project));
        return job;
    }
    
    /**
     * Iterates a HashMap, so the LinkedHashMap only preserves that iteration order.
     */
    private Map<String, String> translateProperties(IProject project) {
        Map<String, String> projectProperties = ProjectManager.getAllProjectProperties(project);
        Map<String, String> commandProperties = new LinkedHashMap<String, String>();        
        for(Map.Entry<String, String> ent : this.properties.entrySet()) {
        	String val = ent.getValue();
        	val = Utils.replaceContent(val, projectProperties);
        	commandProperties.put(ent.getKey(), val); 
        }
        if (commandProperties.containsKey(AbstractCommandRunner.PROPERTY_EXECPATH)) {
            String dir = commandProperties.get(AbstractCommandRunner.PROPERTY_EXECPATH);
            // Only a value starting with the separator counts as absolute. For example, a project
            // at /home/p with ExecutePath "build" becomes "/home/p/build".
            if (!dir.startsWith(File.separator)) {
                String projectPath = project.getLocation().toOSString();
                if (!projectPath.endsWith(File.separator)) {
                    projectPath += (File.separator);
                }
                dir = projectPath + dir;
                // Removing the key before putting it back moves the entry to the end of the map's
                // order.
                commandProperties.remove(AbstractCommandRunner.PROPERTY_EXECPATH);
                commandProperties.put(AbstractCommandRunner.PROPERTY_EXECPATH, dir);
            }
        }
        return commandProperties;
    }
    
    /**
     * Variable names are expanded as well as values. A null value stays null so that
     * `configureEnvironments` removes that variable.
     */
    private Map<String, String> translateEnvironments(IProject project) {
    	Map<String, String> envs = new HashMap<String, String>();
    	Map<String, String> projectProperties = ProjectManager.getAllProjectProperties(project);
        for(Map.Entry<String, String> ent : this.environments.entrySet()) {
        	String var = ent.getKey();
        	var = Utils.replaceContent(var, projectProperties);
        	String val = ent.getValue();
        	if (val != null) val = Utils.replaceContent(val, projectProperties); 
        	envs.put(var, val);
        }
    	return envs;
    }
    
    private AbstractCommandRunner getCommandRunner(final String id ) {
    	Map<String,AbstractCommandRunner> runners = getCommandRunners();
    	if ( runners.containsKey(id) ) return runners.get(id);
    	return null;
    }
    
    /**
     * Entries without a key, with an empty key or without a value are dropped; for a repeated key,
     * the last entry wins.
     */
    private Map<String, String> getProperties(Object config) {
        Map<String,String> commandproperties = new HashMap<String,String>();
        ArrayList<Object> properties = ConfigUtil.lookupList(config,TAG_PROPERTY);
        for ( Object property: properties) {
            String key = ConfigUtil.lookupString(property,TAG_KEY);
            String value = ConfigUtil.lookupString(property,TAG_VALUE);
            if ( (key != null) && !key.isEmpty() && (value != null) ) commandproperties.put(key, value);
        }
        return commandproperties;
    }
    
    /**
     * Built-in runners are added first, then extension runners, so an extension with the same id
     * replaces a built-in one. An exception in one extension skips that extension's remaining
     * elements but not the other extensions.
     */
    static public Map<String, AbstractCommandRunner> getCommandRunners() {
        if ( commandrunners != null ) return commandrunners;
        
        commandrunners = new HashMap<String, AbstractCommandRunner>();
        commandrunners.put(ShellCommandRunner.getDefault().getID(), ShellCommandRunner.getDefault());
        commandrunners.put("vibbuild", new VIBBuildCommandRunner());
        
        IExtensionPoint extension = Platform.getExtensionRegistry().getExtensionPoint("com.vmware.vide.project",
                EXTPOINT_COMMANDRUNNER);
        if (extension != null) {
            for(IExtension e : extension.getExtensions()) {
                try {
                    for (IConfigurationElement ce : e.getConfigurationElements()) {
                        String runnerid = ce.getAttribute("commandrunnerid");
                        Object obj = ce.createExecutableExtension("class");
                        // A contributed object that is not an AbstractCommandRunner is ignored.
                        if ( obj instanceof AbstractCommandRunner ) commandrunners.put(runnerid, (AbstractCommandRunner) obj);
                    }
                } catch (Exception exp) {
                    System.out.println(exp.getMessage());
                }
            }
        }
        return commandrunners;
    }
    
    /**
     * An entry without a variable name is reported and skipped. The value may be null and is kept
     * as null.
     */
    private Map<String,String> getEnvironments(Object config) {
    	Map<String,String> envs = new HashMap<String,String>();
        List<Object> envElements = ConfigUtil.lookupList(config, TAG_ENV);
        for (Object element : envElements) {
        	String variable = ConfigUtil.lookupString(element, TAG_ENV_NAME);
        	if (variable == null || variable.isEmpty()) {
        	    System.err.println("Missing variable name for the env.");
        		continue;
        	}
        	String value = ConfigUtil.lookupString(element, TAG_ENV_VALUE);
        	envs.put(variable, value);
       }
       return envs;
    }
}
