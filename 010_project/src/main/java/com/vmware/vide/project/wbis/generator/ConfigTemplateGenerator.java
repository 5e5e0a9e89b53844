/*
 * Builds one config.xml kit model from every SDK library and sample and writes it to a given file.
 * write() adds fixed kit metadata, a system section with {{...}} placeholders, and a project
 * nature whose options refer to one another by placeholder. It then adds a wizard whose top
 * category carries the library path options and one child category per sample. Each sample
 * category gets template file entries: the sample's own sources, followed by one entry per library
 * jar. The library list is walked once for the path options and again for every sample.
 * Placeholders are written as literal text; this code does not expand them.
 */
package com.vmware.vide.project.wbis.generator;

import com.vmware.vide.project.wbis.model.input.DependencySet;
import com.vmware.vide.project.wbis.model.input.Include;
import com.vmware.vide.project.wbis.model.input.MavenDependency;
import com.vmware.vide.project.wbis.model.input.SdkLibraries;
import com.vmware.vide.project.wbis.model.input.SdkSample;
import com.vmware.vide.project.wbis.model.input.SdkSamples;
import com.vmware.vide.project.wbis.model.output.config.Build;
import com.vmware.vide.project.wbis.model.output.config.Builders;
import com.vmware.vide.project.wbis.model.output.config.Category;
import com.vmware.vide.project.wbis.model.output.config.Common;
import com.vmware.vide.project.wbis.model.output.config.CreateVibxml;
import com.vmware.vide.project.wbis.model.output.config.Kit;
import com.vmware.vide.project.wbis.model.output.config.Option;
import com.vmware.vide.project.wbis.model.output.config.Project;
import com.vmware.vide.project.wbis.model.output.config.Projectinfo;
import com.vmware.vide.project.wbis.model.output.config.Projectnature;
import com.vmware.vide.project.wbis.model.output.config.Templatefile;
import com.vmware.vide.project.wbis.model.output.config.Type;
import com.vmware.vide.project.wbis.model.output.config.Wizard;
import com.vmware.vide.utils.xml.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates config.xml from list of sdkSample objects
 */
public class ConfigTemplateGenerator {

    /**
     * Base of the remote jar paths built in generateTemplatefileList(). Group, artifact and
     * version segments are appended after it with '/' separators.
     */
    private static final String MAVEN_REPO_URL = "https://repo1.maven.org/maven2"; //$NON-NLS-1$
    private static final String JAVA_BUILDER = "org.eclipse.jdt.core.javabuilder"; //$NON-NLS-1$
    /**
     * Dependency-set id that selects coordinate-based jar names. write() compares with equals(),
     * while generateTemplatefileList() uses contains(). An id such as "public-libraries-x" is
     * therefore remote in the template files, but listed by getFile() in SDK_LIB_PATHS.
     */
    private static final String PUBLIC_LIBRARIES = "public-libraries"; //$NON-NLS-1$

    /**
     * Both lists are iterated in write() without null checks, so they must be non-null by the time
     * write() runs.
     */
    private final List<SdkLibraries> sdkLibrariesList;
    private final List<SdkSamples> sdkSamplesList;

    private static final Logger logger = LoggerFactory
            .getLogger(ConfigTemplateGenerator.class);

    /**
     * @param sdkLibrariesList
     *            Library information to be used by config.xml
     * @param sdkSamples
     *            list of wrapper object that holds individual sample
     *            information.
     * @param destinationDirectory
     *            not used.
     */
    public ConfigTemplateGenerator(List<SdkLibraries> sdkLibrariesList,
            List<SdkSamples> sdkSamples, File destinationDirectory) {
        // The destination directory argument is not kept.
        this.sdkLibrariesList = sdkLibrariesList;
        this.sdkSamplesList = sdkSamples;
    }


    public void write(File outputXmlFile) {

        Type type = new Type();
        type.setId("new_project");
        type.setEnabled(true);

        Category topCategory = new Category();
        topCategory.setTitle("Create Java project that uses");
        topCategory.setDescription(""); //$NON-NLS-1$
        topCategory.setInitpath("{{WORKSPACE_LOC}}");
        topCategory.setProjectNature("{{BUNDLE_ID}}");

        // Collects one entry per dependency, each followed by a comma, so a non-empty result ends
        // in ",". With no dependencies it stays empty. Example: artifactId "foo", version "1.2" in
        // a public-libraries set gives "foo-1.2.jar,".
        StringBuilder SDK_LIB_PATHS_VALUE = new StringBuilder();

        for (SdkLibraries s : sdkLibrariesList) {

            for (DependencySet dependencySet : s.getDependencySet()) {
                List<MavenDependency> dependencyList = dependencySet
                        .getMavenDependency();
                for (MavenDependency dependency : dependencyList) {
                    // Checked for every dependency even though it depends only on the set. A set
                    // with a null id throws here once it has at least one dependency.
                    if (dependencySet.getId().equals(PUBLIC_LIBRARIES)) {
                        SDK_LIB_PATHS_VALUE.append(
                                dependency.getArtifactId()).append("-")
                                .append(dependency.getVersion()).append(".jar")
                                .append(",");
                    } else {
                        SDK_LIB_PATHS_VALUE.append(dependency.getFile()).append(
                                ",");
                    }
                }
            }
        }

        // The same accumulated string feeds three options. COMMON_CLASS_LIBRARY_PATHS refers to it
        // through the {{SDK_LIB_PATHS}} placeholder instead of copying it.
        topCategory.getOption().add(generateOptionElements(
                "SDK_LIB_PATHS",
                SDK_LIB_PATHS_VALUE.toString()));
        topCategory.getOption().add(
                generateOptionElements("COMMON_CLASS_LIBRARY_PATHS",
                        "{{SDK_LIB_PATHS}}"));
        topCategory.getOption().add(
                generateOptionElements(
                        "PROJECT_CLASS_LIBRARY_PATHS_ATTRS",
                        SDK_LIB_PATHS_VALUE.toString()));
        topCategory.getOption().add(
                generateOptionElements(
                        "SHARED_CLASS_LIBRARY_PATHS_ATTRS",
                        SDK_LIB_PATHS_VALUE.toString()));

        Builders builders = new Builders();
        Build build = new Build();
        build.setName(JAVA_BUILDER);
        builders.getContent().add(build);

        for (SdkSamples sample : sdkSamplesList) {
            // Skips null wrapper entries. A non-null wrapper whose getSdkSample() is null still
            // throws on the next line.
            if(sample == null && sdkSamplesList.size() > 0) {
                continue;
            }
            // One child category per sample, titled with the sample name and placed under the top
            // category in list order.
            Category category = new Category();
            category.setTitle(sample.getSdkSample().getName());
            category.setDescription(sample.getSdkSample().getDescription());
            category.getOption().add(
                    generateOptionElements("SRC_PATHS", "src"));
            // Points at the top-level PROJECT_CLASS_LIBRARY_PATHS_ATTRS option by placeholder.
            category.getOption().add(
                    generateOptionElements("CLASS_LIBRARY_PATHS",
                            "{{PROJECT_CLASS_LIBRARY_PATHS_ATTRS}}"));
            category.getOption().add(
                    generateOptionElements(
                            "PROJECT_BASE_NAME",
                            sample.getSdkSample().getName()));
            // The project info lists this sample's sources plus every library jar, so the library
            // jars repeat in each sample's category.
            category.setProjectinfo(generateProjectInfoElement(sample
                    .getSdkSample()));
            topCategory.getCategory().add(category);

        }

        type.setCategory(topCategory);
        Wizard wizard = new Wizard();
        wizard.setEnabled(true);
        wizard.setType(type);

        // The kit starts with its common section. The system, project and wizard sections are then
        // attached to it.
        Kit kit = generateKitElements();

        kit.setSystem(generateSystemElements());
        kit.setProject(generateProjectElements());
        kit.setWizard(wizard);

        // Failures are logged at info level and not rethrown, so write() returns normally even
        // when the file was not written.
        try {
            if( kit != null ){
                JaxbUtils.toJaxbFormattedXml(Kit.class, outputXmlFile, kit, false, false);
            }
             
        } catch (JAXBException e){
            logger.info("JAXBException while trying to generate output XML" + e.getMessage(), e);
        }
        catch (Exception ex)
        {
            logger.info("Exception while trying to generate output XML" + ex.getMessage(), ex);
        }
    }

    /**
     * Creates one name/value option. Every option in this class is built through it.
     */
    private Option generateOptionElements(String name, String value) {

        Option option = new Option();
        option.setName(name);
        option.setValue(value);
        return option;
    }

    private Kit generateKitElements() {

        Kit kit = new Kit();
        Common common = generateCommonElements();
        kit.setCommon(common);

        return kit;
    }

    private Common generateCommonElements() {

        Common common = new Common();
        // Fixed kit identity and texts; none of them depend on the inputs.
        common.setId("vcd-sdk");
        common.setDescription("The VMware vCloud Director Plug-in Starter Kit enables software developers to develop applications that utilize vCloud Director APIs.");
        common.setName("vCloud Director Plug-in Development");
        common.setProjectidentity("org.eclipse.jdt.core.javanature");
        common.setTitle("vCloud Director Plug-in  Starter Kit");

        return common;
    }

    private com.vmware.vide.project.wbis.model.output.config.System generateSystemElements() {

        com.vmware.vide.project.wbis.model.output.config.System system = new com.vmware.vide.project.wbis.model.output.config.System();
        // All three values are placeholders left as literal text.
        system.setRootinstallpath("{{BUNDLE_PATH}}");
        system.setVersion("{{BUNDLE_VERSION_MMM}}");
        system.setInstallversion("{{BUNDLE_VERSION_QUALIFIER}}");
        return system;
    }

    private Project generateProjectElements() {

        Project project = new Project();
        Projectnature projectNature = new Projectnature();

        projectNature.setId("com.vmware.vide.core.vcdnature");

        projectNature.getOption().add(
                generateOptionElements("BUNDLE_ID",
                        "com.vmware.vide.sdk.vcdjava"));

        // SDK_DIR is derived from the BUNDLE_ID option, and SAMPLES_DIR and SDK_LIB_DIR are
        // derived from SDK_DIR. These options therefore refer to each other by name.
        projectNature.getOption().add(
                generateOptionElements("SDK_DIR",
                        "{{(toPluginDirectory)BUNDLE_ID}}"));

        projectNature.getOption().add(
                generateOptionElements("SRC_PATHS",
                        "src"));

        projectNature.getOption()
                .add(generateOptionElements("OUTPUT_PATH",
                        "bin"));

        projectNature.getOption().add(
                generateOptionElements("SAMPLES_DIR",
                        "{{SDK_DIR}}/samples"));

        projectNature.getOption().add(
                generateOptionElements("SDK_LIB_DIR",
                        "{{SDK_DIR}}/lib"));
        project.setProjectnature(projectNature);
        return project;
    }

    /**
     * Builds the sample-source entry, copied recursively from the fileset directory into the fixed
     * package path. Each include name is put in front of the current value with ';', so order is
     * reversed. Example: includes A then B give "A;", then "B;A;".
     */
    private Templatefile generateTemplatefileList(SdkSample sample) {

        Templatefile templateFile = new Templatefile();

        templateFile.setSourcepath(sample.getSource().getFileset().getDir());
        templateFile.setBinary(true);
        templateFile.setDestpath("src/com/vmware/sdk/samples");
        templateFile.setRecursive(true);

        templateFile.setFile(""); //$NON-NLS-1$
        for (Include include : sample.getSource().getFileset().getInclude()) {
            templateFile
                    .setFile(include.getName() + ";" + templateFile.getFile()); //$NON-NLS-1$
        }

        return templateFile;

    }

    /**
     * Creates one jar entry per dependency, each copied into "lib". For example, groupId
     * "org.example", artifact "lib" and version "1.0" in a public-libraries set give the remote
     * path base/org/example/lib/1.0 and file "lib-1.0.jar". Other sets use the local
     * "{{SDK_DIR}}/lib". The file name always comes from artifactId and version, never from
     * getFile().
     */
    private List<Templatefile> generateTemplatefileList() {
        List<Templatefile> templateFiles = new ArrayList<Templatefile>();
        for (SdkLibraries s : sdkLibrariesList) {
            for (DependencySet dependencySet : s.getDependencySet()) {
                List<MavenDependency> dependencyList = dependencySet
                        .getMavenDependency();
                for (MavenDependency dependency : dependencyList) {
                    Templatefile templateFile = new Templatefile();
                    if (dependencySet.getId().contains(PUBLIC_LIBRARIES)) {
                        templateFile.setRemote(true);
                        StringBuilder urlPath = new StringBuilder(MAVEN_REPO_URL);
                        urlPath.append("/")
                                .append(dependency.getGroupId().replace('.','/'))
                                .append("/")
                                .append(dependency.getArtifactId())
                                .append("/")
                                .append(dependency.getVersion());
                        templateFile.setSourcepath(urlPath.toString());
                    } else {
                        templateFile.setSourcepath("{{SDK_DIR}}/lib");
                    }
                    templateFile.setFile(dependency.getArtifactId() + "-"
                            + dependency.getVersion() + ".jar");
                    templateFile.setDestpath("lib");
                    templateFiles.add(templateFile);
                }
            }

        }

        return templateFiles;

    }

    private CreateVibxml generateCreateVibxmlElement() {

        CreateVibxml createVibxml = new CreateVibxml();
        // Fixed option list and value; the sample does not affect them.
        createVibxml.setOption("support-check:support-uncheck:notsupport");
        createVibxml.setValue("not support");

        return createVibxml;
    }

    private Builders generateBuildersElement() {

        Builders builders = new Builders();
        // Nests the text "Simple Builders" inside an inner Builders. That Builders is set on a
        // Build, and the Build is wrapped in the outer Builders that is returned.
        builders.getContent().add("Simple Builders");
        Build build = new Build();
        build.setBuilders(builders);

        Builders b = new Builders();
        b.getContent().add(build);
        return b;
    }

    private Projectinfo generateProjectInfoElement(SdkSample sample) {
        Projectinfo projectInfo = new Projectinfo();
        // The sample's own source entry comes first, then the library entries, which are rebuilt
        // on every call.
        projectInfo.getTemplatefile().add(generateTemplatefileList(sample));
        projectInfo.getTemplatefile().addAll(generateTemplatefileList());
        projectInfo.setCreateVibxml(generateCreateVibxmlElement());
        projectInfo.setBuilders(generateBuildersElement());
        return projectInfo;
    }

}
