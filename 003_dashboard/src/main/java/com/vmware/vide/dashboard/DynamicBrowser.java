/*
 * Wraps an SWT Browser and turns clicks on vide:/welcome/<command>?<argument> links into workbench
 * actions. onChangingPage parses the address and hands the command and argument to doLocalCommand.
 * That method matches the command name ignoring case and calls one of the on* handlers; a true
 * result cancels the navigation, and a false one lets it proceed. The exec commands start an
 * external program on a Runner thread, and execandwait blocks until the program ends and shows its
 * output as the page. setText remembers the last HTML it set, so identical content is not
 * reloaded.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.utils.ui.BrowserEditor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.internal.cheatsheets.actions.CheatSheetCategoryBasedSelectionAction;

public class DynamicBrowser {
	Browser myBrowser;
	ToolBar myNavBar;
	String previousContent = "";
   
   /**
    * Runs one external program and collects its text into output, which the caller reads after
    * join. The command string goes to Runtime.exec, which splits it on whitespace, so a single
    * argument cannot contain spaces.
    */
   class Runner extends Thread {
      String myPath;
      String output;
      
      Runner(String path) {
         myPath = path;
      }
      @Override
      public void run() {
         Process proc = null;
         Runtime runtime = Runtime.getRuntime();
         String cmd;
         
         output = "";
         int n = 0;
         Map<String, String> env = System.getenv();
         // Copies the current environment and adds one extra VIDE_CONF entry in the last slot,
         // hence the size plus one.
         String[] newEnv = new String[env.size()+1];
         for (Iterator<Map.Entry<String, String>> it = env.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            newEnv[n++] = entry.getKey() + "=" + entry.getValue();
         }
         newEnv[n] = "VIDE_CONF=/opt/vmware/vide/tmp";

         cmd = myPath;
         try {
            proc = runtime.exec(cmd, newEnv);
            InputStream inputstream = proc.getInputStream();
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
             
            InputStream errorstream = proc.getErrorStream();
            InputStreamReader errorstreamreader = new InputStreamReader(errorstream);
            final BufferedReader bufferederrorreader = new BufferedReader(errorstreamreader);
            final StringBuilder erroroutput = new StringBuilder();
            // Standard error is drained on its own thread while standard output is read here, so
            // the child cannot stall on a full pipe that nobody reads. Error lines are also echoed
            // to the console.
            Thread errorthread = new Thread() {
               @Override
               public void run() {
                  String errline;
                  try {
                     while((errline = bufferederrorreader.readLine()) != null) {
                        erroroutput.append(errline).append("\n");
                        System.out.println(errline);
                     }
                  } catch (IOException e) {
                  }
               }
            };
            errorthread.start();
             
            String line;
           while((line = bufferedreader.readLine()) != null) {
              output += line + "\n";
           }
           // Waits for the error reader so the error text is complete before it is appended after
           // the standard output.
           errorthread.join();
           output += erroroutput.toString();
           bufferedreader.close();
           bufferederrorreader.close();
         }
         catch(IOException e) {
         }
         catch(InterruptedException e) {
         }
         // If exec threw, proc is still null and output becomes an error text. Otherwise a
         // non-zero exit replaces all collected text: a program that prints 'ok' and exits with 2
         // yields 'exit value = 2'.
         try {
            if (proc == null) {
               output =  "Cannot execute process '"+cmd+"' (is it an executable?)";
            } else {
               if ( proc.waitFor() != 0) {
                  output = "exit value = "+proc.exitValue();
               }
            }
         } catch (InterruptedException e) {                               
         	System.err.println(e);
         }
      }
   }

   public DynamicBrowser(Composite parent) {
   	try {
   		// If no native browser can be created, an error dialog is shown and myBrowser stays null.
   		myBrowser = new Browser(parent, SWT.NONE);
   		myNavBar = null;
   	} catch (SWTError e) {
   		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
   				.getShell(), "Cannot Locate Browser",
   				"Please install a version of Mozilla/XULRunner or WebKitGTK that is compatible with this version of Eclipse. For more information, refer to \"The SWT FAQ\" page on www.eclipse.org.");
   	}
   }
   
   /**
    * Switches the active window to the perspective with the given id; returns false, after
    * printing the stack trace, when the workbench refuses.
    */
   public boolean onShowPerspective(String name) {
      IWorkbench workbench = PlatformUI.getWorkbench(); 
   	try {
         workbench.showPerspective(name, workbench.getActiveWorkbenchWindow());
      } catch (WorkbenchException e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }
   
   public boolean onShowView(String id) {
      IWorkbench workbench = PlatformUI.getWorkbench(); 
      IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
      try {
		window.getActivePage().showView(id);
	} catch (PartInitException e) {
		e.printStackTrace();
		return false;
	}
      return true;
   }
   
   public boolean onOpenBrowser(String url) {
      BrowserEditor.open(url, "Web Browser", "Web Browser", "");          
      return true;
   }
   public boolean onOpenPage(String url) {
	   try {
		   IWorkbench utmWorkbench = PlatformUI.getWorkbench(); 
		   IWorkbenchWindow window = utmWorkbench.getActiveWorkbenchWindow();
		   IWorkbenchPage page = window.getActivePage();
		   // The editor that was active before the page editor opens is handed to it through
		   // setOldEditor; it may be null when no editor was open.
		   IEditorPart editor = page.getActiveEditor();
		   IEditorInput input = new PortalEditorInput();
		   // Opens the page editor on a new PortalEditorInput and loads the URL in it. A failure
		   // to open shows an error dialog and returns false.
		   VMWBPageEditor vmwbEditor = (VMWBPageEditor) page.openEditor(input, "com.vmware.vide.dashboard.vmwbpageeditor");
		   vmwbEditor.setOldEditor(editor);
		   vmwbEditor.show(url);
		}
		catch (PartInitException e)  
		{  
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(shell, "Error", "Cannot open the requested page.");
			return false;
		}
		return true;
   }
   
   public boolean onShowHelp(String id) {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IWorkbenchHelpSystem helpSystem = workbench.getHelpSystem();
      // A null or empty id opens the help system's main display instead of a specific resource.
      if (id != null && id.length() != 0) {
         helpSystem.displayHelpResource(id);
      }
      else {
         helpSystem.displayHelp();
      }
      
      return true;
   }
   
   /**
    * Shows the given cheat sheet, or the cheat sheet selection dialog when no id is given.
    */
   public boolean onShowCheatSheet(String id) {
	   
	   	// Any exception while opening a named cheat sheet is only printed; the method returns true
	   	// in every case.
	   	if (id != null && ! id.isEmpty()) {
			try {
				OpenCheatSheetAction action = new OpenCheatSheetAction(id);
				if (action != null) {
					action.run();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			CheatSheetCategoryBasedSelectionAction action = new CheatSheetCategoryBasedSelectionAction();
			if (action != null) {
				action.run();
			}
		}
	   
	   return true;
   }
   
   /**
    * Blocks the calling thread until the program ends and returns its collected output. An
    * interrupt while waiting is ignored, and the output gathered so far is returned.
    */
   public String onExecFg(String path) {
      Runner runner = new Runner(path);
      runner.start();
      try {
         runner.join();
      } catch (InterruptedException e) {
      }
      return runner.output;
   }
   
   /**
    * Starts the program in the background and returns at once; its output is discarded and the
    * result is always null.
    */
   public String onExec(String path) {
      Runner runner = new Runner(path);
      runner.start();
      return null;
   }
   
   /**
    * Only vide: addresses are handled. For example, vide:/welcome/showView?someId drops the
    * five-character scheme and the nine-character /welcome/ part, splits at the first '?', and
    * calls doLocalCommand("showView", "someId"). Addresses without /welcome/ or without a '?' are
    * left untouched and load normally.
    */
   public void onChangingPage(LocationEvent event) {
      String cmd;
      String uri = event.location;
      if (uri.startsWith("vide:") == false) {
         return;
      }

      uri = uri.substring(5);
      if (uri.startsWith("/welcome/") == true) {
         uri = uri.substring(9);
         
         int pos = uri.indexOf('?');
         if (pos < 0) {
            return;
         }
         cmd = uri.substring(0, pos);
         uri = uri.substring(pos+1);
            
         // A handled command cancels the browser's navigation; a failed one lets the browser load
         // the address.
         if(doLocalCommand(cmd, uri) == false) {
            event.doit = true;
         } else {
            event.doit = false;
         }
      }
   }
   
   /**
    * exec and execandwait run a command only while the browser shows a page on this machine, such
    * as a kit's welcome page; from any other page they are cancelled without running.
    */
   public boolean doLocalCommand(String cmd, String uri) {
      boolean done;
      // Starts true, so unknown commands still report success and cancel the navigation. The same
      // holds for exec commands refused because the page is not a file: page.
      done = true;
      
      if(cmd.equalsIgnoreCase("openPerspective") == true) {
         // Handle the launch in a perspective
         done = onShowPerspective(uri);
      } else if(cmd.equalsIgnoreCase("showView") == true) {
         // Handle the launch in a view
         done = onShowView(uri);
      } else if(cmd.equalsIgnoreCase("showPage") == true) {
         done = onShowPage(uri, myBrowser);
      } else if(cmd.equalsIgnoreCase("openBrowser") == true) {
         // Handle the launch in a browser editor
         done = onOpenBrowser(uri);
      } else if(cmd.equalsIgnoreCase("openPage") == true) {
         // Handle the launch in the page editor
         done = onOpenPage(uri);
      } else if(cmd.equalsIgnoreCase("showHelp") == true) {
    	  done = onShowHelp(uri);
      } else if(cmd.equalsIgnoreCase("showCheatSheets") == true) {
         done = onShowCheatSheet(null);
      } else if(cmd.equalsIgnoreCase("showCheatSheet") == true) {
         done = onShowCheatSheet(uri);
      } else if(cmd.equalsIgnoreCase("root") == true) {
         done = true;
      } else if(cmd.equalsIgnoreCase("exec") == true && myBrowser.getUrl().startsWith("file:")) {
         onExec(uri);
      } else if(cmd.equalsIgnoreCase("execandwait") == true && myBrowser.getUrl().startsWith("file:")) {
         String html = onExecFg(uri);
         // The output replaces the current page only when it is non-empty; a program that prints
         // nothing and exits with 0 leaves the page as it is.
         if(html.length() > 0 ) {
            myBrowser.setText(html);
            done = true;
         }
      } else if(cmd.equalsIgnoreCase("proxySetup") == true) {
	     // Opens a preference dialog on the workbench network preferences page.
	     PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), "org.eclipse.ui.net.NetPreferences", null, null);
		 pref.open();  
      } else if(cmd.equalsIgnoreCase("contactMessage") == true) {
         MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell(), "Contact Information", 
				"E-mail any comments or questions to your VMware representative or feedback@support.example");
      }
      return done;
   }
   
   /**
    * Adds back and forward items that start disabled and drive the browser history; without a
    * navigation toolbar it does nothing.
    */
   public void setBackForwardTools() {
      if (myNavBar == null) {
         return;
      }
      
      ToolItem back = new ToolItem (myNavBar, SWT.PUSH);
      back.setText ("back");
      back.setEnabled (false);
      ToolItem forward = new ToolItem (myNavBar, SWT.PUSH);
      forward.setText ("forward");
      forward.setEnabled (false);
      back.addListener (SWT.Selection, new Listener () {
          public void handleEvent (Event event) {
        	  myBrowser.back();
          }
      });
      forward.addListener (SWT.Selection, new Listener () {
          public void handleEvent (Event event) {
        	  myBrowser.forward();
          }
      });
   }
   
   public boolean onShowPage(String url, Browser browser) {
      browser.setUrl(url);
      return true;
   }
   
   /**
    * Returns the file's lines in order. If the file is missing or a read fails, the stack trace is
    * printed and the lines read so far, possibly none, are returned.
    */
   public ArrayList<String> readFileContent(String path) {
      
      ArrayList<String> page = new ArrayList<String>();
      
      try {
         FileInputStream fstream = new FileInputStream(path);
      // Get the object of DataInputStream
      DataInputStream in = new DataInputStream(fstream);
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
         String strLine;
         //Read File Line By Line
         while ((strLine = br.readLine()) != null) {
            page.add(strLine);
         }
         //Close the input stream
         in.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      
      return page;
   }
   
   /**
    * Sets the browser content, skipping the update when the content is unchanged.
    */
   public void setText(String html)
   {
	   // previousContent starts empty, so setting empty HTML before anything else is skipped.
	   if(!previousContent.equals(html))//Check with previous one and if same, skip to set.
	   {
		   myBrowser.setText(html);
		   previousContent = html;
	   }
	   
   }

   public void addLocationListener(LocationListener listener) {
      myBrowser.addLocationListener(listener);
   }
   
   public Browser getBrowser() {
      return myBrowser;
   }
}
