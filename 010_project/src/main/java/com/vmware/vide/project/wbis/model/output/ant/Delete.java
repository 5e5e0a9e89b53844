/*
 * JAXB binding for an Ant delete element with one optional dir attribute, bound by field; an
 * element without it leaves dir null.
 */
package com.vmware.vide.project.wbis.model.output.ant;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "delete")
public class Delete {

    @XmlAttribute
    protected String dir;

    public String getDir() {
        return dir;
    }

    public void setDir(String value) {
        this.dir = value;
    }

}
