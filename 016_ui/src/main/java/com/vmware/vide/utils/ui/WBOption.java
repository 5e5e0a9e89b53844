/*
 * Base for named options whose values are read and written as strings. Static helpers load and
 * save a map of options as id=value lines, either through a file dialog or at a given path, and
 * turn the map into command-line arguments. Modify listeners registered on an option are called by
 * notifyModifyListeners.
 */
package com.vmware.vide.utils.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class WBOption {
	String id;
	private static final String[] propertiesExtensions = new String[] { "*.properties", "*.*"};
	List<ModifyListener> modifyListeners = new ArrayList<>();

	public WBOption(String id) {
		this.id = id;
	}

	public abstract void setValue(String value);
	public abstract String getValue();
	public String getId() {
		return id;
	}

	// Reads from id{space}{=}{space}value from file
	public static String readValuesFromFile(Map<String, WBOption> options, String path) {
		Shell shell = Display.getDefault().getActiveShell();
		FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		dlg.setFilterExtensions(propertiesExtensions);
		if (path != null) {
			File fp = new File(path);
			dlg.setFilterPath(fp.getParent());
			dlg.setFileName(fp.getName());
		}		
		String f = dlg.open();
		if (f == null)
			return null;

		try {
			readValuesFromFile(f, options);		  
	    } catch(Exception e) {
	    	MessageDialog.openError(shell, "I/O Error", e.getMessage());
	    }
		
		return f;
	}	
	
	public static void readValuesFromFile(String f, Map<String, WBOption> options) throws Exception {
		BufferedReader rdr =null;
		try {
			String line;
			rdr = new BufferedReader(new FileReader(f));
			while ((line = rdr.readLine()) != null) {				
				// Lines that do not split into exactly two parts are skipped: "a=b=c" gives three
				// parts, and "key=" gives one because split drops trailing empty strings. The
				// trimmed key is looked up in the map, and unknown keys are ignored.
				String[] kv = line.split("=");
				if (kv.length != 2)
					continue;
				
				WBOption option = options.get(kv[0].trim());
				if (option == null)
					continue;
				
				option.setValue(kv[1].trim());
			}
		} finally {
			if (rdr != null) 
				rdr.close();
		}
	}
	
	// Writes id=value lines to file
	public static String writeValuesToFile(Map<String, WBOption> options, String path) {
		Shell shell = Display.getDefault().getActiveShell();
		FileDialog dlg = new FileDialog(shell, SWT.SAVE);
		dlg.setFilterExtensions(propertiesExtensions);
		if (path != null) {
			File fp = new File(path);
			dlg.setFilterPath(fp.getParent());
			dlg.setFileName(fp.getName());
		}
		
		String f = dlg.open();
		if (f == null)
			return null;

		try {
			writeValuesToFile(f, options);		  
	    } catch(IOException e) {
	    	MessageDialog.openError(shell, "I/O Error", e.getMessage());
	    }
		
		return f;
	}	
	
	/**
	 * Overwrites the file with one line per map entry, in the map's iteration order, using the
	 * option's own id rather than the map key.
	 */
	public static void writeValuesToFile(String path, Map<String, WBOption> options) throws IOException {
		FileWriter fw = null;
		try {
			fw = new FileWriter(new File(path));
	        Set<Entry<String, WBOption>> entries = options.entrySet();
	    	Iterator<Entry<String, WBOption>> iterator = entries.iterator();
	    	while (iterator.hasNext()) {
	    		Entry<String, WBOption> entry = iterator.next();
	    		WBOption opt = entry.getValue();
	    		String value = opt.getValue();
	    		fw.write(opt.getId()); fw.write("="); fw.write(value); fw.write("\n");
	    	}	    	
	    	fw.flush();
		} finally {
			if (fw != null) 
				fw.close();
		} 
	}

	/**
	 * For each option with a non-empty value, appends the switch that cliChars gives for its id,
	 * then the value and a space. A BooleanOption whose value is false is left out, and any other
	 * value adds the switch alone. Values containing a space are wrapped in double quotes, or in
	 * single quotes if they already contain a double quote; for example, value a b under switch -o
	 * gives -o "a b" followed by a space.
	 */
	public static void addOptions(StringBuilder cli, Map<String, WBOption> options, Map<String, String> cliChars) {
        Set<Entry<String, WBOption>> entries = options.entrySet();
    	Iterator<Entry<String, WBOption>> iterator = entries.iterator();
    	while (iterator.hasNext()) {
    		Entry<String, WBOption> entry = iterator.next();
    		WBOption opt = entry.getValue();
    		String value = opt.getValue();
    		if (value.isEmpty())
    			continue;
    		
    		if (opt instanceof BooleanOption) {
    			if (value.equals("false"))
    				continue;
    			value = "";
    		}
    		cli.append(cliChars.get(opt.getId())); cli.append(" ");
    		if (value.contains(" ")) {
    			if (value.contains("\"")) {
        			cli.append("'");cli.append(value);cli.append("'");        				
    			} else {
    			    cli.append("\"");cli.append(value);cli.append("\"");
    			}
    		} else
    			cli.append(value);
		    cli.append(" ");
    	}
	}

	public void addModifyListner(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	/**
	 * Listeners are called in the order they were added; one added twice is called twice.
	 */
	public void notifyModifyListeners(ModifyEvent e) {
		for (ModifyListener l : modifyListeners) {
			l.modifyText(e);
		}
	}
}
