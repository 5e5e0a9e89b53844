/*
 * Manages the descriptor and bulletin XML file handlers behind a multi-page VIB editor, and runs
 * the VIB package build command. The static factory checks which of the two known XML files sit
 * beside the opened file and creates one VIBFileInfo per file found, plus an overview page when an
 * editor is given. setInput must run before any build query, because it creates the command
 * manager for the input's project. pageChange and doSave then move data between design, specific,
 * overview and text pages, with prevpageindex as the shared record of the last page shown. A build
 * saves first, picks a make or shell runner, and may run as a background job.
 */
package com.vmware.vide.project.vib;

import com.vmware.vide.project.config.devkit.AbstractCommandRunner;
import com.vmware.vide.project.config.devkit.MenuRunner;
import com.vmware.vide.project.manager.ProjectManager;
import com.vmware.vide.project.utils.Utils;
import com.vmware.vide.project.vib.ui.IVIBFormPage;
import com.vmware.vide.project.vib.ui.VIBDesignPage;
import com.vmware.vide.project.vib.ui.VIBEditor;
import com.vmware.vide.project.vib.ui.VIBOverviewPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.IFormPage;

public class VIBFileManager {

	public static final IPath ROOT_VIBPATH = new Path("/opt/vmware/vibtools/");
	public static final IPath VIB_SAMPLEPATH = ROOT_VIBPATH.append("sample");
	private static final String DESCRIPTOR_XML = "descriptor.xml";
	private static final String BULLETIN_XML = "bulletin.xml";
	/**
	 * Only file names in this array may be opened; getVIBFileManager rejects any other name.
	 */
	private static final String knownFiles[] = { DESCRIPTOR_XML, BULLETIN_XML };
	/**
	 * Bit flags combined into the filetypeflag given to the private constructor; 0x03 creates both
	 * file handlers.
	 */
	private static final int DESCRIPTOR = 0x01, BULLETIN = 0x02;

	public static final String PROPERTY_VIBBUILD = "VIBBUILD_COMMAND";
	public static final String PROPERTY_DEBUG_VIBBUILD_COMMAND = "VIBBUILD_DEBUG_COMMAND";
	public static final String PROPERTY_RELEASE_VIBBUILD_COMMAND = "VIBBUILD_RELEASE_COMMAND";
	public static final String PROPERTY_BUILD_PATH = "VIBBUILD_DIRECTORY";
	public static final String BUILDTYPE_DEBUG = "debug";
	public static final String BUILDTYPE_RELEASE = "release";
	private static final String MAKE_BUILDER_NAME = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";
	/**
	 * Each row pairs a build type title with the project property that holds its command;
	 * VIBCommandManager reads the rows in this order.
	 */
	public static final String BUILDTYPES[][] = { 
				{ BUILDTYPE_DEBUG, PROPERTY_DEBUG_VIBBUILD_COMMAND },
				{ BUILDTYPE_RELEASE, PROPERTY_RELEASE_VIBBUILD_COMMAND } };
	private List<VIBFileInfo> allvibfiles;
	private IProject project;
	private VIBEditor vibeditor;
	private VIBOverviewPage viboverviewpage;
	private PropertyManager propertymanager;
	private VIBCommandManager vibcommand;
	/**
	 * Index of the page shown before the current change; pageChange compares against it to decide
	 * which way data must flow.
	 */
	private int prevpageindex;
	private boolean initializepages;// check if it is initialized or not
	

	/**
	 * Handler order follows the flag bits, descriptor before bulletin, which fixes the order of
	 * saves and page updates. With a null editor no overview page exists.
	 */
	private VIBFileManager(VIBEditor editor, int filetypeflag) {		
		vibeditor = editor;
		this.propertymanager = new PropertyManager();
		this.allvibfiles = new ArrayList<VIBFileInfo>();
		if ((filetypeflag & DESCRIPTOR) != 0) {
			allvibfiles.add(new DescriptorFileInfo(this));
		}
		if ((filetypeflag & BULLETIN) != 0) {
			allvibfiles.add(new BulletinFileInfo(this));
		}
		if (editor != null) {
			this.viboverviewpage = new VIBOverviewPage(editor);
		}		
		this.initializepages = false;
	}

	/**
	 * Creates both handlers without an editor or overview page.
	 */
	public VIBFileManager() {
		this(null, DESCRIPTOR | BULLETIN);
		
	}

	public VIBEditor getEditor() {
		return this.vibeditor;
	}

	public PropertyManager getPropertyManager() {
		return propertymanager;
	}

	public List<VIBFileInfo> getAllVIBInfo() {
		return this.allvibfiles;
	}

	public VIBOverviewPage getVIBOverviewPage() {
		return this.viboverviewpage;
	}

	/**
	 * Inputs that are not file inputs are ignored. The command manager is rebuilt only when the
	 * project changes or none exists yet, so build properties are read again only on a project
	 * switch.
	 */
	public void setInput(IEditorInput input) {
		if (!(input instanceof IFileEditorInput)) {
			return;
		}
		IFile inputfile = getFile(input);
		
		for (VIBFileInfo vibinfo : allvibfiles) {
			vibinfo.setInput(input);
		}
		IProject currentproject = inputfile.getProject(); 
		if (project != currentproject || vibcommand == null){
			project = currentproject;
			vibcommand = new VIBCommandManager(project);			
		}
	}	
	
	/**
	 * Dirty form data is pushed into the text pages before each save, so the text holds the latest
	 * edits. The overview is checked first across every handler, then each handler's specific and
	 * design pages.
	 */
	public void doSave(IProgressMonitor monitor){
		if(this.viboverviewpage.isDirty()){
			for (VIBFileInfo info : vibeditor.getVIBFileManager().getAllVIBInfo()) {
				info.updateDataForTextPage();
			}			
		}	
		this.viboverviewpage.doSave(monitor);
		
		for (VIBFileInfo vibinfo : allvibfiles) {			
			for (IFormPage formpage : vibinfo.getSpecificPages()) {
				if(formpage.isDirty()){
					vibinfo.updateDataForTextPage();
				}				
				formpage.doSave(monitor);
			}
			for (VIBDesignPage page : vibinfo.getDesignPages()) {
				if(page.isDirty()){
					vibinfo.updateDataForTextPage();
				}				
			}			
			vibinfo.doSave(monitor);
		}
	}
	
	/**
	 * The first call loads all design pages from the text and refreshes the overview. After that,
	 * the page being left decides the work, and every path records newpageindex as the new
	 * previous index.
	 */
	public void pageChange(int newpageindex){
		if(!this.initializepages){
			for (VIBFileInfo info : allvibfiles) {
				info.updateDataForDesignPages();
			}
			this.viboverviewpage.refresh(null);
			initializepages = true;
		}
		// Leaving the overview: dirty overview data goes to every handler's text page, then error
		// sets from every IVIBFormPage are merged into the overview.
		if(this.viboverviewpage.getIndex() == prevpageindex){
			if(this.viboverviewpage.isDirty()){				
				for (VIBFileInfo info : allvibfiles) {
					info.updateDataForTextPage();
				}
			}
			for (VIBFileInfo info : allvibfiles) {
				// only specific pages can hold the error map.
				for (IFormPage formpage : info.getSpecificPages()) {
					if (formpage instanceof IVIBFormPage) {
						this.viboverviewpage.findErrorsOnPage();
						this.viboverviewpage.addErrorMaptoOverviewPage(((IVIBFormPage) formpage).getErrorSet());
					}				
				}
			}
			prevpageindex = newpageindex;
			return;
		}
		// check design pages first.
		// move data from design pages to text pages if it's need. 
		for (VIBFileInfo vibinfo : allvibfiles) {
			// Invalid handlers are skipped, so leaving one of their design pages falls through to
			// the text page checks below.
			if (!vibinfo.isValid()) {
				continue;
			}
			for (VIBDesignPage designpage : vibinfo.getDesignPages()) {
				if (designpage.getIndex() == prevpageindex) {					
					if (designpage.isDirty()) {
						vibinfo.updateDataForTextPage();
					}					
					prevpageindex = newpageindex;
					return;
				}
			}
		}
		// move data from text pages to design pages if it's need.
		for (VIBFileInfo info : allvibfiles) {
			// before updating design data, we need to save all the collected error items from specific pages to overview page
			for (IFormPage formpage : info.getSpecificPages()) {
				if (formpage instanceof IVIBFormPage) {
					this.viboverviewpage.findErrorsOnPage();
					this.viboverviewpage.addErrorMaptoOverviewPage(((IVIBFormPage) formpage).getErrorSet());
				}				
			}			
			// Only a dirty text page triggers the reload; an unchanged text page just records the
			// new index.
			if (info.isTextPage(prevpageindex)) {
				if (info.getTextPage().isDirty()) {
					textPageIsUpdated(info);
				}
				prevpageindex = newpageindex;
				return;
			}
		}
		// Reached when the previous page belongs to no handler's design or text pages.
		prevpageindex = newpageindex;
	}
	
	/**
	 * Reparses the edited handler into its design pages and the overview. Then every other
	 * handler, told apart by page name, rewrites its text page and reloads its design pages.
	 */
	private void textPageIsUpdated(VIBFileInfo updatedpage) {
		updatedpage.updateDataForDesignPages();
		this.viboverviewpage.refresh(updatedpage);
		for (VIBFileInfo pageinfo : allvibfiles) {
			if (pageinfo.getVIBPageName().equals(updatedpage.getVIBPageName())) {
				continue;
			}
			pageinfo.updateDataForTextPage();
			pageinfo.updateDataForDesignPages();
		}

	}

	/**
	 * Returns the first design page, in handler order, whose isPrpoeryTagIncluded accepts the tag,
	 * or null.
	 */
	private VIBDesignPage findDesignPage(String fulltag) {
		for (VIBFileInfo vibinfo : allvibfiles) {
			for (VIBDesignPage formpage : vibinfo.getDesignPages()) {
				if (formpage.isPrpoeryTagIncluded(fulltag)) {
					return formpage;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true only when a page is found, focus is requested and the property exists; the
	 * result is then setSelection's. The page is activated even when false is returned.
	 */
	public boolean activateDesignPage(String fulltag, boolean focus) {
		VIBDesignPage formpage = this.findDesignPage(fulltag);
		if (formpage != null) {
			this.getEditor().setActivePage(formpage.getId());
			if (focus) {
				VIBProperty prop = this.getPropertyManager().getProperty(fulltag);
				if (prop != null) {
					return formpage.setSelection(prop);
				}
			}
		}
		return false;
	}

	/**
	 * Requires the directory to exist and each handler's file to exist in it; with no handlers and
	 * an existing directory it returns true.
	 */
	public boolean allVIBFilesExists(IProject project, IPath path) {
		if (path == null || !path.toFile().exists()) {
			return false;
		}

		for (VIBFileInfo vibinfo : allvibfiles) {
			if (!vibinfo.exists(path)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the file of the first handler that both exists in the directory and reports itself
	 * primary, else null.
	 */
	public IFile getPrimaryVIBFile(IProject project, IPath path) {
		if (path == null || !path.toFile().exists()) {
			return null;
		}

		for (VIBFileInfo vibinfo : allvibfiles) {
			if (vibinfo.exists(path) && vibinfo.isPrimaryVIBfile()) {
				return vibinfo.getVIBFile(project, path);
			}
		}
		return null;
	}

	/**
	 * Existing files are left alone; missing ones are generated, from the template mapped to the
	 * handler's page name when one is present. The result is false if any generation fails, but
	 * the project is refreshed either way.
	 */
	public boolean generateVIBFiles(IProject project, Path path, Map<String, String> templatefiles) {
		if (path == null || !path.toFile().exists() || project == null) {
			return false;
		}
		boolean allvibcreated = true;

		for (VIBFileInfo vibinfo : allvibfiles) {
			if (vibinfo.exists(path)) {
				continue;
			}
			File tempfile = templatefiles.containsKey(vibinfo.getVIBPageName()) ? new File(templatefiles.get(vibinfo
					.getVIBPageName())) : null;
			File xml = vibinfo.generateVIBFile(project, path, tempfile);

			if (xml == null || !xml.exists()) {
				System.out.println("Failed to create a VIB file " + vibinfo.getFilename());
				allvibcreated = false;
			}
		}
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			System.out.println(e.getMessage());
		}
		return allvibcreated;
	}
	
	public boolean isVIBBuildCommandAvailable(){
		if(vibcommand != null && vibcommand.isValid()){
			return true;
		}
		return false;
	}	
	/**
	 * Null before setInput runs, or when no build type command equals VIBBUILD_COMMAND.
	 */
	public String getDefaultBuildType(){
		return vibcommand != null ? vibcommand.getDefaultType() : null;
	}
	
	public String[] getBuildTypes(){
		return vibcommand != null ? vibcommand.getTypes() : (new String[0]);
	}
	
	/**
	 * Saves the editor first so the build sees the current files. Blocking runners run inside a
	 * job with the project as its rule, and true is returned once the job is scheduled, without
	 * waiting for its result. Non-blocking runners run inline, and any status object other than
	 * Status.OK_STATUS returns false.
	 */
	public boolean buildVIBPackage(String buildtype){
		AbstractCommandRunner runner = getVIBPackageBuildRunner();
		if(runner == null){
			return false;
		}
		try {
			doSave(new NullProgressMonitor());
			
			// If you want to set the property for properties file, use this map
			final Map<String, String> commandProperties = getCommandProperties();
			final Map<String, String> envs = new HashMap<String,String>();				
			final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			final String command = vibcommand.getBuildCommand(buildtype);
			if(runner.isBlock()){
				Job job = new Job("building VIB"){
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						IStatus result;
						try {
							result = runner.execute(shell, project, command, 0,
									commandProperties, envs, monitor);
						} catch (Exception e) {
							System.out.println(e.getMessage());
							// An exception inside the job becomes a cancel status instead of
							// escaping the job.
							result = Status.CANCEL_STATUS;
						}
						return result;
					}					
				};
				job.setPriority(Job.SHORT);
				job.setRule(project);
				job.schedule();
			}else{
				IStatus result = runner.execute(shell, project, command, 0,
						commandProperties, envs, new NullProgressMonitor());
				
				if(result != Status.OK_STATUS){
					return false;
				}
			}				
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}		
		return true;
	}			
	
	/*
	 * Sets the execute path from the VIBBUILD_DIRECTORY project property, if present.
	 */
	private Map<String, String> getCommandProperties(){
		// The map stays empty when the build directory property is absent or empty.
		Map<String, String> properties = new LinkedHashMap<String, String>();
		String dir = ProjectManager.getProjectProperty(this.project, PROPERTY_BUILD_PATH);
		if(dir != null && !dir.isEmpty()){
			// resolve placeholders with the project properties.
			dir = Utils.replaceContent(dir, ProjectManager.getAllProjectProperties(this.project));
			properties.put("ExecutePath", dir);
		}
		return properties;
	}

	/**
	 * A project with the managed make builder prefers the makefile runner. Otherwise, or when that
	 * runner is missing, the shcommand runner is used; null is returned when neither is
	 * registered.
	 */
	public AbstractCommandRunner getVIBPackageBuildRunner(){
		Map<String, AbstractCommandRunner> runners = MenuRunner.getCommandRunners();
		if(hasMakeBuilders()){
			if(runners.containsKey("makefile")){
				return runners.get("makefile");
			}
		}
		if(runners.containsKey("shcommand")){
			return runners.get("shcommand");
		}		
		return null;
	}
	
	private boolean hasMakeBuilders(){
		try {
			// A CoreException while reading the description is printed and treated as no make
			// builder.
			ICommand builders[] = this.project.getDescription().getBuildSpec();
			for (ICommand command : builders) {
				if(command.getBuilderName().equals(MAKE_BUILDER_NAME)){
					return true;
				}				
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	/**
	 * Maps build type titles to their resolved commands and holds the default command taken from
	 * VIBBUILD_COMMAND.
	 */
	private class VIBCommandManager {
		Map<String, String> buildtypes;
		String defaultcommand;
		String defaulttype;		

		/**
		 * Build types with no value are skipped. Example: VIBBUILD_COMMAND "make", debug "make"
		 * and release "make rel" give types debug and release, with default type debug. A non-null
		 * VIBBUILD_COMMAND always ends up as the default command; when it is null, defaultcommand
		 * stays null and isValid returns false.
		 */
		public VIBCommandManager(IProject project){
			String command = getProperty(PROPERTY_VIBBUILD, project);
			this.buildtypes = new LinkedHashMap<String, String>();
			for (String[] type : BUILDTYPES) {
				String title = type[0];
				String property = type[1];
				String value = getProperty(property, project);
				if(value == null || value.isEmpty()){
					continue;
				}
				buildtypes.put(title, value);
				if(command != null && command.equals(value)){
					defaulttype = title;
					defaultcommand = value;
				}
			}
			if(defaultcommand == null || defaultcommand.isEmpty() || command != null){
				defaultcommand = command;
			}
		}		
		public boolean isValid(){
			if(defaultcommand == null || defaultcommand.isEmpty()){
				return false;
			}
			return true;
		}
		public String[] getTypes(){
			return this.buildtypes.keySet().toArray(new String[this.buildtypes.size()]);
		}
		public String getDefaultType(){
			return this.defaulttype;
		}
		/**
		 * Unknown types fall back to the default command.
		 */
		public String getBuildCommand(String type){
			if(buildtypes.containsKey(type)){
				return buildtypes.get(type);
			}
			return defaultcommand;
		}		
		/**
		 * Only values that contain {{ are expanded against the full property map. A missing key
		 * gives null, and an empty value is returned as it is.
		 */
		private String getProperty(String key, IProject project){
			Map<String, String> props = ProjectManager.getAllProjectProperties(project);
			if(props.containsKey(key)){
				String value = props.get(key);
				if(value.contains("{{")){
					value = Utils.replaceContent(value, props);
				}				
				return value;
			}
			return null;
		}
	}
	
	public static IFile getFile(IEditorInput input) {
		if (input instanceof IFileEditorInput) {
			IFileEditorInput fileinput = (IFileEditorInput) input;
			return fileinput.getFile();
		}
		return null;
	}
	
	private static boolean isKnownFile(String file) {
		for (String temp : knownFiles) {
			if (file.equals(temp)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Flags come from which of the two known files exist in the opened file's project folder, so
	 * opening one file also loads its sibling when present.
	 */
	public static VIBFileManager getVIBFileManager(VIBEditor editor, IFileEditorInput finput) throws PartInitException {
		IFile file = finput.getFile();
		VIBFileManager vibmanager = null;		
		if (!isKnownFile(file.getName())) {
			throw new PartInitException(String.format("Unsupported file [%s].", file.getName()));
		}
		IProject project = finput.getFile().getProject();		
		IPath relativedir = file.getProjectRelativePath().removeLastSegments(1); // this is VIB directory path 
		int flag = 0; 
		if(project.findMember(relativedir.append(DESCRIPTOR_XML)) != null){
			flag |= DESCRIPTOR;
		}
		if(project.findMember(relativedir.append(BULLETIN_XML)) != null){
			flag |= BULLETIN;
		}
		vibmanager = new VIBFileManager(editor, flag);
		
		return vibmanager;
	}

}
