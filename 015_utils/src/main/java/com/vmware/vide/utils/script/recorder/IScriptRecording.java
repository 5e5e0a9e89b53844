package com.vmware.vide.utils.script.recorder;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface that are able to record a script into a file on
 * file system.
 *
 */
public interface IScriptRecording {

   /**
    * The file that flush writes the recorded script to.
    */
   public File getFile();

   public String getScriptFileHeader();

   /**
    * Prefix that makes a line a comment in the script language, including any trailing space.
    */
   public String getScriptCommentPrefix();

   public String getScriptEOL();

   /**
    * Will append the passed content to the end of the script recording
    * 
    * @param s
    * @return the reference to this current object
    */
   public IScriptRecording append(String s);

   /**
    * Will append the passed content to the end of the script recording
    * 
    * @param s
    * @return the reference to this current object
    */
   public IScriptRecording append(CharSequence s);

   /**
    * Will flush the currently appended text to the script recording so
    * that they will be available in the file system. This operation might
    * be time consuming so do it seldom.
    * 
    * @param progressMonitor
    */
   public void flush(IProgressMonitor progressMonitor);
}
