/*
 * Builds an Ant project model for one sample and writes it as build.xml inside the destination
 * directory. The model has basedir ".", the sample's name, three directory properties and four
 * targets that carry only names. JaxbUtils turns the model into formatted XML. Any failure while
 * writing is logged and then rethrown to the caller.
 */
package com.vmware.vide.project.wbis.generator;

import com.vmware.vide.project.wbis.model.input.SdkLibraries;
import com.vmware.vide.project.wbis.model.input.SdkSample;
import com.vmware.vide.project.wbis.model.output.ant.Project;
import com.vmware.vide.project.wbis.model.output.ant.Property;
import com.vmware.vide.project.wbis.model.output.ant.Target;
import com.vmware.vide.utils.xml.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Generates ant build.xml from sdkSample object
 * 
 * 
 */
public class AntProject implements IProjectGenerator {

   private static final Logger logger = LoggerFactory
         .getLogger(AntProject.class);

   /**
    * File name resolved against the destination directory in generate().
    */
   private static final String FILE_NAME = "build.xml"; //$NON-NLS-1$

   /**
    * Failures while writing the file are logged and rethrown, so a caller does not see a normal
    * return when build.xml was not written. A null sample still throws from the lines before the
    * try.
    */
   @Override
   public void generate(File destination, SdkSample sample,
         List<SdkLibraries> librariesList, IProgressMonitor monitor) throws Exception {

      Project project = new Project();
      project.setBasedir("."); //$NON-NLS-1$
      // A null sample fails here, before any file is touched.
      project.setName(sample.getName());
      project.getProperty().addAll(createAntProperties());

      List<Target> antTargets = new ArrayList<Target>();
      // Targets are serialized in list order: clean, compile, jar, run. Each target has only a
      // name, with no dependencies or tasks.
      antTargets.add(createAntTarget("clean", null));
      antTargets.add(createAntTarget("compile", null));
      antTargets.add(createAntTarget("jar", new ArrayList<String>()));
      antTargets.add(createAntTarget("run", null));

      project.getTarget().addAll(antTargets);
      try {
            // The file is built inside the try, so a null destination throws here and is handled
            // by the generic catch, which logs and rethrows it.
            File fXmlFile = new File(destination.toString(), FILE_NAME);
            JaxbUtils.toJaxbFormattedXml(Project.class, fXmlFile,
                  project, false, false);
            // Reached only after marshalling returns without throwing.
            logger.info("Successfully generated " + FILE_NAME + " for " + sample.getName() + " sample ");
         
      } 
      catch (JAXBException e){
             logger.error("JAXBException while trying to generate build file", e);
             throw e;
         }
         catch (ClassCastException classCastException)
         {
             // ClassCastException is unchecked, so without this clause the generic Exception
             // clause would catch it. The separate clause only gives it its own log message.
             logger.error(
                 "ClassCastException while trying to generate build file", classCastException);
             throw classCastException;
         }
         catch (Exception ex)
         {
             logger.error(
                 "Exception while trying to generate build file", ex);
             // Rethrows the same exception object, so callers see the original type and stack
             // trace.
             throw ex;
         }
   }

   /**
    * Create ant properties list.
    */
   private List<Property> createAntProperties() {

      List<Property> antProperties = new ArrayList<Property>();

      Property sourceProperty = new Property();
      sourceProperty.setName("src.dir");
      sourceProperty.setValue("src");

      Property buildProperty = new Property();
      buildProperty.setName("build.dir");
      buildProperty.setValue("build");

      Property classesProperty = new Property();
      classesProperty.setName("classes.dir");
      classesProperty.setValue("${build.dir}/classes");

      antProperties.add(sourceProperty);
      antProperties.add(buildProperty);
      antProperties.add(classesProperty);

      return antProperties;
   }

   /**
    * Create ant target.
    */
   private Target createAntTarget(String targetName, List<String> dependsOn) {

      // Only the name is set on the target.
      Target target = new Target();
      target.setName(targetName);

      return target;
   }
}
