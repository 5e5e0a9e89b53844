package com.vmware.vide.project.wbis.generator;

import com.vmware.vide.project.wbis.model.input.SdkLibraries;
import com.vmware.vide.project.wbis.model.input.SdkSample;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface implemented by classes that generate project files from sdk sample object
 * @see MavenProject
 * @see AntProject
 */
public interface IProjectGenerator {

   /**
    * @param destination where files are generated.
    * @param sample Sample object which used for generating the file
    * @param librariesList of dependency set information which is needed for project creation.
    * @param monitor Used to show process status.
    * @throws Exception
    */
   public void generate(File destination, SdkSample sample,
         List<SdkLibraries> librariesList, IProgressMonitor monitor) throws Exception;
}
