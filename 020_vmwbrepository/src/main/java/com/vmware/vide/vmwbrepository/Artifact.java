/*
 * Holds one repository artifact entry as bound by JAXB: the artifact root element, whose child
 * elements map onto the annotated accessors, including repeated platform and tag elements. Besides
 * plain properties it answers three derived questions: whether a platform code is supported, what
 * readable label a platform code has, and which public tag names belong to each category. The
 * platform and tag lists are stored as the setters receive them, and those helpers read them on
 * each call.
 */
package com.vmware.vide.vmwbrepository;

import com.vmware.vide.vmwbrepository.service.api.IArtifact;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "artifact")
public class Artifact implements IArtifact {

   /**
    * Artifact type codes compared against the type property; IsDevKit tests for the same text as
    * DEVKIT.
    */
   public static final String DEVKIT = "DEVKIT";
   public static final String CERT = "CERT";
   public static final String VMWBPKG = "VMWBPKG";
   public static final String VMKDEBUG = "VMKDEBUG";
   
   /**
    * Platform codes; supportsPlatform and getPlatformDescription match them without regard to
    * case, so win64 counts the same as WIN64.
    */
   public static final String PLATFORM_VMWB = "VMWB";
   public static final String PLATFORM_RCP_LIN32 = "RCP_LIN32";
   public static final String PLATFORM_RCP_LIN64 = "RCP_LIN64";
   public static final String PLATFORM_RCP_WIN32 = "RCP_WIN32";
   public static final String PLATFORM_RCP_WIN64 = "RCP_WIN64";
   public static final String PLATFORM_RCP_MAC32 = "RCP_MAC32";
   public static final String PLATFORM_RCP_MAC64 = "RCP_MAC64";
   public static final String PLATFORM_RCP_NOARCH = "RCP_NOARCH";
   public static final String PLATFORM_LIN32 = "LIN32";
   public static final String PLATFORM_LIN64 = "LIN64";
   public static final String PLATFORM_WIN32 = "WIN32";
   public static final String PLATFORM_WIN64 = "WIN64";
   public static final String PLATFORM_MAC32 = "MAC32";
   public static final String PLATFORM_MAC64 = "MAC64";
   public static final String PLATFORM_NOARCH = "NOARCH";
   public static final String PLATFORM_ESXI = "ESXI";
   
   String description;
   String id;
   String name;
   String type;
   String updateUrl;
   String packageUrl;
   /**
    * Size in bytes held as an int, so the largest representable package is 2,147,483,647 bytes.
    */
   int packageSize;
   String docUrl;
   String md5Checksum;
   String workbenchTag;
   String version;
   /**
    * Platform codes the artifact is offered for; null or empty means every platform, as
    * supportsPlatform treats it.
    */
   List<String> platforms;
   List<ArtifactTag> tags;
   boolean redirectDownload;
   boolean ignoreDependencies;
   
   @XmlElement
   public String getDescription() {
      return description;
   }
   
   public void setDescription(String description) {
      this.description = description;
   }
   
   @XmlElement
   public String getId() {
      return id;
   }
   
   public void setId(String id) {
      this.id = id;
   }
   
   @XmlElement
   public String getName() {
      return name;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   @XmlElement
   public String getType() {
      return type;
   }
   
   public void setType(String type) {
      this.type = type;
   }
   
   @XmlElement
   public String getVersion() {
      return version;
   }
   
   public void setVersion(String version) {
      this.version = version;
   }
   
   @XmlElement
   public String getUpdateUrl() {
      return updateUrl;
   }
   
   public void setUpdateUrl(String updateUrl) {
      this.updateUrl = updateUrl;
   }
   
   @XmlElement
   public String getPackageUrl() {
      return packageUrl;
   }
   
   public void setPackageUrl(String url) {
      this.packageUrl = url;
   }
   
   @XmlElement
   public int getPackageSizeInBytes() {
      return packageSize;
   }
   
   public void setPackageSizeInBytes(int size) {
      this.packageSize = size; 
   }
   
   @XmlElement
   public String getDocUrl() {
      return docUrl;
   }
   
   public void setDocUrl(String docUrl) {
      this.docUrl = docUrl;
   }
   
   @XmlElement
   public String getMd5Checksum() {
      return md5Checksum;
   }
   
   public void setMd5Checksum(String md5Checksum) {
      this.md5Checksum = md5Checksum;
   }
   
   @XmlElement
   public String getWorkbenchTag() {
      return workbenchTag;
   }
   
   public void setWorkbenchTag(String workbenchTag) {
      this.workbenchTag = workbenchTag;
   }
   
   /**
    * Each entry appears as its own platform element directly under artifact, with no wrapping
    * element.
    */
   @XmlElement(name = "platform")
   public List<String> getPlatforms() {
      return platforms;
   }
   
   public void setPlatforms(List<String> value) {
      this.platforms = value;
   }
   
   @XmlElement(name = "tag")
   public List<ArtifactTag> getTags() {
      return tags;
   }
   
   public void setTags(List<ArtifactTag> value) {
      this.tags = value;
   }
   
   /**
    * The element mapping sits on the setter here; JAXB accepts it on either half of a getter and
    * setter pair.
    */
   @XmlElement(name = "redirectDownload")
   public void setRedirectDownload(boolean value) {
      this.redirectDownload = value;
   }
   
   public boolean getRedirectDownload() {
      return redirectDownload;
   }
   
   /**
    * Compares case-sensitively, unlike the platform checks, so a type of devkit gives false; the
    * type must be set before calling, since the result of getType is dereferenced.
    */
   public boolean IsDevKit() {
      return getType().equals("DEVKIT");
   }

   public boolean getIgnoreDependencies() {
      return ignoreDependencies;
   }

   public void setIgnoreDependencies(boolean value) {
      ignoreDependencies = value;
   }
   
   /**
    * Walks the list until one code matches ignoring case; for platforms [LIN64, win64], asking for
    * WIN64 returns true and MAC64 returns false, and a null wantedPlatform matches nothing. With
    * no list, or an empty one, it returns true.
    */
   public boolean supportsPlatform(String wantedPlatform) {
      if (platforms != null && !platforms.isEmpty()) {
         for (String p : platforms) {
            if (p.equalsIgnoreCase(wantedPlatform)) {
               return true;
            }
         }
         return false;
      } else {
         // none specified means all
         return true;
      }
   }

   /**
    * Maps a platform code, in any case, to a display label by testing each constant in turn;
    * rcp_win64 gives 64-bit Windows Tools Suite, and null or any unlisted code falls through to
    * Unknown.
    */
   public static String getPlatformDescription(String platform) {
      if (PLATFORM_ESXI.equalsIgnoreCase(platform)) {
         return "VMware ESXi";
      } else if (PLATFORM_LIN32.equalsIgnoreCase(platform)) {
         return "32-bit Linux";
      } else if (PLATFORM_LIN64.equalsIgnoreCase(platform)) {
         return "64-bit Linux";
      } else if (PLATFORM_MAC32.equalsIgnoreCase(platform)) {
         return "32-bit Mac OS";
      } else if (PLATFORM_MAC64.equalsIgnoreCase(platform)) {
         return "64-bit Mac OS";
      } else if (PLATFORM_NOARCH.equalsIgnoreCase(platform)) {
         return "Any platform";
      } else if (PLATFORM_VMWB.equalsIgnoreCase(platform)) {
         return "VMware Workbench VA";
      } else if (PLATFORM_WIN32.equalsIgnoreCase(platform)) {
         return "32-bit Windows";
      } else if (PLATFORM_WIN64.equalsIgnoreCase(platform)) {
         return "64-bit Windows";
      } else if (PLATFORM_RCP_LIN32.equalsIgnoreCase(platform)) {
         return "32-bit Linux Tools Suite";
      } else if (PLATFORM_RCP_LIN64.equalsIgnoreCase(platform)) {
         return "64-bit Linux Tools Suite";
      } else if (PLATFORM_RCP_MAC32.equalsIgnoreCase(platform)) {
         return "32-bit Mac OS Tools Suite";
      } else if (PLATFORM_RCP_MAC64.equalsIgnoreCase(platform)) {
         return "64-bit Mac OS Tools Suite";
      } else if (PLATFORM_RCP_NOARCH.equalsIgnoreCase(platform)) {
         return "Any Tools Suite platform";
      } else if (PLATFORM_RCP_WIN32.equalsIgnoreCase(platform)) {
         return "32-bit Windows Tools Suite";
      } else if (PLATFORM_RCP_WIN64.equalsIgnoreCase(platform)) {
         return "64-bit Windows Tools Suite";
      }
      return "Unknown";
   }

   /**
    * Groups the names of public tags by category: only tags whose isInternal reads false in any
    * case are kept, and names within one category are joined with a comma and space in list order,
    * while the TreeMap keeps categories sorted. For tags (OS, Linux, false), (OS, Windows, FALSE)
    * and (Area, Net, true) the result is {OS=Linux, Windows}. A null tag list yields an empty map;
    * every tag needs a non-null isInternal, and kept tags a non-null category, since the TreeMap
    * rejects null keys.
    */
   public Map<String, String> getTagValues() {
      Map<String, String> values = new TreeMap<String, String>();
      if (tags != null) {
         for (ArtifactTag tag : tags) {
            if (tag.getIsInternal().equalsIgnoreCase("false")) {
               // Fetches the names already gathered for this category so the new name is appended
               // instead of replacing them.
               String value = values.get(tag.getCategory());
               if (value != null) {
                  value += ", " + tag.getName();
               } else {
                  value = tag.getName();
               }
               values.put(tag.getCategory(), value);
            }
         }
         return values;
      }
      return values;
   }

}
