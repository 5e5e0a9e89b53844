/*
 * Builds a Maven POM model for one sample and writes it as pom.xml inside the destination
 * directory. The POM has fixed coordinates except the artifactId, which is the sample name, and
 * the version, which is the sample version with "-SNAPSHOT". Dependencies come from every library
 * whose dependency-set id appears in the sample's project dependency list. JaxbUtils marshals the
 * model, and failures are logged and rethrown.
 */
package com.vmware.vide.project.wbis.generator;

import com.vmware.vide.project.wbis.model.input.DependencySet;
import com.vmware.vide.project.wbis.model.input.MavenDependency;
import com.vmware.vide.project.wbis.model.input.SdkLibraries;
import com.vmware.vide.project.wbis.model.input.SdkSample;
import com.vmware.vide.project.wbis.model.output.maven.Project;
import com.vmware.vide.utils.xml.JaxbUtils;

import java.io.File;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates maven pom.xml from sdkSample object
 * 
 * 
 */

public class MavenProject implements IProjectGenerator {
    private static final Logger logger = LoggerFactory.getLogger(MavenProject.class);
    /**
     * File name resolved against the destination directory in generate().
     */
    private static final String FILE_NAME = "pom.xml"; //$NON-NLS-1$

    @Override
    public void generate(File destination, SdkSample sample,
            List<SdkLibraries> librariesList, IProgressMonitor monitor) throws Exception {

        // A null sample throws here, before any model or file is built.
        logger.info("Generating " + FILE_NAME + " for "
                + sample.getName() + " sample ");

        Project project = new Project();

        // general pom.xml structure
        project.setModelVersion("4.0.0");
        project.setGroupId("com.vmware.sdk");
        project.setArtifactId(sample.getName());
        // Example: sample version "2.1" gives "2.1-SNAPSHOT". A null version gives "null-SNAPSHOT"
        // through string concatenation.
        project.setVersion(sample.getVersion() + "-SNAPSHOT");
        project.setPackaging("jar");

        // retrieve sample dependencies
        List<String> dependencyTypes = getDependencyTypes(sample);

        // Collects dependencies from every matching set of every library, in input order.
        Project.Dependencies dependencies = new Project.Dependencies();

        // assembly into the project dependencies object
        for (SdkLibraries lib : librariesList) {
            List<DependencySet> dependencySets = getDependencySets(lib);
            for (DependencySet dependencySet : dependencySets) {
                // Only sets whose id is listed by the sample contribute. Duplicates are not
                // removed, so a dependency found in two matching sets appears twice. A null list
                // from getDependencyTypes() throws here once any library has a set.
                if (dependencyTypes.contains(dependencySet.getId())) {
                    List<MavenDependency> dependenciesList = getDependencies(dependencySet);
                    for (MavenDependency dependency : dependenciesList) {
                        // Copies only artifactId, groupId and version. Other fields of the input
                        // dependency are not carried into the POM.
                        dependencies.getDependency().add(
                                generateDependencyElement(
                                        dependency.getArtifactId(),
                                        dependency.getGroupId(),
                                        dependency.getVersion()));

                    }
                }
            }
        }

        project.setDependencies(dependencies);

        // final xml generation
        try {
            // A null destination throws here, inside the try, so it is logged and rethrown like a
            // marshalling failure.
            File fXmlFile = new File(destination.toString(), FILE_NAME);
            JaxbUtils.toJaxbFormattedXml(Project.class, fXmlFile,
                    project, false, false);

            logger.info("Successfully generated " + FILE_NAME + " for "
                    + sample.getName() + " sample ");
        } catch (JAXBException e) {
            logger.error("JAXBException while trying to generate pom file", e);
            // Rethrows the original exception so the caller sees its real type. Success is logged
            // only when no exception occurs.
            throw e;
        } catch (ClassCastException classCastException) {
            logger.error(
                    "ClassCastException while trying to generate pom file", classCastException);
            throw classCastException;
        } catch (Exception ex) {
            logger.error("Exception while trying to generate pom file", ex);
            throw ex;
        }
    }

    /**
     * Builds one POM dependency entry from plain coordinates.
     */
    private Project.Dependencies.Dependency generateDependencyElement(String artifactId,
            String groupId, String version) {

        Project.Dependencies.Dependency dependency = new Project.Dependencies.Dependency();
        dependency.setArtifactId(artifactId);
        dependency.setGroupId(groupId);
        dependency.setVersion(version);
        return dependency;

    }

    private List<String> getDependencyTypes(SdkSample sample) {
        // Returns the sample's list itself, not a copy.
        return sample.getProjectDependency();
    }

    private List<DependencySet> getDependencySets(SdkLibraries library) {
        return library.getDependencySet();
    }

    private List<MavenDependency> getDependencies(DependencySet dependencySet) {
        return dependencySet.getMavenDependency();
    }

}
