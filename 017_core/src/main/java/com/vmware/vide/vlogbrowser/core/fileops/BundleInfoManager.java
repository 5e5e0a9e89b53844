/*
 * Loads the kinds of support bundle once from a classpath XML resource into a lazily created
 * singleton, then hands them out read-only. The constructor turns each Bundle element into a
 * BundleInfo, collecting HasFile and NotFile patterns through getPatterns and taking the first
 * HostFilePath element when there is one. getBundleInfoList exposes the kinds in document order,
 * and getAllBundleLocations merges every pattern of every kind into one set without duplicates.
 * Any failure while reading is logged, not thrown, so the list keeps whatever bundles were fully
 * read before the failure.
 */
package com.vmware.vide.vlogbrowser.core.fileops;

import com.vmware.vide.vlogbrowser.core.model.LocationAndFilePattern;
import com.vmware.vide.vlogbrowser.core.parser.XmlDocUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The kinds of support bundle the log browser knows, read from /resources/bundle-patterns.xml:
 * <pre>
 * &lt;BundlePatterns&gt;
 *   &lt;Bundle system="ESXi" version="" extensions="tgz"&gt;
 *     &lt;HasFile location="/var/log/" file="hostd"/&gt;      files the bundle must hold
 *     &lt;NotFile location="/var/log/" file="vpxd"/&gt;       files it must not hold
 *     &lt;HostFilePath location="/var/log/" file="hostd" valueRegex="..." group="1"/&gt;
 *   &lt;/Bundle&gt;
 * &lt;/BundlePatterns&gt;
 * </pre>
 * HostFilePath names a file whose path in the bundle holds the host name, cut out by valueRegex.
 */
public class BundleInfoManager {
   private static final Logger logger = LoggerFactory.getLogger(BundleInfoManager.class);
   public static final String BUNDLE_PATTERNS_RESOURCE = "/resources/bundle-patterns.xml";

   /**
    * Created on the first getInstance call; the synchronized getter keeps two threads from each
    * building their own instance.
    */
   private static BundleInfoManager instance;

   /**
    * Its fields are written only by the enclosing constructor, which fills one BundleInfo per
    * Bundle element.
    */
   public static class BundleInfo {
      private String systemType;
      private String version;
      private String[] fileExtensions;
      private final List<LocationAndFilePattern> hasFileList = new ArrayList<LocationAndFilePattern>();
      private final List<LocationAndFilePattern> notFileList = new ArrayList<LocationAndFilePattern>();
      private LocationAndFilePattern hostFilePathFile;
      private String hostFilePathValueRegex;
      /**
       * Stays 0, and the other host fields stay null, when the bundle has no HostFilePath element.
       */
      private int hostFilePathRegexGroup;

      public String getSystemType() {
         return systemType;
      }

      public String getVersion() {
         return version;
      }

      public String[] getFileExtensions() {
         return fileExtensions;
      }

      public List<LocationAndFilePattern> getHasFileList() {
         return hasFileList;
      }

      public List<LocationAndFilePattern> getNotFileList() {
         return notFileList;
      }

      /**
       * The file whose path holds the host name, or null.
       */
      public LocationAndFilePattern getHostFilePathFile() {
         return hostFilePathFile;
      }

      public String getHostFilePathValueRegex() {
         return hostFilePathValueRegex;
      }

      public int getHostFilePathRegexGroup() {
         return hostFilePathRegexGroup;
      }
   }

   private final List<BundleInfo> bundleInfoList = new ArrayList<BundleInfo>();

   public static synchronized BundleInfoManager getInstance() {
      if (instance == null) {
         instance = new BundleInfoManager();
      }
      return instance;
   }

   private BundleInfoManager() {
      // A missing resource gives a null stream, turned into an exception that the catch below
      // logs, leaving the list empty; try-with-resources closes the stream otherwise.
      try (InputStream in = BundleInfoManager.class.getResourceAsStream(BUNDLE_PATTERNS_RESOURCE)) {
         if (in == null) {
            throw new IllegalStateException(BUNDLE_PATTERNS_RESOURCE + " not found");
         }
         Document doc = XmlDocUtils.readXmlFromInputStream(in);
         NodeList bundles = doc.getElementsByTagName("Bundle");
         for (int i = 0; i < bundles.getLength(); i++) {
            Element b = (Element) bundles.item(i);
            BundleInfo bi = new BundleInfo();
            bi.systemType = b.getAttribute("system");
            bi.version = b.getAttribute("version");
            // "tgz,zip" gives {"tgz", "zip"}; parts are not trimmed, so "tgz, zip" keeps the space
            // in " zip".
            bi.fileExtensions = b.getAttribute("extensions").split(",");
            bi.hasFileList.addAll(getPatterns(b, "HasFile"));
            bi.notFileList.addAll(getPatterns(b, "NotFile"));
            // The search reaches descendants at any depth, and only the first HostFilePath found
            // is used.
            NodeList hosts = b.getElementsByTagName("HostFilePath");
            if (hosts.getLength() > 0) {
               Element h = (Element) hosts.item(0);
               bi.hostFilePathFile = new LocationAndFilePattern(h.getAttribute("location"),
                     h.getAttribute("file"));
               bi.hostFilePathValueRegex = h.getAttribute("valueRegex");
               // A missing or non-numeric group attribute throws NumberFormatException, which
               // stops the loop, so this bundle and every later one are left out.
               bi.hostFilePathRegexGroup = Integer.parseInt(h.getAttribute("group"));
            }
            // Added only after all its attributes are read, so a bundle that fails partway never
            // enters the list.
            bundleInfoList.add(bi);
         }
      } catch (Exception e) {
         logger.error("Cannot read the support bundle patterns of bundle-patterns.xml: "
               + e.getMessage(), e);
      }
   }

   private static List<LocationAndFilePattern> getPatterns(Element bundle, String tag) {
      List<LocationAndFilePattern> result = new ArrayList<LocationAndFilePattern>();
      // Matches descendants at any depth, in document order, so the pattern lists keep the order
      // of the XML.
      NodeList nodes = bundle.getElementsByTagName(tag);
      for (int i = 0; i < nodes.getLength(); i++) {
         Element e = (Element) nodes.item(i);
         result.add(new LocationAndFilePattern(e.getAttribute("location"), e.getAttribute("file")));
      }
      return result;
   }

   /**
    * The bundle kinds, in the order they are tried.
    */
   public List<BundleInfo> getBundleInfoList() {
      // A read-only view of the same list, not a copy.
      return Collections.unmodifiableList(bundleInfoList);
   }

   /**
    * Every location and pattern that some bundle kind looks for.
    */
   public Set<LocationAndFilePattern> getAllBundleLocations() {
      // LinkedHashSet keeps first-seen order and, through the equals and hashCode of
      // LocationAndFilePattern, keeps a pattern shared by several bundle kinds only once.
      Set<LocationAndFilePattern> result = new LinkedHashSet<LocationAndFilePattern>();
      for (BundleInfo bi : bundleInfoList) {
         result.addAll(bi.hasFileList);
         result.addAll(bi.notFileList);
         if (bi.hostFilePathFile != null) {
            result.add(bi.hostFilePathFile);
         }
      }
      return result;
   }
}
