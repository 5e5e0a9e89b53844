/*
 * Base for command runners. `run` wraps the subclass's `execute` in an Eclipse Job at short
 * priority, schedules it and returns it to the caller. Any exception thrown by `execute` is
 * printed and turned into a cancel status. The class also writes coloured text to Eclipse message
 * consoles: consoles are created and registered on demand, and a per-runner default console is
 * created on first use and then reused. Console output and view switching are posted to the SWT
 * display thread with `asyncExec`, so the write methods return before the text appears.
 * `configureEnvironments` merges variable overrides into an environment map.
 */
package com.vmware.vide.project.config.devkit;

import com.vmware.vide.project.ProjectPlugin;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

abstract public class AbstractCommandRunner {
    /**
     * Key in the command property map; MenuRunner turns a relative value under this key into an
     * absolute path before calling `run`.
     */
    final static public String PROPERTY_EXECPATH            = "ExecutePath";
    
    protected String runnerid;
    /**
     * Stays null until the first default-console write; `getDefaultConsole` then creates it and
     * reuses it for every later write.
     */
    private IConsole  defconsole = null;
    
    public AbstractCommandRunner(String id) {
        this.runnerid = id;
    }
    
    /**
     * The id must be non-null and non-empty; it is also the name given to every console this
     * runner creates.
     */
    public boolean isValid() {
        if ((this.runnerid == null) || this.runnerid.isEmpty() ) return false;
        return true;
    }
    
    public String getID() {
        return this.runnerid;
    }
    
    public boolean isRunnable(IProject project) {
        if (isValid() && (project != null) ) return true;
        return false;
    }

    /**
     * Returns as soon as the job is scheduled, so the caller must use the returned Job to wait for
     * or watch the command; the job is named after the command text.
     */
    public Job run(final Shell shell, final IProject project, final String command, final int sequence, 
            final Map<String, String> commandproperties, final Map<String, String> envs) throws Exception {
        Job job = new Job(command){
            protected IStatus run(IProgressMonitor monitor) {
                IStatus status;
                try {
                    status = execute(shell, project, command, sequence, commandproperties, envs, monitor);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    // A failure inside `execute` reaches the job framework as a cancellation
                    // rather than as an error status.
                    status = Status.CANCEL_STATUS;
                }
                return status;
            }  
        };
        
        job.setPriority(Job.SHORT);
        job.schedule();
        return job;
    }

    public abstract IStatus execute(final Shell shell, IProject project, String cmdline, int sequence, 
            Map<String, String> commandproperties, Map<String, String> envs, IProgressMonitor monitor) throws Exception;
    abstract public boolean isBlock();

    /**
     * Every call makes and registers a new console named after the runner id, so repeated calls
     * give several consoles with the same name; `getDefaultConsole` caches one to avoid this.
     */
    final public IConsole createConsole(boolean showconsole) {
        final MessageConsole console = new MessageConsole(this.runnerid, null);
        final IConsole[] consoles = new IConsole[1];
        consoles[0] = console;
        ConsolePlugin.getDefault().getConsoleManager().addConsoles(consoles);
        if (showconsole) {
            // Workbench and view lookups must happen on the UI thread, so they are posted
            // asynchronously and the console is returned before it is shown.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                     try {
                          IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                          // When there is no active window, for example when this is reached
                          // outside a focused window, the first open workbench window is used.
                          if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
                              window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
                          }
                          IWorkbenchPage page = (window == null) ? null : window.getActivePage();
                          // Without a page the console is still registered but is not brought to
                          // the front.
                          if (page == null) return;
                          IConsoleView consoleview = (IConsoleView)page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
                          consoleview.display(console);
                      } catch (PartInitException pe) {
                      }
                }
            });
        }        
        return console;
    }
    
    /**
     * A null console is replaced by a new, shown console, and the console actually used is
     * returned so callers can keep writing to it. A console that is not a MessageConsole is
     * returned with nothing written.
     */
    private IConsole _writeMsgInConsole(IConsole console, final String message,  final Color color) {
        if ( console == null ) {
            // create a default console, switch it to the front
            console = createConsole(true);
        }
        
        if ( (console instanceof MessageConsole) ) {
            final MessageConsole msgconsole = (MessageConsole) console;
            Display.getDefault().asyncExec(new Runnable() {
                public void run() { 
                    MessageConsoleStream stream = msgconsole.newMessageStream();
                    // `Display.getCurrent` is non-null here because the runnable runs on the UI
                    // thread; black is used when the caller gives no colour.
                    Display display = Display.getCurrent();
                    Color defaultcolor = null;        
                    if ( display != null ) defaultcolor = display.getSystemColor(SWT.COLOR_BLACK);
                    // Only switches an already-open console view; unlike `createConsole`, this
                    // does not open the view.
                    switchConsole(msgconsole);
                    stream.setColor( color == null ? defaultcolor : color );
                    stream.println( message );
                    try {
                        // A new stream per message lets each message carry its own colour; the
                        // stream is closed right after its single line.
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            });
        } 
        return console;
    }

    private void switchConsole(MessageConsole console) {
        IWorkbenchWindow aww = ProjectPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
        if ( aww != null ) {
            IWorkbenchPage awp = aww.getActivePage();
            if ( awp != null ) {
                IViewPart v = awp.findView(IConsoleConstants.ID_CONSOLE_VIEW);
                if ( v instanceof IConsoleView ) {
                    ((IConsoleView)v).display(console);
                }
            }
        }
    }
    
    /**
     * Synchronized on the runner, so two concurrent first writes cannot each create a default
     * console; the text itself is still written later on the UI thread.
     */
    final public synchronized void writeMsgInDefaultConsole(final String message,  final Color color) {
        _writeMsgInConsole(getDefaultConsole(), message, color);
    }

    /**
     * Passing null yields a fresh console, which is returned so the caller can pass it back for
     * later messages.
     */
    final public synchronized IConsole writeMsgInConsole(IConsole console, final String message, final Color color) {
        return _writeMsgInConsole(console , message, color);
    }

    private IConsole getDefaultConsole() {
        if ( this.defconsole == null ) {
            this.defconsole = createConsole(true);
        }
        return this.defconsole;
    }
    
    /**
     * An existing variable is replaced when the new value is non-null and removed when it is null.
     * A variable that is not present is added, even with a null value. Example: environments
     * {PATH=/bin}, envs {PATH=null, X=null} gives {X=null}.
     */
    protected final void configureEnvironments(Map<String, String> environments, Map<String, String> envs) {
        for (Map.Entry<String, String> ent : envs.entrySet()) {
            String var = ent.getKey();
            String val = ent.getValue();
            if (environments.containsKey(var)) {
                environments.remove(var);
                if (val != null) {
                    environments.put(var, val);
                }
            } else {
                environments.put(var, val);
            }
        }
    }
}
