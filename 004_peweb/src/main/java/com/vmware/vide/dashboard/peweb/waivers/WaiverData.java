/*
 * Holds one waiver as bound by JAXB to a waiver element: the id, product type and cert type become
 * attributes, the two descriptions become child elements, and the tests and releases become
 * wrapped lists. The category set is not bound, so after the tests are loaded, setCategories must
 * be called to fill it from them. Waivers sort by numeric id through compareTo.
 */
package com.vmware.vide.dashboard.peweb.waivers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "waiver")
@XmlAccessorType(XmlAccessType.FIELD)
public class WaiverData implements Comparable<WaiverData> {

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String productType;

    @XmlAttribute
    private String certType;

    private String      shortDesc;
    private String      summary;

    @XmlElementWrapper(name = "tests")
    @XmlElement(name = "test")
    private List<TestData> waivedTests          = new ArrayList<TestData>();

    @XmlElementWrapper(name = "releases")
    @XmlElement(name = "release")
    private List<ReleaseData> waivedReleases    = new ArrayList<ReleaseData>();

    /**
     * Excluded from the XML and filled only by setCategories; it is final and never cleared, so it
     * only grows.
     */
    @XmlTransient
    private final Set<String>   testCategories  = new HashSet<String>();


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public Set<String> getCategories() {
        return testCategories;
    }

    /**
     * Adds the category of each waived test; the set drops duplicates, and the categories of tests
     * later removed or replaced stay in it.
     */
    public void setCategories() {
        for(TestData test : waivedTests) {
            testCategories.add(test.getCategory());
        }
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String desc) {
        shortDesc = desc;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public List<TestData> getWaivedTests() {
        return waivedTests;
    }

    /**
     * Replaces the list without touching the category set; call setCategories afterwards to pick
     * up the new tests' categories.
     */
    public void setWaivedTests(List<TestData> tests) {
        waivedTests = tests;
    }

    public boolean addTestData(TestData testData) {
        return waivedTests.add(testData);
    }

    public List<ReleaseData> getWaivedReleases() {
        return waivedReleases;
    }

    public void setWaivedReleases(List<ReleaseData> releases) {
        waivedReleases = releases;
    }

    public boolean addReleaseData(ReleaseData releaseData) {
        return waivedReleases.add(releaseData);
    }

    /**
     * Compares ids as integers, so "9" sorts before "10", unlike string order.
     */
    @Override
    public int compareTo(WaiverData data) {
        int dataId;
        int thisId;
        try {
            dataId = Integer.parseInt(data.getId());
            thisId = Integer.parseInt(this.id);
            if(dataId == thisId) {
                return 0;
            } else {
                return (thisId > dataId) ? 1 : -1;
            }
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
}
