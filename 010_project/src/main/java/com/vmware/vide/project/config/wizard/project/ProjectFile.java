/*
 * Turns "templatefile" configuration into files copied into an Eclipse project. getTemplates reads
 * the configuration into Template objects. getProjectFiles then expands each template into
 * ProjectFile instances, either by listing a local directory filtered by wildcard patterns or by
 * joining file names onto a base URL. Each instance holds filter conditions, which isFileNeeded
 * checks, and replace-text rules with optional boolean condition trees. copyFileToProjectDir
 * downloads a remote file to a temporary file, copies binary files as they are, rewrites text
 * files with placeholder and replace rules, sets permissions and creates linked resources. The
 * expected call order is getTemplates, getProjectFiles, isFileNeeded, then copyFileToProjectDir.
 */
package com.vmware.vide.project.config.wizard.project;

import com.vmware.vide.init.ConfigUtil;
import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.utils.VIDEProjectException;
import com.vmware.vide.utils.net.NetworkHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ProjectFile {
	/**
	 * Shared by all instances and static helpers; evaluated once when the class is initialized, so
	 * the plugin's default instance must already exist by then.
	 */
	private static ILog logger = ProjectPlugin.getDefault().getLog();
	
	/**
	 * Keys of the nested condition tree inside a replacetext entry: "conditions" groups children,
	 * "cond" is a leaf, "op" sets the operator of the enclosing group or leaf.
	 */
	private static final String TAG_OP = "op";
	private static final String OP_AND = "and";
	private static final String OP_OR = "or";
	private static final String OP_NOT = "not";
	
	private static final String TAG_CONDITIONS = "conditions";
	private static final String TAG_COND = "cond";
	private static final String TAG_VALUE_TEXT = "value_text";
	private static final String TAG_VALUE_PATTERN = "value_pattern";
	
	private final static String URL_SEPARATOR = "/"; 
	/**
	 * Permission letters, used as group prefixes in the file_permission text and stored in
	 * filepermissions for copyFileToProjectDir.
	 */
	public final static String FILE_WRITABLE = "w"; 
	public final static String FILE_READABLE = "r";
	public final static String FILE_EXECUTABLE = "x"; 
	
	private static final String FMT_TAG_ALREADY_SPECIFIED = "The tag [%s] is already specified.";
	private static final String FMT_UNEXPECTED_TAG = "Unexpected tag [%s] in conditions.";
	private static final String MSG_INTERNAL_ERR = "Internal error when processing the conditions tag.";
	
	private static final String TYPE_PROPERTY_EXISTS = "property_exists";
    private final static String TYPE_PROPERTY_VALUE = "property_value";
    /**
     * Shared by the Condition constructor, which ignores other types, and by getTemplates, which
     * only logs them.
     */
    private static final Set<String> CONDITION_TYPES = new HashSet<String>();
    
    static {
    	CONDITION_TYPES.add(TYPE_PROPERTY_EXISTS);
    	CONDITION_TYPES.add(TYPE_PROPERTY_VALUE);
    }
    
    /**
     * Searched with startsWith in getFilePermissionTable; every entry is one letter, so their
     * order cannot change which one matches.
     */
    private static final String[] file_permission_types = {FILE_WRITABLE, FILE_READABLE, FILE_EXECUTABLE};
    /**
     * A name ending in one of these suffixes is copied byte for byte, even when the binary flag is
     * false. The match is case-sensitive, so "A.ZIP" is not listed.
     */
    private static final String[] binfile_extensions = new String[] {
    	".zip", ".tar", ".gz", ".tgz", ".o", ".out", ".jar", ".png"
	};
    
    /**
     * A templatefile-level filter that decides whether the file is generated at all. With an
     * unknown type every field stays null, so isValid fails and the constructor of ProjectFile
     * drops it.
     */
    private class Condition {
		String condtype = null;
		String condproperty = null;
		String condvalue = null;
		boolean negate = false;
		
		public Condition(String type, String property, String value, String op) {
			if (CONDITION_TYPES.contains(type)) {
				condtype = type;
				// Empty strings are stored as null, so an empty property or value makes the
				// condition invalid.
				if (property != null && property.isEmpty() == false) {
					condproperty = property;
				}
				if (value != null && value.isEmpty() == false) {
					condvalue = value;
				}
				if (op != null) {
					// Only an op of exactly "not" negates; any other op, including "and", leaves
					// the test plain.
					negate = op.equals(OP_NOT) ? true : false;
				}
			}
		}
		
		/**
		 * property_exists needs only a property; property_value needs both a property and a value.
		 */
		public boolean isValid() {
			// Check if the condition is complete
			if (condtype != null) {
				if (condtype.equals(TYPE_PROPERTY_EXISTS)) {
					if (condproperty != null) {
						return true;
					}
				}
				else if (condtype.equals(TYPE_PROPERTY_VALUE)) {
					if (condproperty != null && condvalue != null) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		public boolean isSatisfied(ProjectData data) {
			// With null data the result is false, even for a negated condition.
			if (data != null) {
				if (condtype.equals(TYPE_PROPERTY_EXISTS)) {
					// The lookup passes a null project, so only project-independent values are
					// seen here.
					boolean exists = (data.getPropertyValue(condproperty, null) != null);
					return negate ? !exists : exists;
				}
				else if (condtype.equals(TYPE_PROPERTY_VALUE)) {
					String value = data.getPropertyValue(condproperty, null);
					// The stored value is expanded against the whole property map before the
					// comparison, while condvalue is compared exactly as configured.
					value = Utils.replaceContent(value, data.getPropertyValues(null));
					boolean match = (value != null && value.equals(condvalue));
					return negate ? !match : match;
				}
			}
			
			return false;
		}
	}

	/**
	 * One replacetext entry. It either inserts lines around every occurrence of text_pattern
	 * (append mode) or replaces every literal occurrence of it.
	 */
	private class ReplaceText {
		private static final String WARN_NO_PATTERN = "Warning: could not find the pattern[%s] in [%s].";
		
		public ReplaceText(String text, String replace, String property, 
				   String before, String after,
				   ConditionNode replaceConditions) {
			// Quotes are stripped so a configured value can keep leading or trailing spaces;
			// property_var is not dequoted.
			this.text_pattern = Dequotes(text);
			this.replace_pattern = Dequotes(replace);
			this.property_var = property;
			this.appendline_before = Dequotes(before);
			this.appendline_after = Dequotes(after);
			this.replaceConditions = replaceConditions;
		}
		
		private String Dequotes(String s) {
			if (s == null) {
				return s;
			}
			
			// Only one outer pair is removed: "'' a ''" becomes "' a '".
			if (isQuoted(s)) {
				return s.substring(1, s.length() - 1);
			}
			return s;
		}
		
		/**
		 * Needs at least two characters whose first and last are the same quote; "'a\"" is not
		 * quoted, while "''" is quoted and dequotes to an empty string.
		 */
		private boolean isQuoted(String s) {
			int len = s.length();
			if (len < 2) {
				return false;
			}
			char c = s.charAt(0);
			if (c != s.charAt(len - 1)) {
				return false;
			}
			if (c == '\'' || c == '"') {
				return true;
			}
			return false;
		}
		
 		public String replaceContent(IProject project, ProjectData pdata, String content) {	
 			// When a condition tree exists and evaluates to false, the content is returned
 			// unchanged and no other step of this rule runs.
 			if (replaceConditions != null) {
	 			if (!evalConditions(project, pdata)) {
					return content;
				}
 			}
 			
			String replace_text = "";
			String pvalue = null;
			
			// Append mode ignores replace_pattern and property_var entirely.
			if (isAppendContent()) {
				StringBuilder before = new StringBuilder();
				if (appendline_before != null) {
					// Each inserted block is wrapped in newlines, and placeholders in it are
					// expanded with the project properties.
					before.append("\n");
					before.append(Utils.replaceContent(appendline_before, pdata.getPropertyValues(project)));
					before.append("\n");
				}
				
				StringBuilder after = new StringBuilder();
				if (appendline_after != null) {
					after.append("\n");
					after.append(Utils.replaceContent(appendline_after, pdata.getPropertyValues(project)));
					after.append("\n");
				}
				
				// One-element array used as an out-parameter; Utils.appendString stores the number
				// of matches in it, and zero only triggers a warning on standard output.
				int[] occurred = new int[1];
				String translated = Utils.appendString(content, 
						text_pattern, before.toString(), after.toString(), occurred);
				
				if (occurred[0] == 0) {
					System.out.println(String.format(WARN_NO_PATTERN,
							text_pattern, thefile != null ? thefile.getAbsolutePath() : remoteFile));
				}
				
				return translated;
			}
			
			// An empty property_var means no property value, which forces the replacement text to
			// come from replace_pattern alone.
			if (property_var != null && property_var.isEmpty() == false) {
				pvalue = pdata.getPropertyValue(property_var, project);
			}
			
			if (replace_pattern != null) {
				String pattern = replace_pattern;
				// Placeholders in the pattern are expanded before {{VALUE}} is handled, and only
				// when the pattern contains "{{".
				if (pattern.contains("{{")) {
					pattern = Utils.replaceContent(pattern, pdata.getPropertyValues(project));
				}
				
				// For example, pattern "-D{{VALUE}}" with the property value "3" gives "-D3"; when
				// the value is missing or empty the pattern is used as it stands.
				if (pattern.contains("{{VALUE}}") && pvalue != null && pvalue.isEmpty() == false) {
					// Replace the "{{VALUE}}" with a property value.
					replace_text = pattern.replace("{{VALUE}}", pvalue);
				}
				else {
					replace_text = pattern;
				}
			}
			else {
				// Without replace_pattern the text is replaced by the property value, or by an
				// empty string when the property is missing, which deletes the text.
				if (pvalue != null) {
					replace_text = pvalue;
				}
			}
			
			if (text_pattern != null) {
				// String.replace works on literal text, not regular expressions, and substitutes
				// every occurrence.
				if (content.indexOf(text_pattern) != -1) {
					content = content.replace(text_pattern, replace_text);
				}
				else {
					System.out.println(String.format(WARN_NO_PATTERN,
							text_pattern, thefile != null ? thefile.getAbsolutePath() : remoteFile));
				}
			}
			
			return content;
		}
 		
 		private boolean evaluateNode(IProject project, ProjectData pdata, ConditionNode node) {
 			// Starting from isAndOp makes a childless "and" group true and a childless group with
 			// any other operator false.
 			boolean result = node.isAndOp();
 			for (ConditionNode cond : node.nodes) {
 				if (cond instanceof LeafConditionNode) {
 					LeafConditionNode leaf = (LeafConditionNode) cond;
 					// Both sides of a leaf are expanded first; String.matches needs the whole text
 					// to match, so "abc" against "b" is false.
 					String pattern = Utils.replaceContent(leaf.value_pattern, pdata.getPropertyValues(project));
 					String text = Utils.replaceContent(leaf.value_text, pdata.getPropertyValues(project));
 					result = leaf.isNotOp() ? !(text.matches(pattern)) : text.matches(pattern);
 				} else {
 					// Any operator other than "and", including "not", on a group is evaluated as
 					// OR over its children.
 					result = evaluateNode(project, pdata, cond);
 				}
 				
 				// Short-circuits: for example, an "or" group whose children give false, true
 				// returns at the second child.
 				if (node.isAndOp()) {
					if (!result) {
						return false;
					}
				}
				else /* OR */ {
					if (result) {
						return true;
					}
				}
 			}
 			// Reached only when no short-circuit fired, so this is true for an all-true AND and
 			// false for an all-false OR.
 			return result;
 		}
 		
 		/**
 		 * Called only when replaceConditions is non-null, which replaceContent checks.
 		 */
 		private boolean evalConditions(IProject project, ProjectData pdata) {
 			return evaluateNode(project, pdata, replaceConditions);
 		}
 		
		/**
		 * Returns true only for a nonempty text_pattern plus at least one nonempty appendline
		 * value.
		 */
		public boolean isAppendContent() {
			if ((appendline_before != null && appendline_before.isEmpty() == false) ||
				(appendline_after != null && appendline_after.isEmpty() == false)) {
				// The appendline_[before|after] tells us the template content is
				// only appended at the position we want to add.
				
				// Check if the text_pattern is also specified, if the pattern is
				// not specified, ignore this property
				if (text_pattern != null && text_pattern.isEmpty() == false) {
					return true;
				}
			}
			return false;
		}
		
		private final String text_pattern;
		private final String replace_pattern;
		private final String property_var;
		
		private final String appendline_before;
		private final String appendline_after;
		
		private final ConditionNode replaceConditions;
	}
	
	/**
	 * file is the local template or null, and remoteFile is a URL string or null. texts and conds
	 * are iterated directly, so they must not be null.
	 */
	public ProjectFile(File file, boolean isprojectfile, boolean binary,
			String destpath, String destfilename, String[] filepermissions,
			String linkedresource_destpath, String[] linkedresource_files, 
			List<Object> texts, List<Object> conds, String remoteFile) {
		this.thefile = file;
		this.isprojectfile = isprojectfile;
		this.binary = binary;
		this.destpath = destpath;
		this.destfilename = destfilename;
		this.filepermissions = filepermissions;
		this.linkedresource_destpath = linkedresource_destpath;
		this.linkedresource_files = linkedresource_files;
		
		this.remoteFile = remoteFile;
		
		replacetexts = new ArrayList<ReplaceText>();
		
		// Process the replace text patterns
		for (int i = 0; i < texts.size(); i++) {
			// Each entry is a configuration object read by key through ConfigUtil.
			String propertyVariable = ConfigUtil.lookupString(texts.get(i), "property_variable");
			String text = ConfigUtil.lookupString(texts.get(i), "text_pattern");
			String replace = ConfigUtil.lookupString(texts.get(i), "replace_pattern");
			String appendline_before = ConfigUtil.lookupString(texts.get(i), "appendline_before");
			String appendline_after = ConfigUtil.lookupString(texts.get(i), "appendline_after");
			
			// Check if the replacetext tag contains conditions
			List<Object> replaceConds = ConfigUtil.lookupList(texts.get(i), ProjectFile.TAG_CONDITIONS);
			ConditionNode replaceConditions = null;
			// An empty or missing conditions list leaves replaceConditions null, so the rule
			// applies unconditionally.
			if (replaceConds != null && replaceConds.isEmpty() == false) {
				// A malformed tree makes parseConditionsRoot return null, which also makes the
				// rule unconditional.
				replaceConditions = parseConditionsRoot(replaceConds);
			}
			
			// Entries without a text pattern are skipped.
			if (text != null && text.isEmpty() == false) {			      
				replacetexts.add(new ReplaceText(text, replace, propertyVariable, 
						appendline_before, appendline_after, replaceConditions));
			}
		}
		
		// Process conditions
		conditions = new ArrayList<Condition>();
		for (Object cond : conds) {
			String type = ConfigUtil.lookupString(cond, "type");
			String property = ConfigUtil.lookupString(cond, "property");
			String value = ConfigUtil.lookupString(cond, "property_value");
			String op = ConfigUtil.lookupString(cond, "op");
			
			// Create the condition object for later evaluation
			Condition condition = new Condition(type, property, value, op);
			// Invalid conditions are only logged, so the file is generated as if they were absent.
			if (condition.isValid()) {
				conditions.add(condition);
			} else {
				String src;
				if (remoteFile != null) {
					src = remoteFile;
				} else {
					// Falls back to the local file name, so a local template needs a non-null file
					// here.
					src = file.getName();
				}
				String msg = String.format("Invalid condition is found in the templatefile tag for [%s].", src);
				
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
			}
		}
		
		// When both sources are given the remote one wins; when neither is given isRemote stays
		// false.
		if (thefile != null) {
			isRemote = false;
		}
		if (remoteFile != null) {
			isRemote = true;
		}
	}
	
	/**
	 * Null for remote templates; the remote content is fetched at copy time instead.
	 */
	private final File thefile;
	private final ArrayList<ReplaceText> replacetexts;
	private final ArrayList<Condition> conditions;
	/**
	 * May contain {{...}} placeholders; an absolute value replaces the project location, a
	 * relative one is appended to it.
	 */
	private final String destpath;
	private final String destfilename;
	private final boolean isprojectfile;
	private final boolean binary;
	private final String[] linkedresource_files;
	private final String linkedresource_destpath;
	/**
	 * Permission letters computed from the file name; they only grant access.
	 */
	private final String[] filepermissions;
	/**
	 * Not final because the constructor assigns it after inspecting both sources.
	 */
	private boolean isRemote;
	private final String remoteFile;
	
	/**
	 * This should be a boolean expression tree node. It could be a leaf that 
	 * actually has a condition within it or it could be a "composite node"
	 * whose sub-nodes are either leaves or additional composite nodes.
	 */
	private class ConditionNode {
		/**
		 * Holds "and", "or" or "not" from an op tag. parseConditions defaults groups to "and", but
		 * a leaf without op stays null.
		 */
		String operator;
		/**
		 * Leaves keep this list empty.
		 */
		List<ConditionNode> nodes = new ArrayList<ConditionNode>();
		
		boolean isNotOp() {
			return OP_NOT.equals(operator);
		}
		
		boolean isAndOp() {
			return OP_AND.equals(operator);
		}
	}
	
	/**
	 * This is a specific condition node that contains an actual condition.
	 */
	private class LeafConditionNode extends ConditionNode {
		/**
		 * Expanded with the project properties, then matched in full against the expanded
		 * value_pattern.
		 */
		String value_text;
		String value_pattern;
	}
	
	/**
	 * Expects a list holding exactly one element that is itself a list. Anything else is logged
	 * and yields null, which leaves the replace rule unconditional.
	 */
	private ConditionNode parseConditionsRoot(Object o) {
		ConditionNode root = null;
		if (!(o instanceof List)) {
			return root;
		}
		
		List<Object> conditions = (List<Object>) o;
		if (conditions.size() == 1) {
			if (conditions.get(0) instanceof List) {
				root = parseConditions(conditions.get(0));
			} else {
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
						MSG_INTERNAL_ERR));
			}
		}
		else {
			// More than one item at the top level, this is currently not allowed.
			logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project",
					"Multiple conditions at the top level."));
		}
		
		return root;
	}
	
	/**
	 * Each element is a map keyed by "conditions" (a nested group, parsed recursively), "cond" (a
	 * leaf) or "op". Non-maps and unknown keys are logged and skipped.
	 */
	private ConditionNode parseConditions(Object o) {
		ConditionNode node = null;
		if (!(o instanceof List)) {
			return node;
		}
		
		node = new ConditionNode();
		List<Object> conditions = (List<Object>) o;
		for (Object c : conditions) {
			if (c instanceof Map) {
				Map<String, Object> m = (Map<String, Object>)c;
				if (m.containsKey(TAG_CONDITIONS)) {
					ConditionNode n = parseConditions(m.get(TAG_CONDITIONS));
					// Children that fail to parse are dropped silently, so a group can end up with
					// fewer children than configured.
					if (n != null) {
						node.nodes.add(n);
					}
				}
				else if (m.containsKey(TAG_COND)) {
					ConditionNode n = parseCond(m.get(TAG_COND));
					if (n != null) {
						node.nodes.add(n);
					}
				}
				else if (m.containsKey(TAG_OP)) {
					// A repeated op is logged and the first value is kept.
					if (node.operator == null) {
						node.operator = (String) m.get(TAG_OP);
					}
					else {
						String msg = String.format(FMT_TAG_ALREADY_SPECIFIED, TAG_OP);
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
					}
				} else {
					String msg = String.format(FMT_UNEXPECTED_TAG, 
							m.keySet().iterator().next());
					logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
				}		    				    					
			} else {
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", 
						MSG_INTERNAL_ERR));
			}
		}
		
		// If operator is not specified, the default operator is "and"
		if (node != null && node.operator == null) {
			node.operator = OP_AND;
		}
		return node;
	}
	
	/**
	 * Builds a leaf from maps keyed by value_text, value_pattern and op. Repeated keys are logged
	 * and the first value is kept.
	 */
	private ConditionNode parseCond(Object o) {
		LeafConditionNode node = null;
		if (!(o instanceof List)) {
			return node;
		}
		
		node = new LeafConditionNode();
		List<Object> conditions = (List<Object>) o;
		for (Object c : conditions) {
			if (c instanceof Map) {
				Map<String, Object> m = (Map<String, Object>)c;
				if (m.containsKey(TAG_VALUE_TEXT)) {
					if (node.value_text == null) {
						node.value_text = (String) m.get(TAG_VALUE_TEXT);
					}
					else {
						String msg = String.format(FMT_TAG_ALREADY_SPECIFIED, TAG_VALUE_TEXT);
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
					}
				}
				else if (m.containsKey(TAG_VALUE_PATTERN)) {
					if (node.value_pattern == null) {
						node.value_pattern = (String) m.get(TAG_VALUE_PATTERN);
					}
					else {
						String msg = String.format(FMT_TAG_ALREADY_SPECIFIED, TAG_VALUE_PATTERN);
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
					}
				}
				else if (m.containsKey(TAG_OP)) {
						if (node.operator == null) {
							node.operator = (String) m.get(TAG_OP);
						}
						else {
							String msg = String.format(FMT_TAG_ALREADY_SPECIFIED, TAG_OP);
							logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
						}
				} else {
					String msg = String.format(FMT_UNEXPECTED_TAG, 
							m.keySet().iterator().next());
					logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
				}		    				    					
			} else {
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", 
						MSG_INTERNAL_ERR));
			}
		}
			
		if (node != null) {
			// Without both value_text and value_pattern the leaf is discarded, and the parent
			// drops it.
			if (node.value_text == null || node.value_pattern == null) {
				String msg = String.format("Missing [%s] and/or [%s] in %s tag.", TAG_VALUE_TEXT, TAG_VALUE_PATTERN, TAG_COND);
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
				return null;
			}
		}
		
		return node;
	}
	
	/**
	 * For remote templates the whole URL string is tested, so a query string after the extension
	 * prevents a match.
	 */
	private boolean isBinaryInWhiteList() {
		String name;
		if (thefile != null) {
			name = thefile.getName();
		} else {
			name = remoteFile;
		}
		
		for (String ext : binfile_extensions) {
			if (name.endsWith(ext)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checked in order: explicit binary flag, extension list, then content inspection through
	 * Utils.isBinaryFile.
	 */
	private boolean isBinaryFile(File file) throws IOException {
		if (isBinary() || isBinaryInWhiteList()) {
			return true;
		}
		
		return Utils.isBinaryFile(file);
	}
	
	public boolean isProjectFile() {
		return isprojectfile;
	}
	
	private boolean isBinary() {
		return binary;
	}
	
	private boolean isRemoteTemplateFile() {
		return isRemote;
	}
	
    public boolean isFileNeeded( ProjectData pdata, IProject project) {
    	// All stored conditions must hold; with no conditions the file is always needed.
    	if (conditions != null && conditions.size() > 0) {
    		for (Condition condition : conditions) {
    			if (condition.isSatisfied(pdata) == false) {
    				return false;
    			}
    		}
    		
    		return true;
    	}
    	else {
    		return true;
    	}
    }
	
	public File copyFileToProjectDir(ProjectData pdata, IProject project, Map<String, String> properties) throws VIDEProjectException
    {
    	// Checked before any download, so a null project never leaves a temporary file behind.
    	if (project == null) {
			throw Utils.createFileAccessException("Insufficient project information ", null);
		}
    	    	
    	File file;
    	// A remote template is downloaded again on every call and deleted in the finally block.
    	if (isRemoteTemplateFile()) {
    		file = getRemoteTemplateFile();
    	} else {
    		file = thefile;
    	}
    	
    	String filename = null;
    	File destfile = null;
    	
		try {
			IPath projectpath = project.getLocation();
			String curdestpath = destpath;
			
			if (curdestpath != null) {
				// Example: destpath "src/{{PKG}}" in a project at /ws/p gives /ws/p/src/ followed
				// by the expanded PKG value.
				if (curdestpath.indexOf("{{") != -1) {
					curdestpath = Utils.replaceContent(curdestpath, properties);
				}
				
				if (new File(curdestpath).isAbsolute()) {
					projectpath = new org.eclipse.core.runtime.Path(curdestpath);
				}
				else {
					projectpath = projectpath.append(curdestpath);
				}		
			}
			
			// Missing destination directories are created, including intermediate ones.
			if (projectpath.toFile().exists() == false) {
				if (projectpath.toFile().mkdirs() == false) {
		    		throw Utils.createFileAccessException("Unable to create the file " + 
										projectpath.toString(), null);
				}
			}
			
			if (isRemoteTemplateFile()) {
				// Uses the last segment of the URL's path as the default name.
				filename = new File(new URL(remoteFile).getFile()).getName();
			} else {
				filename = thefile.getName();
			}
			// destfilename overrides the source name and is expanded only when it contains "{{".
			if (destfilename != null) {
				if (destfilename.indexOf("{{") != -1) {
					filename = Utils.replaceContent(destfilename, properties);
				} else {
					filename = destfilename;
				}
			}
			
			destfile = new File(projectpath.addTrailingSeparator().append(filename).toOSString());
			
			if (isBinaryFile(file)) {
				if (Utils.copyFile(file, destfile, true, true) == false) {
		    		throw Utils.createFileAccessException("Unable to create the file " + 
		    				destfile.getName(), null);
				}
			} else {
				// Copy the text file and update the contents
				if (copyTextFile(project, pdata, file, destfile, true) == false) {
		    		throw Utils.createFileAccessException("Unable to create the file " + 
		    				destfile.getName(), null);
				}
			}
			
			// Permissions are set for all users (ownerOnly false), unknown letters are ignored,
			// and the boolean results of the setters are not checked.
			if (this.filepermissions != null && this.filepermissions.length > 0) {
				for (int i = 0; i < filepermissions.length; i++) {
					if (filepermissions[i].equals(FILE_EXECUTABLE)) {
						destfile.setExecutable(true, false);
					}
					else if (filepermissions[i].equals(FILE_READABLE)) {
						destfile.setReadable(true, false);
					}
					else if (filepermissions[i].equals(FILE_WRITABLE)) {
						destfile.setWritable(true, false);
					}
				}
			}
			
			// A failure to create the linked resource is ignored.
			createLinkedResourceInProject(project, projectpath, destfile, properties);
		} catch (Exception e) {
			// Any exception in the try block, including a file-access exception already thrown
			// there, is wrapped again here.
			String msg = "Unable to access the file " + (file != null ? file.getName() : "");
			throw Utils.createFileAccessException(msg, e);
		}
		finally {
			// Delete the temporary downloaded file
			if (isRemoteTemplateFile() && file != null) {
				// Runs on success and on failure, so the temporary download never outlives this
				// call.
				file.delete();
			}
		}
		
    	return destfile;
    }
	
    /**
     * The caller always passes overwrite as true. Returns false when the content cannot be read;
     * write failures throw.
     */
    private boolean copyTextFile(IProject project, ProjectData pdata, File srcfile, File destfile, boolean overwrite) throws VIDEProjectException {
    	if (destfile == null || (overwrite == false && destfile.exists() == true)) {
    		return false;
    	}
    	      	
    	String filecontent = Utils.getFileContent(srcfile, true); 
		if (filecontent == null) {
			return false;
		}
		else {
			// Placeholders are expanded before the replace rules run, so the rules see
			// already-expanded text.
			if (filecontent.indexOf("{{") != -1) {
				filecontent = Utils.replaceContent(filecontent, pdata.getPropertyValues(project));
			}
			if (replacetexts != null && replacetexts.size() > 0) {
				// There are property values that need to be updated in the file
				filecontent = replacePropertyValues(project, pdata, filecontent);
			}
		}
    	
		Writer fwriter = null;
	    IOException err = null;
		try {
			// FileWriter uses the platform default charset.
			fwriter = new BufferedWriter(new FileWriter(destfile));
		    fwriter.write(filecontent);
		} catch (IOException e) {
    		err = e;
    		// err is recorded so that a later close failure can report the original write error as
    		// its cause.
    		throw Utils.createFileAccessException("Unable to access the file " + 
    				srcfile.getName(), e);
	    } finally {
	    	try {
	    		if (fwriter != null) {
    			    fwriter.close();
	    		}
	    	} catch (IOException e) {
	    		// Closing again after a failed close is best effort; its error is ignored.
	    		try {
	    			fwriter.close();
	    		} catch (IOException ex) {
	    			// ignore
	    		}
	    		if (err == null) {
	    			err = e;
	    		}
	    		// An exception thrown from finally supersedes one thrown in try, so the cause is
	    		// kept through err.
	    		throw Utils.createFileAccessException("Unable to access the file " + 
	    				srcfile.getName(), err);
	    	}
	    }
		
    	return true;
    }

    private String replacePropertyValues(IProject project, ProjectData pdata, String content) {
    	// Rules apply in configuration order and each sees the previous output; for example, A→B
    	// followed by B→C turns A into C.
    	for (int i = 0; i < replacetexts.size(); i++) {
    		content = replacetexts.get(i).replaceContent(project, pdata, content);	
    	}
    	
    	return content;
    }
    
	private File getRemoteTemplateFile() throws VIDEProjectException {
		URLConnection connection = null;
		try {
			// Only a connection failure throws here; download failures make downloadFile return
			// null.
			connection = NetworkHelper.getUrlConnection(remoteFile);
		} catch (IOException e) {
			throw Utils.createFileAccessException(String.format("Failed connecting [%s].", remoteFile), e);
		}
		return downloadFile(connection);
	}
	
	private File downloadFile(URLConnection connection) {
		String filename = new File(connection.getURL().getFile()).getName();
		File f = null;
		InputStream in = null;
		try {
			// File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
			// "ab___"; "a.c" is used unchanged.
			f = File.createTempFile(filename.length() < 3 ? filename + "___" : filename, ".tmp");
			// Backup cleanup in case the explicit delete in copyFileToProjectDir does not run.
			f.deleteOnExit();
			in = connection.getInputStream();

			int n;
			try (FileOutputStream out = new FileOutputStream(f)) {
				final byte[] b = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1.
				while ((n = in.read(b)) != -1) {
					out.write(b, 0, n);
				}
			}
		} catch (FileNotFoundException e) {
			f.delete();
			f = null;
			String msg = e.getMessage();
			logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg, e));
		} catch (IOException e) {
			String msg = String.format("Failed to copy the file [%s] -> [%s].", connection.getURL().toString(), f.getAbsolutePath());
			logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg, e));
			f.delete();
			f = null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				String msg = String.format("Failed to close the input stream for [%s].", connection.getURL().toString());
				logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg, e));
			}
		}
			
		return f;
	}
	
    /**
     * Returns an empty list when there is no "templatefile" entry. Entries lacking both sourcepath
     * and file are logged and skipped.
     */
    public static List<Template> getTemplates(Object config, String sourcePath) {
        List<Template> templates = new ArrayList<Template>();
        List<Object> list = ConfigUtil.lookupList(config, "templatefile");
        
        if (list != null && list.size() > 0) {
			for (Object l : list) {
				String file = ConfigUtil.lookupString(l, "file");
				String destpath = ConfigUtil.lookupString(l, "destpath");
				String destfilename = ConfigUtil.lookupString(l, "destfilename");
				String srcpath = ConfigUtil.lookupString(l, "sourcepath");
				String filepermissiontext = ConfigUtil.lookupString(l, "file_permission");
				boolean isprojectfile = ConfigUtil.lookupBoolean(l, "projectfile", "true", false);
				boolean isRemote = ConfigUtil.lookupBoolean(l, "remote", "true", false);
				boolean isrecursive = ConfigUtil.lookupBoolean(l, "recursive", "true", false);
				boolean binary = ConfigUtil.lookupBoolean(l, "binary", "true", false);
				boolean ignore_no_src = ConfigUtil.lookupBoolean(l, "ignore_no_src", "true", false);
				
				String linkedresource_destpath = ConfigUtil.lookupString(l, "linkedresource_destpath");
				String linkedresource_file = ConfigUtil.lookupString(l, "linkedresource_file");
				String[] linkedresource_files;
				// linkedresource_file is a semicolon-separated list of name patterns; a value
				// without ";" becomes a single-element array.
				if (linkedresource_file == null) {
					linkedresource_files = new String[0];  // Create the empty array
				}
				else if (linkedresource_file.contains(";")) {
					linkedresource_files = linkedresource_file.split(";");
				}
				else {
					linkedresource_files = new String[] {linkedresource_file};
				}
				
				List<Object> texts = ConfigUtil.lookupList(l, "replacetext");
				 
				if (srcpath == null && file == null) {
					String msg = String.format("%s and %s are not specified in the templatefile.", "sourcepath", "file");
					logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
					continue;
				}
				
				// Log a message if condition is specified but cannot be understood.
				List<Object> conditions = ConfigUtil.lookupList(l, "condition");
				// Unknown condition types are only reported here; the Condition constructor later
				// discards them.
				for (Object cond : conditions) {
					String type = ConfigUtil.lookupString(cond, "type");
					if (CONDITION_TYPES.contains(type) == false) {
						StringBuilder sb = new StringBuilder();
						
						if (srcpath != null) {
							sb.append("sourcepath").append('=').append(srcpath);
						}
						if (file != null) {
							if (sb.length() > 0) {
								sb.append(',');
							}
							sb.append("file").append('=').append(file);
						}
						
						String msg = String.format("The condition for the templatefile [%s] has invalid type [%s].", sb.toString(), type);
						logger.log(new Status(IStatus.ERROR, "com.vmware.vide.project", msg));
					}
				}
		        
				Template template = new Template(sourcePath, file, destpath, destfilename, srcpath, 
						filepermissiontext, isprojectfile, isRemote, isrecursive, binary, 
						linkedresource_destpath, linkedresource_files,
						texts, conditions, ignore_no_src);
				templates.add(template);
			}
			
			return templates;
		} else {
			return templates;
		}
    }
	
	/**
	 * Expands the path fields of each template with the project properties, then produces
	 * ProjectFile instances. A failure in one template is printed and only that template is
	 * skipped.
	 */
	public static List<ProjectFile> getProjectFiles(IProject project, List<Template> templates, ProjectData projectData) {    	        
        List<ProjectFile> projfiles = new ArrayList<ProjectFile>();
        Map<String, String> properties = projectData.getPropertyValues(project);
        
        if (templates == null || templates.isEmpty()) {
        	return projfiles;
        }
        
        // Kept across iterations, so a local template without sourcepath reuses the directory of
        // an earlier template in the list.
        File srcpathfile = null;
        for (Template t : templates) {
        	String srcpath = safeReplace(t.getSourcepath(), properties);
        	String file = safeReplace(t.getFile(), properties);
        	String permission = safeReplace(t.getFilePermission(), properties);
        	String destpath = safeReplace(t.getDestpath(), properties);
        	String destfile = safeReplace(t.getDestfilename(), properties);
        	boolean isprojectfile = t.isProjectfile();
        	boolean binary = t.isBinary();
        	List<Object> replacements = t.getReplacetexts();
        	List<Object> conditions = t.getConditions();
        	
        	List<ProjectFile> files = null;
			try {
				if (t.isRemote()) {
					// For remote templates the sourcepath is the base URL of the files
					if (srcpath == null) {
						System.out.println("Warning: sourcepath is not specified for the remote.");
						continue;
					}
					
					files = getFiles(srcpath, file, isprojectfile, binary, destpath, destfile, 
									 permission, replacements, conditions);
				} else {
					String rootsrcpath = safeReplace(t.getBaseSourcePath(), properties);
					
					if (srcpath != null) {
						// A new File is created only when the expanded path differs from the one
						// already held.
						if (srcpathfile == null || srcpathfile.toString().equals(srcpath) == false) {
							srcpathfile = new File(srcpath);
						}
					}
					else if (srcpathfile == null && rootsrcpath != null) {
						srcpathfile = new File(rootsrcpath);
					}
					
					if (srcpathfile.exists() == true && srcpathfile.isDirectory() == true) {
						files = getFiles(srcpathfile, file, false, t.isRecursive(), 
								isprojectfile, binary, t.ignoreNoSrc(),
								destpath, destfile, permission, 
								t.getLinkedresourceDestpath(), t.getLinkedresourceFiles(), 
								replacements, conditions);
					} else {
						throw Utils.createFileAccessException("Unable to access the file " + srcpathfile.toString(), null);
					}
				}
			} catch (VIDEProjectException e) {
				// The exception is printed to standard output and the remaining templates still
				// run.
				System.out.println(e.getMessage());
			}
        
			if (files != null) {
        		projfiles.addAll(files);
        	}
        }
        
        return projfiles;
    }
	
	/**
	 * Passes null through so that optional template fields stay null instead of reaching
	 * Utils.replaceContent.
	 */
	private static String safeReplace(String content, Map<String, String> properties) {
		if (content == null) {
			return null;
		}
		
		return Utils.replaceContent(content, properties);
	}
	
	/**
	 * Parallel arrays: matched[i] is set once patterns[i] accepts some file, so getFiles can
	 * report patterns that never matched.
	 */
	private static class FilePatterns {
		final Pattern[] patterns;
		final boolean[] matched;
		
		FilePatterns(int num) {
			patterns = new Pattern[num];
			matched = new boolean[num];
		}
	}
	
	/**
	 * Compiles the file patterns together with a matched flag for each pattern.
	 * 
	 * @param text Semi-colon separated file patterns
	 */
	private static FilePatterns getFilePatterns(String text) {
        // Returns null for null or blank text, which isFilePatternMatched treats as accepting
        // every file. Segments are not trimmed, so " a.c" keeps its space.
        FilePatterns filePatterns;
        String[] patternTexts = null;
        
        if (text == null || text.trim().isEmpty()) {
        	return null;
        }

        patternTexts = text.split(";");
        filePatterns = new FilePatterns(patternTexts.length);
        
        int index = 0;
        for (String s : patternTexts) {
        	String pattern = generateFilePattern(s);
        	
        	filePatterns.patterns[index] = Pattern.compile(pattern);
        	filePatterns.matched[index] = false;
        	
        	index++;
        }
        
        return filePatterns;
	}
	
	/**
	 * '*' for 0 or more from the set [\w-]
	 * '.' for literal '.'
	 * '**' for 0 or more from any characters
	 * all other characters are treated as is.
	 */
	private static String generateFilePattern(String s) {
		// Examples: "lib*.so" becomes "lib[\w-]*\.so", "**.txt" becomes ".*\.txt", and "***"
		// becomes ".*[\w-]*". Other regex metacharacters keep their regex meaning.
		StringBuilder sb = new StringBuilder();
		
		int index = 0;
		while (index < s.length()) {
			if (s.substring(index).startsWith("**")) {
				sb.append(".*");
				index += 2;
				continue;
			}
			else if (s.charAt(index) == '*') {
				sb.append("[\\w-]*");
				
			} else if (s.charAt(index) == '.') {
				sb.append("\\.");
			} else {
				sb.append(s.charAt(index));
			}
			
			index += 1;
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists a local directory. Files whose names match the pattern text become ProjectFile
	 * instances; subdirectories are walked when recursion is enabled.
	 */
	private static List<ProjectFile> getFiles(File templatepath, String text, boolean isdirectory, boolean isrecursive, 
				boolean isprojectfile, boolean binary, boolean ignore_no_src, String destpath, String destfilename, 
				String filepermissiontext, String linkedresource_destpath, String[] linkedresource_files,
				List<Object> texts, List<Object> conditions) throws VIDEProjectException {
		List<ProjectFile> projfiles = new ArrayList<ProjectFile>();
		
		if (templatepath == null) {
			throw Utils.createFileAccessException("Unable to access the file ", null);
		}
		
		// Each recursive call compiles its own FilePatterns, so the matched flags and the warnings
		// below cover one directory at a time.
		FilePatterns filePatterns = getFilePatterns(text);
    	Hashtable<String, ArrayList<String>> ptable = getFilePermissionTable(filepermissiontext);
    	
		// File.listFiles guarantees no order, so files are added in whatever order the platform
		// returns.
		File[] files = templatepath.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (isrecursive) {
					String subdestpath = destpath;
					// A null destpath becomes the directory name, a relative one gets the
					// directory name appended, and an absolute one stays unchanged, which puts
					// nested files into the same directory.
					if (subdestpath == null) {
						subdestpath = files[i].getName();
					}
					else if (new File(subdestpath).isAbsolute() == false) {
						subdestpath = subdestpath.concat(File.separator).concat(files[i].getName());
					}
					
					List<ProjectFile> subfiles = getFiles(files[i], text, isdirectory, isrecursive, isprojectfile, binary,
							ignore_no_src,
							subdestpath, destfilename, filepermissiontext, 
							linkedresource_destpath, linkedresource_files,
							texts, conditions);
					if (subfiles.size() > 0) {
						projfiles.addAll(subfiles);
					}
				}
			}
			else {
				if (isFilePatternMatched(files[i].getName(), filePatterns) == true) {
					// Permissions are matched against the bare file name, not the path.
					String[] permissions = getFilePermissionUpdates(files[i].getName(), ptable);
					projfiles.add(new ProjectFile(files[i], isprojectfile, binary, destpath, destfilename, 
							permissions, linkedresource_destpath, linkedresource_files, texts, conditions, null));
				}
			}
		}
		
		// If the file patterns are specified and the file patterns should be considered as the full path of the
		// file, therefore, check those files with match flag as false and log a warning message that each fail
		// to match.
		if (filePatterns != null && !isrecursive && !ignore_no_src) {
			for (int i = 0; i < filePatterns.matched.length; i++) {
				if (filePatterns.matched[i] == false) {
					ILog log = ProjectPlugin.getDefault().getLog();
					String msg = String.format("Could not find [%s] in [%s]", 
							filePatterns.patterns[i].toString(), templatepath.getAbsolutePath());
					IStatus status = new Status(IStatus.WARNING, "com.vmware.vide.project", msg);
					log.log(status);
				}
			}
		}
		
		return projfiles;
	}
	
	/**
	 * Builds ProjectFile instances for remote files: each ";"-separated name is joined to the base
	 * URL with exactly one "/", so "base" plus "a.c" gives "base/a.c".
	 */
	private static List<ProjectFile> getFiles(String url, String filenames, boolean isprojectfile, boolean binary,
			String destpath, String destfilename, String filepermissiontext, List<Object> texts, 
			List<Object> conditions) throws VIDEProjectException {
		List<ProjectFile> projfiles = new ArrayList<ProjectFile>();
		
		// An empty or missing file list throws, since remote files cannot be discovered by
		// listing.
		if (filenames == null || filenames.isEmpty()) {
			throw Utils.createFileAccessException("Unable to access the file ", null);
		}
				
    	Hashtable<String, ArrayList<String>> ptable = getFilePermissionTable(filepermissiontext);
    	
		String[] files = filenames.split(";");
		for (String f : files) {
			// Patterns are currently not supported for remote files.
			String file;
			if (url.endsWith(URL_SEPARATOR) == false) {
				file = url + URL_SEPARATOR + f;
			} else {
				file = url + f;
			}
			
			String[] permissions = getFilePermissionUpdates(f, ptable);
			// Remote files get no linked-resource folder and an empty link pattern list.
			projfiles.add(new ProjectFile(null, isprojectfile, binary, destpath, destfilename, 
					permissions, null, new String[0], texts, conditions, file));
		}
		
		return projfiles;
	}
    
    private static boolean isFilePatternMatched(String filename, FilePatterns filepatterns) {
    	// A null pattern set accepts every file.
    	if (filepatterns == null) {
    		return true;
    	}
    	
		for (int i = 0; i < filepatterns.patterns.length; i++) {
			// The full name must match, and only the first matching pattern is flagged: with
			// "*.c;main.c", "main.c" flags only "*.c".
			if (filepatterns.patterns[i].matcher(filename).matches()) {
				// Flip this pattern's matched flag to true.
				filepatterns.matched[i] = true;
				return true;
			}
		}
		return false;
	}

	private static boolean isFileMatched(String filename, String[] filepatterns) {
    	// An empty or null array accepts every name; the entries are raw regex strings from
    	// getFilePermissionTable.
    	if (filepatterns == null || filepatterns.length == 0) {
    		return true;
    	}
    	  	
		for (int i = 0; i < filepatterns.length; i++) {
			if (Pattern.matches(filepatterns[i], filename)) {
				return true;
			}
		}
		return false;
	}
    
    // Each group is <type>:<patternlist> where <patternlist> is a semicolon separated
	// list of wildcard patterns; | is used to separate groups of different types, e.g., 
	// w:*.sh|x:*.sh
	public static Hashtable<String, ArrayList<String>> getFilePermissionTable(String text) {
		// Example: "w:*.sh|x:*.sh;run" gives w → ["[\w-]+.sh"] and x → ["[\w-]+.sh", "run"]. "*"
		// needs at least one character here, and "." is left as a regex wildcard.
		Hashtable<String, ArrayList<String>> filepermissions = new Hashtable<String, ArrayList<String>>();
		
		if (text == null || text.isEmpty()) {
			return filepermissions;
		}
		
		String[] group = null;
		if (text.indexOf("|") != -1) {
			group = text.split("\\|");
		} else {
			group = new String[] { text };
		}
		
		for (int i = 0; i < group.length; i++) {
			String permissiontype = null;
			String grouptext = null;
			
			for (int j = 0; j < file_permission_types.length; j++) {
				// The type is found by prefix, and the character after it is skipped whatever it
				// is, so "x=*.sh" works the same as "x:*.sh".
				if (group[i].startsWith(file_permission_types[j])) {
					permissiontype = file_permission_types[j];
					
					// A group such as "x:" with nothing after the separator has no pattern text
					// and is skipped, as are unknown types.
					if (group[i].length() > permissiontype.length() + 1) {
						grouptext = group[i].substring(permissiontype.length() + 1);
					}
					break;
				}
			}
			
			if (permissiontype == null || grouptext == null || grouptext.isEmpty()) {
				continue;
			}
			
			String[] filetypes = null;
	        if (grouptext.indexOf(";") != -1) {
	        	filetypes = grouptext.split(";");
	        } else {
	        	filetypes = new String[] { grouptext };
	        }
	        
	        ArrayList<String> types = new ArrayList<String>();
	        for (int k = 0; k < filetypes.length; k++) {
				if (filetypes[k].isEmpty() == false) {
					// Spaces are trimmed after the substitution; empty items from ";;" are
					// dropped.
					types.add(filetypes[k].replace("*", "[\\w-]+").trim());
				}
			}
	        
	        // Repeated groups of the same type are merged into one list.
	        if (filepermissions.containsKey(permissiontype)) {
	        	filepermissions.get(permissiontype).addAll(types);
	        } else {
	        	filepermissions.put(permissiontype, types);
	        }
		}
		
		return filepermissions;
	}
	
    /**
     * Returns the letters whose patterns fully match the name. The order follows the Hashtable
     * enumeration, which is unspecified. An empty table gives an empty array.
     */
    public static String[] getFilePermissionUpdates(String filename, Hashtable<String, ArrayList<String>> filepermissiontable) {	
    	ArrayList<String> permissions = new ArrayList<String>();
    	if (filename == null || filepermissiontable == null || filepermissiontable.size() == 0) {
    		return permissions.toArray(new String[permissions.size()]);
    	}
    	
    	Enumeration<String> e = filepermissiontable.keys();
    	while (e.hasMoreElements()) {
    		String permission = e.nextElement();
    		ArrayList<String> files = filepermissiontable.get(permission);
    		if (files.size() > 0) {
    			if (isFileMatched(filename, files.toArray(new String[files.size()])) == true) {
        			permissions.add(permission);
        		}    	    			
    		}
    	}
    	
    	return permissions.toArray(new String[permissions.size()]);
    }
    
    /**
     * This methods checks if a resource link is to be created for the destfile.
     * <p>  
     * If linked_resource_destpath and linked_resource_files are not defined, a 
     * resource link of <b>destfile</b> is to be created for the "destpath".
     * <p>
     * If linked_resource_destpath is defined and linked_resource_files  not defined,
     * then  a resource link for <b>destpath</b> is to be created in the "linked_resource_destpath".
     * <p>  
     * If linked_resource_destpath and linked_resource_files are defined, a  resource 
     * link of <b>destfile</b> is to be created in the "linked_resource_destpath".
     * <p>
     * This method creates one of the 3 types of links above according to the parameters and 
     * create it to the IProject.
     * 
     * @param project  The IProject to create the link in.
     * @param destpath The destination path of <b>destfile</b>.
     * @param destfile The file to create the resource link at.
     * @param properties The setting of the project.
     * @return true if the link is created or an old link exists, false if link is not able create
     * due to failure of finding the resource file, of the resource link already exists but is not
     * for the resource file.  
     */
    public boolean createLinkedResourceInProject(IProject project, IPath destpath, File destfile, Map<String, String> properties) {
    	// Links are needed only when the destination lies outside the project location; a
    	// destination equal to that location is already visible in the project.
    	if (destpath == null || project == null) {
    		return false;
    	}
    	
    	// The link is to be created in the project and is for a file in the project directory,
    	// do nothing.
    	if (destpath.equals(project.getLocation())) {
    		return true;
    	}
    	
    	String linkedfoldername = this.linkedresource_destpath;
		if (linkedfoldername != null && !linkedfoldername.isEmpty()) {
			// The folder name is expanded with the project properties and resolved relative to the
			// project location.
			linkedfoldername = Utils.replaceContent(linkedfoldername, properties);
		
	    	// Check if the linked resource destination directory is created; if not, create
	    	// it first.
	    	IPath linkedfolder = project.getLocation().append(linkedfoldername);
	    	
	    	// With no file list the link target is the folder itself, so only its parent must
	    	// exist on disk; otherwise the folder is created to hold the file links.
	    	IPath pysicalfolder = (linkedresource_files.length == 0) 
	    			? linkedfolder.removeLastSegments(1) : linkedfolder;
	    	
	    	if (pysicalfolder.toFile().exists() == false) {
	    		pysicalfolder.toFile().mkdirs();
	    		
	    		try {
					// The refresh lets the workspace see new directories before getFolder and
					// getFile create links in them; a failure is only printed.
					project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				} catch (CoreException e) {
					System.err.println(e.getMessage());
				}
	    	}
	    		    	
			if (linkedresource_files.length == 0) {
			    IResource link = project.getFolder(linkedfoldername);
			    		    
			    return createLinkedResource(link, destpath);
			}
		}
		
		// Also reached when no linked folder is configured, in which case file links go to the
		// project root.
		if (linkedresource_files.length > 0) {
			boolean result = true;
			
			for (String filename : linkedresource_files) {
				if (filename.contains("{{")) {
					filename = Utils.replaceContent(filename, properties);
				}
				
				// "." is escaped and "*" needs one or more characters, so "*.h" matches "a.h" but
				// not ".h".
				filename = filename.replace(".", "\\.").replace("*", ".+"); 
				if (destfile.getName().matches(filename)) {
					String linkedfile = (linkedfoldername != null) ? new Path(linkedfoldername).append(destfile.getName()).toString() : destfile.getName();
					IResource link = project.getFile(linkedfile);
					
					// A failed link marks the result false, but the remaining patterns are still
					// tried.
					if (createLinkedResource(link, destpath.append(destfile.getName())) == false) {
						result = false;
					}
					
					// Note that the file is still successfully created, only the creating of 
					// resource link fails.
				}
			}
		
			return result;
		}
		
		// Nothing to link, such as with no linked folder and no file list, counts as success.
		return true;
	}
    
    /**
     * This is a helper method to actually create the resource link.
     * @param resourcelink The IResource that the link is for.
     * @param location Then local file system location that the IResource is to link to.
     * @return true if the link was created or already links to the location.
     */
    private static boolean createLinkedResource(IResource resourcelink, IPath location) {
    	// Returns false for null arguments or for a location that does not exist on disk.
    	if (resourcelink == null || location == null) {
    		return false;
    	}
    		
    	if (location.toFile().exists() == false) {
    		// The "location" is not found on disk, do nothing.
    		return false;
    	}
    	
		// An existing link to the same location counts as success, so repeated calls are harmless.
		if (resourcelink.exists() && resourcelink.isLinked() == true) {
			if (resourcelink.getRawLocation().equals(location) == false) {
				// A conflicting link is reported and left unchanged.
				System.err.println("Unable to overwrite a linked file or folder resource for " +
						location.toString() + ".  A file with the same name already exists (" +
						resourcelink.getRawLocation().toString() + ")");
				return false;
			}
		} else {
			try {
				// Resources that are neither folders nor files are left alone and still return
				// true; any CoreException from createLink returns false.
				if (resourcelink instanceof IFolder) {
					((IFolder)resourcelink).createLink(location, IResource.NONE, new NullProgressMonitor());
				} else if (resourcelink instanceof IFile) {
					((IFile)resourcelink).createLink(location, IResource.NONE, new NullProgressMonitor());
				}
			} catch (CoreException e) {
				System.err.println(e.getMessage());
				return false;
			}
		}
		
		return true;
	}
}
