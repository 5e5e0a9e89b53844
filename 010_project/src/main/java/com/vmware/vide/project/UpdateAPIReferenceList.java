/*
 * At early startup, scans a base directory for subdirectories whose names match a pattern and that
 * contain an index file, then writes an HTML list with one link per match. The directory holding
 * each index file is exposed inside the provider bundle's directory through a symbolic link, so
 * each relative href resolves there. A shutdown hook removes those links afterwards. Subclasses
 * supply the paths, names, pattern and titles through the abstract methods, and build each
 * IndexFile from the regex match.
 */
package com.vmware.vide.project;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

/** A template to generate a HTML which contains the list of installed API reference
 *  to help dynamically finding the API reference in help runtime.
 */
public abstract class UpdateAPIReferenceList implements IStartup {
	/**
	 * Clean up help plug-in directory
	 */
	class Cleanup extends Thread {

		Cleanup(String name) {
			super(name);
		}

		/**
		 * Deletes each recorded link under bundleDir, then climbs its parent directories, deleting
		 * each one until it reaches bundleDir. A parent that is not empty cannot be deleted, and
		 * the IOException ends the climb for that entry only.
		 */
		@Override
		public void run() {
			if (bundleDir == null) {
				return;
			}
			for (String symlinkDir : symlinkDirs) {
				try {
					java.nio.file.Path symlinkPath = new File(bundleDir, symlinkDir).toPath();
					Files.delete(symlinkPath);
					java.nio.file.Path dir = symlinkPath.getParent();
					while (bundleDir.toPath().compareTo(dir) != 0) {
						Files.delete(dir);
						dir = dir.getParent();
					}	
				}
				catch(IOException e) {
				}
			}
		}
	}

	public class IndexFile {
		File file;
		String buildNumber;
		String versionNumber;
		public IndexFile(File f, String versionNumber, String buildNumber) {
			file = f;
			this.buildNumber = buildNumber;
			this.versionNumber = versionNumber;
		}

		public String getBuildNumber() {
			return buildNumber;
		}

		public String getVersionNumber() {
			return versionNumber;
		}

		public File getFile() {
			return file;
		}
	}

	public abstract String getReferenceListDir();
	public abstract String getBaseDir();
	public abstract String getDirectoryPattern();
	public abstract String getIndexFileRelativePath();
	public abstract String getReferenceListFileName();
	public abstract String getTitle();

	// Create an instance of IndexFile for a matched index file
	public abstract IndexFile createIndexFile(File f, Matcher m);
	public abstract String getIndexTitle(IndexFile index);
	public abstract String getProviderId();
	/**
	 * Holds the parent path of every link entry, relative to bundleDir, in the order the entries
	 * were written; Cleanup reads it at shutdown.
	 */
	private final List<String> symlinkDirs = new ArrayList<>();
	/**
	 * Stays null until generateReferenceListFile finds the provider bundle directory; while it is
	 * null, Cleanup does nothing.
	 */
	private File bundleDir;

	@Override
	public void earlyStartup() {
		final File base = new File(getBaseDir());
		if (!base.exists()) {
			return;
		}
		final Pattern pattern = Pattern.compile(getDirectoryPattern());
		final List<IndexFile> indexFiles = new ArrayList<IndexFile>();
		// The filter is used only to fill indexFiles. The array that listFiles returns is
		// discarded, and entries are added in the order listFiles visits them.
		base.listFiles(new FileFilter() {
			@Override
			public boolean accept(File devkitDir) {
				Matcher m = pattern.matcher(devkitDir.getName());
				if (m.matches()) {
					// The index path is the matched directory's path, a slash, and the subclass's
					// relative path. Directories without a regular file at that path are skipped.
					String relativePath = devkitDir.getPath() + '/' + getIndexFileRelativePath(devkitDir.getAbsolutePath());
					File f = new File(relativePath);
					if (!f.exists() || !f.isFile()) {
						return false;
					}
					// The whole Matcher is passed so the subclass can take values from its capture
					// groups.
					IndexFile indexFile = createIndexFile(f, m);
					indexFiles.add(indexFile);
					return true;
				}
				return false;
			}
		});
		generateReferenceListFile(indexFiles);
	}

	/**
	 * Lets a subclass vary the index path for each directory; by default it ignores the absolute
	 * directory path it is given.
	 */
	public String getIndexFileRelativePath(String parent) {
		return getIndexFileRelativePath();
	}

	/**
	 * For example, base "/opt/kits" and index "/opt/kits/kit-1.0/doc/index.html" give
	 * "kit-1.0/doc/index.html" in forward-slash form. That string is used both as the href and as
	 * the link location under bundleDir.
	 */
	protected String getRelativePath(IndexFile file) {
		final Path base = new Path(getBaseDir());
   		Path p = new Path(file.file.getAbsolutePath());
		IPath path = p.makeRelativeTo(base);
		return path.toPortableString();
	}

	/**
	 * Returns without writing anything or registering cleanup if the list directory cannot be
	 * created or no bundle directory is found.
	 */
	private void generateReferenceListFile(List<IndexFile> indexFiles) {
		File listDir = new File(getReferenceListDir());
		if (!listDir.exists()) {
			if (!listDir.mkdirs()) {
				return;
			}
		}
		bundleDir = getBundleDir();
		if (bundleDir == null) {
			return;
		}
		// Makes the directory writable by all users, not just the owner.
		listDir.setWritable(true, false);

		File listFile = new File(getReferenceListDir() + "/" + getReferenceListFileName());
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(listFile)));
			writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			writer.println("<html>"); //$NON-NLS-1$
			writer.println("<head>");//$NON-NLS-1$
			writer.print("<title>"); //$NON-NLS-1$
			writer.print(getTitle());
			writer.println("</title>"); //$NON-NLS-1$
			writer.println("</head>"); //$NON-NLS-1$
			writer.println("<body>"); //$NON-NLS-1$
			for (IndexFile index : indexFiles) {
				String relativePath;
				writer.println("<li>"); //$NON-NLS-1$
				writer.print("<a href=\""); //$NON-NLS-1$
				relativePath = getRelativePath(index);
				// With the example path, this links bundleDir/kit-1.0/doc to the real kit-1.0/doc
				// directory. "kit-1.0/doc" is recorded for Cleanup even when the link already
				// existed.
				createSymLinkToIndexFileDirectory(bundleDir, index, relativePath);
				symlinkDirs.add(new File(relativePath).getParent());
				writer.print(relativePath);
				writer.print("\">"); //$NON-NLS-1$
				writer.print(getIndexTitle(index));
				writer.println("</a>"); //$NON-NLS-1$
				writer.println("</li>"); //$NON-NLS-1$
			}
			writer.println("</body>"); //$NON-NLS-1$
			writer.println("</html>"); //$NON-NLS-1$
			// PrintWriter does not throw on write errors, so checkError is what turns them into
			// the IOException that is logged below.
			if (writer.checkError()) {
				throw new IOException("Failed to write " + listFile.getAbsolutePath()); //$NON-NLS-1$
			}
		}
		catch(IOException e) {
			Platform.getLog(Platform.getBundle(getProviderId())).log(new Status(IStatus.ERROR,
					getProviderId(), "Cannot write reference list file " + listFile.getAbsolutePath(), e)); //$NON-NLS-1$
		}
		finally {
			// Runs whether or not writing succeeded, so any links already made are still removed
			// at shutdown; a new hook is added on every call.
			String cleanupName = "Clean up help plug-in directory [" //$NON-NLS-1$
					+ bundleDir.getAbsolutePath() + "]."; //$NON-NLS-1$
			// Register a shutdown hook to remove the created links
			Runtime.getRuntime().addShutdownHook(new Cleanup(cleanupName));

			if (writer != null) {
				writer.close();
			}
		}
		listFile.setWritable(true, false);
	}

	protected void createSymLinkToIndexFileDirectory(File bundleDir, IndexFile index, String relativePath) {
		File file = new File(bundleDir, new File(relativePath).getPath());
		File linkDir = file.getParentFile();
		// An existing directory here, such as a link already made for another index in the same
		// directory, is left as it is.
		if (linkDir.exists()) {
			return;
		}
		File dir = linkDir.getParentFile();
		dir.mkdirs();
		try {
			// The link points at the directory holding the index file, so pages beside it resolve
			// through the same link; failures are ignored.
			Files.createSymbolicLink(linkDir.toPath(), index.getFile().getParentFile().toPath());
		}
		catch(IOException e) {
		}
	}

	/**
	 * Returns the directory of the provider bundle, or null if the bundle
	 * is not a directory.
	 */
	protected File getBundleDir() {
		File dir = null;
		String bundleName = getProviderId();
		Bundle bundle = Platform.getBundle(bundleName);
		if (bundle != null) {
			try {
				dir = FileLocator.getBundleFile(bundle);
				// A bundle that is not stored as a directory yields null. Null is also returned
				// when the bundle is absent or the lookup throws.
				if (dir.isDirectory()) {
					return dir;
				}
				return null;
			}
			catch(IOException e) {
			}
		}
		return dir;
	}
}
