/*
 * Describes each editable field of a VIB package descriptor and its bulletin: its widget kind,
 * dotted XML path, project-property key, title, help text, validation pattern and default.
 * createAllProperties builds the full set for one PropertyManager. setVIBInfo then binds each
 * property to a loaded VIBFileInfo: it pulls one node's text, or for list properties it loads
 * every sibling node's attributes and text into listObjects. Edits come in through valueChagned,
 * which calls setPropertyValue only when the value really changes; that setter notifies the
 * manager and writes into the bound XML node or attribute. List edits are written back as a whole
 * by updateXML, and getDefaultPropertyValue supplies initial values from project properties or the
 * built-in default.
 */
package com.vmware.vide.project.vib;

import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.vxmleditor.model.XMLAttribute;
import com.vmware.vide.vxmleditor.model.XMLNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;

/**
 * The vib package descriptions and values 
 *
 */
public class VIBProperty {
   /**
    * Separates nested element names in a node path, so "vib.relationships.depends" names depends
    * inside relationships inside vib.
    */
   public static final String TAG_SEPARATOR = ".";
   /**
    * Marks an attribute at the end of a path: in TAG_ESX_VERSION the text after ":" is the version
    * attribute of the softwarePlatform element.
    */
   public static final String ATTR_SEPARATOR = ":";
    
   /**
    * Widget kinds stored as propertywidgettype; the isXxxWidget and isXxxProperty checks compare
    * against these exact strings.
    */
   public static final String TYPE_TEXT        = "text";
   public static final String TYPE_CHECKBOX    = "checkbox";
   public static final String TYPE_RELATIONSHIPS = "relationships";
   public static final String TYPE_PLATFORMS   = "platforms";
   public static final String TYPE_SYSTEM      = "system";
   public static final String TYPE_HYPERLINK   = "hyperlink";
   public static final String TYPE_LIST        = "list";
   public static final String TYPE_MULTI_TEXT  = "multitext";
   
   /**
    * Node paths that say where each value lives in the XML; isVIB and isBulletin test the leading
    * "vib." or "bulletin." segment, and getRootNodeName returns that first segment.
    */
   public static final String TAG_NAME         = "vib.name";
   public static final String TAG_VERSION      = "vib.version";
   public static final String TAG_VIB_SUMMARY   = "vib.summary";
   public static final String TAG_VIB_DESC      = "vib.description";
   public static final String TAG_VIB_VENDOR    = "vib.vendor";
   public static final String TAG_MAINT        = "vib.system-requires.maintenance-mode";
   public static final String TAG_VIB_RELEASE_DATE="vib.release-date";
   public static final String TAG_BULLETIN_ID  = "bulletin.id";
   public static final String TAG_BULLETIN_VENDOR= "bulletin.vendor";
   public static final String TAG_BULLETIN_SUMMARY = "bulletin.summary";
   public static final String TAG_BULLETIN_DESC = "bulletin.description";
   public static final String TAG_VIB_URLS_URL  = "vib.urls.url";
   public static final String TAG_VENDOR_EMAIL = "bulletin.contact";
   public static final String TAG_BULLETIN_KBURL = "bulletin.kbUrl";
   public static final String TAG_ESX_VERSION = "bulletin.platforms.softwarePlatform:version";

   /** vib.relationships.* ***/
   public static final String TAG_RELATIONSHIPS= "vib.relationships";
   public static final String TAG_DEPENDS      = "vib.relationships.depends";
   public static final String TAG_CONFLICTS    = "vib.relationships.conflicts";
   public static final String TAG_REPLACES     = "vib.relationships.replaces";
   public static final String TAG_PROVIDES     = "vib.relationships.provides";
   public static final String TAG_COMPATIBLEWITH= "vib.relationships.compatibleWith";
   
   
   /** bulletin.platforms.* ***/
   public static final String TAG_PLATFORMS = "bulletin.platforms";
   /**
    * Built from TAG_PLATFORMS, so it equals "bulletin.platforms.softwarePlatform";
    * getPlatformFormText uses it as the link target.
    */
   public static final String TAG_SOFTWARE_PLATFORM = TAG_PLATFORMS + VIBProperty.TAG_SEPARATOR + "softwarePlatform";
   /** vib.system-requires.* **/
   public static final String TAG_SYSTEM_REQUIRES= "vib.system-requires";
   public static final String TAG_LIVE_INSTALL_ALLOWED	= "vib.live-install-allowed";
   public static final String TAG_LIVE_REMOVE_ALLOWED	= "vib.live-remove-allowed";
   private static final String TAG_STATELESS_READY      = "vib.stateless-ready";
   public static final String TAG_CIMOM_RESTART         = "vib.cimom-restart";
      
   public static final String TAG_CATEGORY 			    = "bulletin.category";
   public static final String TAG_URGENCY 				= "bulletin.urgency";

   
   /**
    * Keys that getDefaultPropertyValue looks up in the project's properties. Some keys are shared:
    * ARG_VENDOR serves both vendor fields and ARG_SUMMARY both summaries, so one project value
    * fills both.
    */
   private static final String ARG_NAME                  = "DESC_NAME";
   private static final String ARG_RELEASE_DATE          = "DESC_RELEASE_DATE";
   private static final String ARG_VERSION               = "DESC_VERSION";
   private static final String ARG_SUMMARY               = "DESC_SUMMARY";
   private static final String ARG_DESC                  = "DESC_DESCRIPTION";
   private static final String ARG_VENDOR                = "DESC_VENDOR";
   private static final String ARG_VENDOR_EMAIL          = "DESC_VENDOR_EMAIL";
   private static final String ARG_MAINT                 = "DESC_MAINT";
   private static final String ARG_BULLETIN_ID			 = "VIB_BULLETIN_ID";
   private static final String ARG_KB_URL				 = "BULL_KBURL";
   private static final String ARG_LIVE_INSTALL_ALLOWED	= "DESC_LIVE_INSTALL_ALLOWED";
   private static final String ARG_LIVE_REMOVE_ALLOWED	= "DESC_LIVE_REMOVE_ALLOWED";
   
   
   /**
    * Titles returned by getTitle; the relationships form also uses them as link text.
    */
   private static final String TITLE_NAME                  = "VIB Package Name";
   private static final String TITLE_VERSION               = "VIB Package Version";
   private static final String TITLE_SUMMARY               = "Summary";
   private static final String TITLE_DESC                  = "Description";
   private static final String TITLE_VENDOR                = "Vendor Name";
   private static final String TITLE_MAINT                 = "Enable Maintenance mode";
   private static final String TITLE_BULLETIN_ID		   = "Bulletin ID";
   private static final String TITLE_KB_URL				   = "Knowledge Base URL";
   private static final String TITLE_VENDOR_EMAIL          = "Vendor Contact";
   private static final String TITLE_RELEASE_DATE 		   = "Release Date";
   private static final String TITLE_DEPENDS   			   = "Depends";
   private static final String TITLE_CONFLICTS			   = "Conflicts";
   private static final String TITLE_REPLACES			   = "Replaces";
   private static final String TITLE_PROVIDES			   = "Provides";
   private static final String TITLE_COMPATIBLEWITH		   = "CompatibleWith";
   
   private static final String TITLE_SOFTWARE_PLATFORM     = "Software Platform";
   private static final String TITLE_SYSTEM_REQUIRES       = "System installation requirements";
   private static final String TITLE_LIVE_INSTALL_ALLOWED  = "Live install allowed";
   private static final String TITLE_LIVE_REMOVE_ALLOWED   = "Live remove allowed";
   private static final String TITLE_STATELESS_READY       = "Stateless Ready";
   private static final String TITLE_CIMOM_RESTART         = "Restart CIMOM";
   
   private static final String TITLE_CATEGORY              = "Category";
   private static final String TITLE_URGENCY               = "Urgency";
   
   /**
    * Help text returned by getDescription; the relationships form places it after each link.
    */
   private static final String DESC_NAME                   = "The VIB package name must be 35 or less characters and must only contain [0-9a-zA-Z], -, _, and . Also it is advised that vendor be left out as there is a separate vendor field.";
   private static final String DESC_VERSION                = "The VIB version should be of the form: ver-rel, where ver and rel are both strings, 17 characters or less, that must start with digits, and can end with a combination of digits, period, and letters.";
   private static final String DESC_SUMMARY                = "A one-line summary of the VIB package contents. 80 chars max.";
   private static final String DESC_VENDOR                 = "Vendor has the same formatting restrictions as the VIB package name field. Vendor name is used as a part of VIB ID.";
   private static final String DESC_VIB_KB_URL			   = "Used for specifying KB article URLs.  Key is a short friendly identifier, no more than 20 characters long, to display instead of or alongside the URL.";
   private static final String DESC_MAINTENACE_MODE   	   = "If true, the ESX host will have to be put in maintenance mode before installation.";
   private static final String DESC_RELEASE_DATE 		   = "The release date of this package. YYYY-MM-DDThh:mm:ss[+/-hh:mm].";
   private static final String DESC_LIVE_INSTALL_ALLOWED  = "Both live install and live removes must be true for a live upgrade.";
   private static final String DESC_BULLETIN_ID			   = "The bulletin ID must be globally unique. To facilitate this, the ID must begin with the designated vendor code. The vendor code will be assigned by VMware. The rest of the bulletin ID must be locally unique within that vendor code. The bulletin ID may incorporate information such as product/component and version information, if applicable. The bulletin ID must not contain spaces.";
   private static final String DESC_BULLETIN_VENDOR		   = "The name of your company.";
   private static final String DESC_BULLETIN_SUMMARY	   =  " A short (1 line) summary of this bulletin.";
   private static final String DESC_BULLETIN_DESCRIPTION   = "A much more detailed explanation of the bulletin contents.";
   private static final String DESC_BULLETIN_KB_URL		   = "A URL link to a KnowledgeBase article or similar online documentation about this issue. This field must contain text, but may indicate that no URL is available.";
   private static final String DESC_STATELESS_READY        = "Mark this VIB as stateless ready - meaning that this VIB can be booted from a stateless host and its configuration has a host profiles plugin.";
   private static final String DESC_BULLETIN_CONTACT	   = "An email address to which end users should submit queries if they have an issue with this software.";
   private static final String DESC_CIMOM_RESTART          = "Restart cimom after installation or removal of this VIB. Applies only to live installation.  Should be set to True for plugins that require cimom to be restarted for activation, such as CIM provider.";
   private static final String DESC_CATEGORY               = "A category of this distribution. The value is one of Security, BugFix, Enhancement, Recall, RecallFix, Info or Misc.";
   private static final String DESC_URGENCY                = "A level of urgency. The value is one of Critical, Important, Moderate or Low.";
   
   /**
    * Validation patterns stored as inputformat. Example: "my_vib-1.0" fits INPUT_NAMESTRING, with
    * 10 allowed characters against a maximum of 35, while a name containing a space does not.
    */
   private static final String INPUT_NAMESTRING            = "[0-9A-Za-z_\\-\\.]{1,35}";
   /**
    * Two parts joined by a hyphen, each a digit followed by up to 16 letters, digits or dots:
    * "1.0-2" fits, "1.0" fails for lack of the hyphen, and "v1-2" fails because it starts with a
    * letter.
    */
   private static final String INPUT_VERSION               = "[0-9][a-zA-Z0-9\\.]{0,16}\\-[0-9][a-zA-Z0-9\\.]{0,16}";
   /**
    * Because "." matches no line terminator by default, this allows one line of 1 to 80
    * characters.
    */
   private static final String INPUT_SUMMARY               = ".{1,80}";
   /**
    * Requires exactly one "@", at least one character before it, and a dot after it with text on
    * both sides of the dot.
    */
   private static final String INPUT_EMAIL                 =  "^[^@]+@[^@]+\\.[^@]+$";
   /**
    * At least one character, and no whitespace anywhere.
    */
   private static final String INPUT_BULLETIN_ID		   = "^[^\\s]+$";
   /**
    * Checks the digit layout: four-digit year, month starting with 0 or 1, day starting with 0 to
    * 3, hour starting with 0 to 2, and an optional signed hh:mm offset at the end.
    */
   private static final String INPUT_RELEASE_DATE          = "\\d{4}-[01]\\d-[0-3]\\dT[012]\\d:[0-5]\\d:[0-5]\\d([+\\-][012]\\d:[0-5]\\d)?";
   private static final String INPUT_KB_URL			 	  = ".+";
   /**
    * The whole value must be one word from this fixed set, the same set listed in DESC_CATEGORY.
    */
   private static final String INPUT_CATEGORY              = "(Security|BugFix|Enhancement|Recall|RecallFix|Info|Misc)";
   private static final String INPUT_URGENCY               = "(Critical|Important|Moderate|Low)";
   private static final String INPUT_NOEMPTY               = ".+";
   
   public static final String TITLE_RELATIONSHIPS          = "VIB's Relationships with Other VIBs";
   public static final String DESC_RELATIONSHIPS           = "This section defines a VIB's relationships with other VIBs or with external entities.";
   public static final String DESC_DEPENDS                 = "Depends defines other packages that this package requires.";
   public static final String DESC_CONFLICTS               = "Packages that this package should not be installed with.";
   public static final String DESC_REPLACES        	       = "Packages that this one replaces.";
   public static final String DESC_PROVIDES        	       = "Interfaces or virtual packages that this VIB package provides.";
   public static final String DESC_COMPATIBLEWITH  	   = "Indicates relationships with software entities.";
   
   public static final String TITLE_PLATFORMS              = "Software Platform";
   public static final String DESC_PLATFORMS                = "List the platforms to which this software will apply.";
   public static final String DESC_SOFTWARE_PLATFORM       = "A platform to which this software will apply.";
   
   /**
    * Key inside each listObjects map that holds the node's text content rather than an attribute;
    * loadNodeListObject writes it and updateXML checks for it.
    */
   public static final String XMLTAG_VALUE                 = "::XMLTAGVALUE::";
   
   private PropertyManager manager;
   /**
    * One of the TYPE_ constants; it decides which widget checks return true and whether setVIBInfo
    * treats the property as a list.
    */
   private String propertywidgettype;
   /**
    * Project-property key from the ARG_ constants, or null when the property has none.
    */
   private String propertykey;
   /**
    * Dotted path, optionally ending in ":attribute"; the path helpers below parse it.
    */
   private String nodenames;
   /**
    * Regular expression from the INPUT_ constants, or null when none is set.
    */
   private String inputformat;
   /**
    * Built-in fallback that getDefaultPropertyValue returns when the project gives no value.
    */
   private String defvalue;
   /**
    * Current value; setVIBInfo sets it from the XML and setPropertyValue sets it from edits.
    */
   private String propertyvalue;
   private String title;
   private String description;

   /**
    * File this property is bound to; it stays null until setVIBInfo receives a non-null info.
    */
   private VIBFileInfo vibinfo;
   //the xml object/objects(list object) 
   private Object tagxmlnode;

   /**
    * One map per sibling node for list properties, from attribute name to value plus the text
    * under XMLTAG_VALUE. It is null until a list property is bound to a file with matching nodes.
    */
   private List<Map<String, String>> listObjects;
   
   
   /**
    * Only stores the arguments; no XML is read until setVIBInfo runs. manager may be null, in
    * which case change events are skipped, but getRelationshipsFormText needs it.
    */
   public VIBProperty(PropertyManager manager, String propertywidgettype, String nodenames, String propertykey, String title, String desc,
         String inputformat, String defvalue) {
	   this.manager = manager;
	   this.propertywidgettype = propertywidgettype;
	   this.nodenames = nodenames;
	   this.propertykey = propertykey;
	   this.title = title;
	   this.description = desc;
	   this.inputformat = inputformat;
	   this.defvalue = defvalue;
   }
   
   public void setVIBInfo(VIBFileInfo info)
   {
	   // A null file is ignored, so the earlier binding and value stay in place.
	   if(info == null)
	   {
		   return ;
	   }
	 
	   this.vibinfo = info;

	   // A list property gathers every sibling at its path; any other property binds the one
	   // matching node.
	   if(isListbox())
	   {
		   List<XMLNode> nodes = info.findAllSiblingNodes(this);
		   tagxmlnode = nodes;
		   // When no nodes are found, listObjects keeps whatever it held before.
		   if(nodes != null)
		   {
		       loadNodeListObject(nodes);
		   }
	   }else
	   {
	       XMLNode node = info.findXMLNode(this);
	       tagxmlnode = node;
	       if(node != null)
	       {
	    	   // The value goes straight to the field rather than through setPropertyValue, so
	    	   // loading a file fires no change event and writes nothing back. A missing node or
	    	   // null text keeps the previous value.
	    	   String value  = node.getTextNodeValue();
		       if (value != null && !value.equals(this.propertyvalue)) {
		          this.propertyvalue = value;
		       }
		   
	       }
	   }
   }
   
   @SuppressWarnings("unchecked")
   private void loadNodeListObject(List<XMLNode> tagXMLObjects) {
         listObjects = new ArrayList<Map<String, String>>();
         for (XMLNode node : tagXMLObjects) {
             Map<String, XMLAttribute> nodeAttributes = node.getAttributes();
             Map<String, String> attributes = new TreeMap<String, String>();
             Iterator<String> iter = nodeAttributes.keySet().iterator();
             while(iter.hasNext())
             {
                String key = iter.next();
                String value = nodeAttributes.get(key).getValue();
                attributes.put(key, value);
             }
             
             attributes.put(XMLTAG_VALUE, node.getTextNodeValue());
             listObjects.add(attributes);
         }
   }
   
   public String getPropertyKey()
   {
	   return this.propertykey;
   }
   
   public String getNodeNames()
   {
	   return this.nodenames;
   }
   
   /**
    * Text before the first dot, or the whole path when it has no dot: "vib.name" gives "vib".
    */
   public String getRootNodeName() {
      return this.nodenames.contains(TAG_SEPARATOR)
            ? this.nodenames.substring(0, this.nodenames.indexOf(TAG_SEPARATOR))
            : this.nodenames;
   }
   
   /**
    * Takes the last segment after the last ':' for attribute paths and after the last '.'
    * otherwise: TAG_ESX_VERSION gives "version", and TAG_DEPENDS gives "depends".
    */
   public String getTailTag(){
      String separator = isAttribute() ? ATTR_SEPARATOR : TAG_SEPARATOR;
      return !this.nodenames.contains(separator) ? this.nodenames : this.nodenames
            .substring(this.nodenames.lastIndexOf(separator) + 1);
   }
   
   public String getTitle()
   {
	    return this.title;
   }
   
   public String getDescription()
   {
	   return this.description;
   }
   
   /**
    * Any ':' anywhere in the path makes it an attribute path.
    */
   public boolean isAttribute()
   {
	   return this.nodenames.contains(VIBProperty.ATTR_SEPARATOR);
   }   

   /**
    * True for the hyperlink, relationships, platforms and system kinds; getHyperlinkTitle and
    * getHyperlinkFormText return text only for the platforms and relationships container paths.
    */
   public boolean isHyperlinkWidget() {
      return isHyperlinkProperty() ||
            isRelationshipsProperty() ||
            isPlatformsProperty() ||
            isSystemProperty();
   }
   public boolean isHyperlinkProperty() {
      return propertywidgettype.equals(TYPE_HYPERLINK);
   }
   
   public boolean isRelationshipsProperty()
   {
	   return propertywidgettype.equals(TYPE_RELATIONSHIPS);
   }
   
   public boolean isSystemProperty()
   {
	   return propertywidgettype.equals(TYPE_SYSTEM);
   }
   
   public boolean isPlatformsProperty()
   {
	   return propertywidgettype.equals(TYPE_PLATFORMS);
   }
   
   public boolean isCheckBoxWidget()
   {
	      return propertywidgettype.equals(TYPE_CHECKBOX);
   }
   public boolean isListbox()
   {
      return propertywidgettype.equals(TYPE_LIST);	   
   }
   /**
    * False for any kind other than checkbox. For a checkbox it is true only when the value is
    * "true" in any case, so "TRUE" counts but "1" or null do not.
    */
   public boolean isCheckBoxSelected()
   {
        if(!isCheckBoxWidget())
        {
 	  	   return false;
 	    }
         String value = getPropertyValue();
         return value != null && value.equalsIgnoreCase("true");
   
   }
   
   public boolean isTextWidget()
   {
	   return propertywidgettype.equals(TYPE_TEXT);
   }
   
   public boolean isMultiTextWidget()
   {
	   return propertywidgettype.equals(TYPE_MULTI_TEXT);
   }

   /**
    * The prefix includes the dot, so a path whose first segment merely begins with "vib" does not
    * count.
    */
   public boolean isVIB()
   {
      return nodenames.startsWith("vib.");
   }
   
   public boolean isBulletin()
   {
      return nodenames.startsWith("bulletin.");
   }
      
   /**
    * Returns an empty string for element paths; otherwise returns the name after the last ':'.
    */
   public String getAttribute()
   {
	   if(!this.isAttribute())
	   {
		   return "";
	   }
	   
	   return this.nodenames.substring(this.nodenames.lastIndexOf(VIBProperty.ATTR_SEPARATOR) + 1);
   }
   
   /**
    * Drops any ":attribute" tail, then splits on dots. The backslash is needed because split takes
    * a regex and a bare "." matches any character. TAG_ESX_VERSION gives [bulletin, platforms,
    * softwarePlatform].
    */
   public String[] getSeparateNodeNames()
   {
	    String tagNames = !isAttribute() ? nodenames : nodenames.substring(0, nodenames.lastIndexOf(ATTR_SEPARATOR));
	    return tagNames.split("\\" + TAG_SEPARATOR);
   }

   public String getWidgetType()
   {
	   return this.propertywidgettype;
   }
   
   public VIBFileInfo getVIBFile() {
     return this.vibinfo;   
   }

   public String getPropertyValue()
   {
	   return this.propertyvalue;
   }
   
   /**
    * Compares by identity, so an equal but distinct VIBFileInfo object gives false; null always
    * gives false.
    */
   public boolean isValidVibFileInfo(VIBFileInfo vibFileInfo)
   {
	   if(vibFileInfo == null)
	   {
		   return false;
	   }
	   
	   if(this.vibinfo == vibFileInfo)
	   {
		   return true;
	   }
	   
	   return false;
   }
   
   public List<Map<String,String>> getListElements()
   {
	   return this.listObjects;
   }
   
   /**
    * Replaces every node at this path with fresh nodes built from listObjects, one per map in list
    * order. It needs setVIBInfo to have run first, so that vibinfo and listObjects are set. Every
    * key other than XMLTAG_VALUE must already exist as an attribute on the node that createXMLNode
    * returns, because its value is set on the fetched attribute directly.
    */
   public void updateXML()
   {
	   vibinfo.removeChildren(this.nodenames);
	   for(Map<String, String> listMembers : listObjects){
	       XMLNode newTag = vibinfo.createXMLNode(this);
	       Iterator<String> iter = listMembers.keySet().iterator();
	       while(iter.hasNext())
	       {
	          String key = iter.next();
	          if(key.equals(XMLTAG_VALUE))
	          {
	           newTag.updated(newTag,listMembers.get(key));
	           continue;
	          }//name value pairs
	          newTag.getAttributes().get(key).setAttributeValue(listMembers.get(key));
	       }
	   }
       // Runs once, after all nodes are rebuilt, to push the changes into the base document.
       vibinfo.getDataModel().updateBaseDocuemnt();
   }
   
   /**
    * Sets the field and notifies the manager before touching the XML, so listeners see the new
    * value even when no file is bound.
    */
   private void setPropertyValue(String value)
   {
	   this.propertyvalue = value;
	   if(this.manager != null)
	   {
		   manager.fireVIBPropertyChanged(this);
           
	   }
	   //update the data model
	   if(this.vibinfo != null && this.vibinfo.isValid() && this.tagxmlnode != null)
	   {
	       // An attribute path updates only that attribute and skips it if it is missing; an
	       // element path replaces the node's text.
	       if(isAttribute())
	       {	
	    	   String attrName = getAttribute();
	           XMLAttribute attr = ((XMLNode)this.tagxmlnode).getAttributes().get(
	        	        attrName);
	           
        	   if (attr != null) {
        	      attr.setAttributeValue(value);
          	   }
	    		   
	       }else
	       {
		       ((XMLNode)this.tagxmlnode).updated(this.tagxmlnode, value);
	       }
	       
	       return;
	   }//else: set it when info loaded and valid.
   }
   
   public void valueChagned(String value)
   {
	   // This compares text, so only a changed value triggers the setter and its change event.
	   if (value == null ? this.getPropertyValue() != null : !value.equals(this.getPropertyValue())) {
	       setPropertyValue(value);
	   }
	   return ;	   
   }
   
   /**
    * Looks in the project's properties first, then falls back to the built-in default. A null
    * project gives an empty map, so only defvalue applies.
    */
   public String getDefaultPropertyValue( IProject project)
   {
       Map<String, String> projectproperties;
       projectproperties = project!=null ?ProjectManager.getAllProjectProperties(project) : new LinkedHashMap<String, String>();
       String value = null;
       if(projectproperties != null && projectproperties.containsKey(this.propertykey))
       {
    	   value = projectproperties.get(this.propertykey);
       } 
       if(value == null)
       {
           value = this.defvalue;
       }
       
       // Checkbox values other than true or false, in any case, are read as integers: "0" becomes
       // "false", "5" becomes "true", and "yes" fails to parse and yields null.
       if(value != null && isCheckBoxWidget() && !value.equalsIgnoreCase("true") && 
               !value.equalsIgnoreCase("false"))
       {
            try {
            int intvalue = Integer.parseInt(value);
            value = intvalue == 0 ? "false" : "true";
        } catch (Exception e) {
            value = null;
        }
       }

       return value;
   }
   
   public String getInputFormat()
   {
      return this.inputformat;
   }
   
   /**
    * Only the platforms and relationships container paths have a title; every other path,
    * including the system requirements one, gets null.
    */
   public String getHyperlinkTitle()
   {
      if(nodenames.equals(TAG_PLATFORMS)){
    	  return "platforms";
      }
      if(nodenames.equals(TAG_RELATIONSHIPS)){
    	  return "relationships";
      }
       return null;      
   }
   
   public String getHyperlinkFormText()
   {
      if(nodenames.equals(TAG_PLATFORMS))
      {
    	  return getPlatformFormText();
      }
      
      if(nodenames.equals(TAG_RELATIONSHIPS))
      {
    	  return getRelationshipsFormText();
      }
      
      return null;
   }
   
   /**
    * Builds form markup: an intro paragraph, then one list item per relationships-kind property
    * from the manager. Each item links by node path and shows the title and description. Item
    * order follows manager.getAllProperties, and a non-null manager is required.
    */
   public String getRelationshipsFormText(){
	   StringBuilder buffer = new StringBuilder();
 
	   buffer.append("<form>");
	   buffer.append("<p>This section defines a VIB's relationships with other VIBs or with external entities.</p>");
	   
	   VIBProperty[] vibproperties = manager.getAllProperties();
	   for(VIBProperty property : vibproperties){
		   if(property.isRelationshipsProperty()){
			   buffer.append("<li value=\"page\" bindent=\"5\">");
			   buffer.append("<a href=\"" + property.getNodeNames() + "\">" + property.getTitle() + "</a>: " + property.getDescription());
			   buffer.append("</li>");
		   }
	   }
	   buffer.append("<p></p>");
	   buffer.append("</form>");
	   return buffer.toString();
   }
   
   /**
    * Uses the same markup shape with one fixed item for the software platform; it reads only
    * constants, so it needs no manager.
    */
   public String getPlatformFormText(){
      StringBuilder buffer = new StringBuilder();

      buffer.append("<form>");
      buffer.append("<p>List the platforms to which this software will apply.</p>");
      buffer.append("<li value=\"page\" bindent=\"5\">");
      buffer.append("<a href=\"" + TAG_SOFTWARE_PLATFORM + "\">"+ TITLE_SOFTWARE_PLATFORM + "</a>: " + DESC_SOFTWARE_PLATFORM);
      buffer.append("</li>");
      buffer.append("<p></p>");
      buffer.append("</form>");
      return buffer.toString();
   }

   /**
    * Maps each property's node path to its default for the project, in the iteration order of
    * infoproperties; values can be null. If two properties shared a node path, only the later
    * value would remain.
    */
   public static Map<String, String> getProperties(IProject project,Map<String, VIBProperty> infoproperties)
   {
       Map<String, String> properties = new LinkedHashMap<String, String>();
       for(VIBProperty property : infoproperties.values())
       {
    	   properties.put(property.getNodeNames(), property.getDefaultPropertyValue(project));
       }
       
       return properties;
   }
   
   /**
    * Builds a fresh set of properties that share one manager. Both vendor fields start from a
    * built-in vendor name, category starts from "Enhancement" and urgency from "Important"; the
    * other entries pass a null default and rely on project properties.
    */
   public static VIBProperty[] createAllProperties(PropertyManager manager)
   {
	   VIBProperty[] vibproperties = { 
               new VIBProperty(manager, TYPE_TEXT, TAG_NAME, ARG_NAME, TITLE_NAME, DESC_NAME, INPUT_NAMESTRING, null),
               new VIBProperty(manager, TYPE_TEXT, TAG_VERSION, ARG_VERSION, TITLE_VERSION, DESC_VERSION, INPUT_VERSION, null),
               new VIBProperty(manager, TYPE_TEXT, TAG_VIB_VENDOR, ARG_VENDOR, TITLE_VENDOR, DESC_VENDOR, INPUT_NAMESTRING, "VMware"),
               new VIBProperty(manager, TYPE_TEXT, TAG_VIB_SUMMARY, ARG_SUMMARY, TITLE_SUMMARY, DESC_SUMMARY, INPUT_SUMMARY, null),
               new VIBProperty(manager, TYPE_TEXT, TAG_VIB_DESC, ARG_DESC, TITLE_DESC, null, null ,null),
    
               new VIBProperty(manager, TYPE_TEXT, TAG_BULLETIN_ID, ARG_BULLETIN_ID, TITLE_BULLETIN_ID, DESC_BULLETIN_ID, INPUT_BULLETIN_ID, null),
               new VIBProperty(manager, TYPE_TEXT, TAG_BULLETIN_VENDOR, ARG_VENDOR, TITLE_VENDOR, DESC_BULLETIN_VENDOR, INPUT_NOEMPTY, "VMware"),
               new VIBProperty(manager, TYPE_TEXT, TAG_BULLETIN_SUMMARY, ARG_SUMMARY, TITLE_SUMMARY, DESC_BULLETIN_SUMMARY, INPUT_SUMMARY,null),
               new VIBProperty(manager, TYPE_MULTI_TEXT, TAG_BULLETIN_DESC, ARG_DESC, TITLE_DESC, DESC_BULLETIN_DESCRIPTION, null,null),
               new VIBProperty(manager, TYPE_TEXT, TAG_VENDOR_EMAIL, ARG_VENDOR_EMAIL, TITLE_VENDOR_EMAIL, DESC_BULLETIN_CONTACT, INPUT_EMAIL,"support@vendor.example"),
               new VIBProperty(manager, TYPE_TEXT, TAG_BULLETIN_KBURL, null, TITLE_KB_URL, DESC_BULLETIN_KB_URL, INPUT_NOEMPTY,null),
               
               new VIBProperty(manager, TYPE_LIST, TAG_VIB_URLS_URL, ARG_KB_URL, TITLE_KB_URL, DESC_VIB_KB_URL, null,null),
               new VIBProperty(manager, TYPE_TEXT, TAG_VIB_RELEASE_DATE, ARG_RELEASE_DATE, TITLE_RELEASE_DATE, DESC_RELEASE_DATE, INPUT_RELEASE_DATE,null),
               
               new VIBProperty(manager, TYPE_CHECKBOX, TAG_MAINT, ARG_MAINT, TITLE_MAINT, DESC_MAINTENACE_MODE, null,null), 		
               new VIBProperty(manager, TYPE_HYPERLINK, TAG_RELATIONSHIPS, null, TITLE_RELATIONSHIPS, DESC_RELATIONSHIPS, null,null),
               new VIBProperty(manager, TYPE_RELATIONSHIPS, TAG_DEPENDS, null, TITLE_DEPENDS, DESC_DEPENDS, null,null), 
               new VIBProperty(manager, TYPE_RELATIONSHIPS, TAG_CONFLICTS, null, TITLE_CONFLICTS, DESC_CONFLICTS, null,null), 
               new VIBProperty(manager, TYPE_RELATIONSHIPS, TAG_REPLACES, null, TITLE_REPLACES, DESC_REPLACES, null,null), 
               new VIBProperty(manager, TYPE_RELATIONSHIPS, TAG_PROVIDES, null, TITLE_PROVIDES, DESC_PROVIDES, null,null), 
               new VIBProperty(manager, TYPE_RELATIONSHIPS, TAG_COMPATIBLEWITH, null, TITLE_COMPATIBLEWITH, DESC_COMPATIBLEWITH, null,null), 
               
               new VIBProperty(manager, TYPE_HYPERLINK, TAG_PLATFORMS, null, TITLE_PLATFORMS, DESC_PLATFORMS, null,null),
               new VIBProperty(manager, TYPE_PLATFORMS, TAG_SOFTWARE_PLATFORM, null, TITLE_SOFTWARE_PLATFORM, null, null,null),
               //=== vib.system-requires.*
               new VIBProperty(manager, TYPE_SYSTEM, TAG_SYSTEM_REQUIRES, null, TITLE_SYSTEM_REQUIRES, null, null, null),
               new VIBProperty(manager, TYPE_CHECKBOX, TAG_LIVE_INSTALL_ALLOWED, ARG_LIVE_INSTALL_ALLOWED, TITLE_LIVE_INSTALL_ALLOWED, DESC_LIVE_INSTALL_ALLOWED, null,null), 		
               new VIBProperty(manager, TYPE_CHECKBOX, TAG_LIVE_REMOVE_ALLOWED, ARG_LIVE_REMOVE_ALLOWED, TITLE_LIVE_REMOVE_ALLOWED, DESC_LIVE_INSTALL_ALLOWED, null,null), 
               new VIBProperty(manager, TYPE_CHECKBOX, TAG_STATELESS_READY, null, TITLE_STATELESS_READY, DESC_STATELESS_READY, null,null),
               new VIBProperty(manager, TYPE_CHECKBOX, TAG_CIMOM_RESTART, null, TITLE_CIMOM_RESTART, DESC_CIMOM_RESTART, null,null),

               new VIBProperty(manager, TYPE_TEXT, VIBProperty.TAG_CATEGORY, null, VIBProperty.TITLE_CATEGORY, VIBProperty.DESC_CATEGORY, VIBProperty.INPUT_CATEGORY,"Enhancement"),
               new VIBProperty(manager, TYPE_TEXT, VIBProperty.TAG_URGENCY, null, VIBProperty.TITLE_URGENCY, VIBProperty.DESC_URGENCY, VIBProperty.INPUT_URGENCY,"Important")};

       return vibproperties;   
   }
   
}
