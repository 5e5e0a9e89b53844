package com.vmware.vide.project.wbis.model.output.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Categories nest, since the category list holds children of this same type, so a tree of any
 * depth round-trips. Elements are written in propOrder order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "title",
    "description",
    "option",
    "builders",
    "initpath",
    "projectNature",
    "category",
    "projectinfo"
})
@XmlRootElement(name = "category")
public class Category {

    // title, description and initpath have no adapter, so their text is kept exactly as written.
    protected String title;
    protected String description;
    // Repeating, unlike the single fields. Stays null until getOption is called or parsing finds
    // an option element.
    protected List<Option> option;
    protected Builders builders;
    protected String initpath;
    // The XML name uses an underscore where the Java field does not. Whitespace is collapsed only
    // when reading.
    @XmlElement(name = "project_nature")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String projectNature;
    // Child categories, each of which may carry its own options, builders and further categories.
    protected List<Category> category;
    protected Projectinfo projectinfo;

    /**
     * Gets the value of the title property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the option property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the option property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Option }
     * 
     * 
     */
    public List<Option> getOption() {
        // Because of this lazy creation, an option-free category reads back with a null field, yet
        // the getter still returns an empty list.
        if (option == null) {
            option = new ArrayList<Option>();
        }
        return this.option;
    }

    /**
     * Gets the value of the builders property.
     * 
     * @return
     *     possible object is
     *     {@link Builders }
     *     
     */
    public Builders getBuilders() {
        return builders;
    }

    /**
     * Sets the value of the builders property.
     * 
     * @param value
     *     allowed object is
     *     {@link Builders }
     *     
     */
    public void setBuilders(Builders value) {
        this.builders = value;
    }

    /**
     * Gets the value of the initpath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitpath() {
        return initpath;
    }

    /**
     * Sets the value of the initpath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInitpath(String value) {
        this.initpath = value;
    }

    /**
     * Gets the value of the projectNature property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProjectNature() {
        return projectNature;
    }

    /**
     * Sets the value of the projectNature property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProjectNature(String value) {
        this.projectNature = value;
    }

    /**
     * Gets the value of the category property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the category property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCategory().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Category }
     * 
     * 
     */
    public List<Category> getCategory() {
        // A leaf category writes no category children, and reading one leaves the field null until
        // this runs.
        if (category == null) {
            category = new ArrayList<Category>();
        }
        return this.category;
    }

    /**
     * Gets the value of the projectinfo property.
     * 
     * @return
     *     possible object is
     *     {@link Projectinfo }
     *     
     */
    public Projectinfo getProjectinfo() {
        return projectinfo;
    }

    /**
     * Sets the value of the projectinfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link Projectinfo }
     *     
     */
    public void setProjectinfo(Projectinfo value) {
        this.projectinfo = value;
    }

}
