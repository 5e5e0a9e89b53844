/*
 * JAXB binding for a builders element with mixed content: getContent returns one list in document
 * order holding String text runs and Build objects for build child elements.
 */
package com.vmware.vide.project.wbis.model.output.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Mixed content: build elements, or the text naming a group of builders.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "content" })
@XmlRootElement(name = "builders")
public class Builders {

    // @XmlMixed with @XmlElementRef is what lets text and build elements share this list, so
    // entries must be type-checked before casting.
    @XmlElementRef(name = "build", type = Build.class)
    @XmlMixed
    protected List<Object> content;

    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

}
