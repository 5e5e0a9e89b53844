/*
 * Builds the objects JAXB needs to read and write the config XML. There is one plain create method
 * for each bound class in this package. There is also one method for each global simple-content
 * element, which wraps a Boolean or String in a JAXBElement under a fixed no-namespace QName. The
 * QName constants are shared static state, and each is used by exactly one wrapper method. Wrapper
 * methods that carry CollapsedStringAdapter have their element text whitespace-collapsed when
 * read, while the others keep the text as written. No method depends on another, so calls may come
 * in any order.
 */
package com.vmware.vide.project.wbis.model.output.config;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * The XmlRegistry annotation makes JAXB scan this class's create and XmlElementDecl methods when
 * the package's context is built. Changing an element name here therefore changes the XML element
 * name JAXB maps to that value.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each QName has an empty namespace URI, so the matching elements are written and read without
     * a namespace. The local part must equal the name in the XmlElementDecl of the method that
     * uses it.
     */
    private final static QName _Enabled_QNAME = new QName("", "enabled");
    private final static QName _Projectidentity_QNAME = new QName("", "projectidentity");
    private final static QName _Binary_QNAME = new QName("", "binary");
    private final static QName _Destpath_QNAME = new QName("", "destpath");
    private final static QName _ProjectNature_QNAME = new QName("", "project_nature");
    private final static QName _Remote_QNAME = new QName("", "remote");
    private final static QName _Version_QNAME = new QName("", "version");
    private final static QName _Id_QNAME = new QName("", "id");
    private final static QName _Title_QNAME = new QName("", "title");
    private final static QName _Recursive_QNAME = new QName("", "recursive");
    private final static QName _Description_QNAME = new QName("", "description");
    private final static QName _File_QNAME = new QName("", "file");
    private final static QName _Name_QNAME = new QName("", "name");
    private final static QName _Initpath_QNAME = new QName("", "initpath");
    private final static QName _Sourcepath_QNAME = new QName("", "sourcepath");
    private final static QName _Value_QNAME = new QName("", "value");
    private final static QName _Installversion_QNAME = new QName("", "installversion");
    private final static QName _Rootinstallpath_QNAME = new QName("", "rootinstallpath");
    private final static QName _PropertyVariable_QNAME = new QName("", "property_variable");

    /**
     * Has no state to set up; the public no-argument constructor lets JAXB and callers create the
     * registry directly.
     */
    public ObjectFactory() {
    }

    /**
     * Returns this package's Project, not the Project type of the ant output package, because the
     * unqualified name resolves to the same package.
     */
    public Project createProject() {
        return new Project();
    }

    public Kit createKit() {
        return new Kit();
    }

    public CreateVibxml createCreateVibxml() {
        return new CreateVibxml();
    }

    public Common createCommon() {
        return new Common();
    }

    public Build createBuild() {
        return new Build();
    }

    public Wizard createWizard() {
        return new Wizard();
    }

    public Templatefile createTemplatefile() {
        return new Templatefile();
    }

    public Option createOption() {
        return new Option();
    }

    public Projectinfo createProjectinfo() {
        return new Projectinfo();
    }

    /**
     * Inside this package the simple name System refers to the package's own class, which shadows
     * java.lang.System. This method therefore returns a config element object, not anything from
     * the platform.
     */
    public System createSystem() {
        return new System();
    }

    public Type createType() {
        return new Type();
    }

    public Builders createBuilders() {
        return new Builders();
    }

    public Projectnature createProjectnature() {
        return new Projectnature();
    }

    public Category createCategory() {
        return new Category();
    }

    /**
     * The JAXBElement arguments are the element name, the declared value type, a null scope that
     * makes the element global, and the value, which is passed through unchanged. The other three
     * Boolean elements (binary, remote, recursive) follow the same shape.
     */
    @XmlElementDecl(namespace = "", name = "enabled")
    public JAXBElement<Boolean> createEnabled(Boolean value) {
        return new JAXBElement<Boolean>(_Enabled_QNAME, Boolean.class, null, value);
    }

    /**
     * With CollapsedStringAdapter, element text is trimmed and inner whitespace runs are collapsed
     * to one space when unmarshalled. For example, "  a   b " reads back as "a b".
     */
    @XmlElementDecl(namespace = "", name = "projectidentity")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createProjectidentity(String value) {
        return new JAXBElement<String>(_Projectidentity_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "binary")
    public JAXBElement<Boolean> createBinary(Boolean value) {
        return new JAXBElement<Boolean>(_Binary_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "destpath")
    public JAXBElement<String> createDestpath(String value) {
        return new JAXBElement<String>(_Destpath_QNAME, String.class, null, value);
    }

    /**
     * Uses the same element name and adapter as the projectNature field of Category, so both
     * routes treat project_nature text alike.
     */
    @XmlElementDecl(namespace = "", name = "project_nature")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createProjectNature(String value) {
        return new JAXBElement<String>(_ProjectNature_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "remote")
    public JAXBElement<Boolean> createRemote(Boolean value) {
        return new JAXBElement<Boolean>(_Remote_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "version")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createVersion(String value) {
        return new JAXBElement<String>(_Version_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createId(String value) {
        return new JAXBElement<String>(_Id_QNAME, String.class, null, value);
    }

    /**
     * No adapter is declared for title, description, file, name, destpath, initpath, sourcepath or
     * value, so their text keeps its original whitespace.
     */
    @XmlElementDecl(namespace = "", name = "title")
    public JAXBElement<String> createTitle(String value) {
        return new JAXBElement<String>(_Title_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "recursive")
    public JAXBElement<Boolean> createRecursive(Boolean value) {
        return new JAXBElement<Boolean>(_Recursive_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "description")
    public JAXBElement<String> createDescription(String value) {
        return new JAXBElement<String>(_Description_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "file")
    public JAXBElement<String> createFile(String value) {
        return new JAXBElement<String>(_File_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "name")
    public JAXBElement<String> createName(String value) {
        return new JAXBElement<String>(_Name_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "initpath")
    public JAXBElement<String> createInitpath(String value) {
        return new JAXBElement<String>(_Initpath_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "sourcepath")
    public JAXBElement<String> createSourcepath(String value) {
        return new JAXBElement<String>(_Sourcepath_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "value")
    public JAXBElement<String> createValue(String value) {
        return new JAXBElement<String>(_Value_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "installversion")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createInstallversion(String value) {
        return new JAXBElement<String>(_Installversion_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "rootinstallpath")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createRootinstallpath(String value) {
        return new JAXBElement<String>(_Rootinstallpath_QNAME, String.class, null, value);
    }

    /**
     * The last wrapper method. A new global element registered through this factory needs both a
     * QName constant above and a method here whose XmlElementDecl name matches it.
     */
    @XmlElementDecl(namespace = "", name = "property_variable")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createPropertyVariable(String value) {
        return new JAXBElement<String>(_PropertyVariable_QNAME, String.class, null, value);
    }

}
