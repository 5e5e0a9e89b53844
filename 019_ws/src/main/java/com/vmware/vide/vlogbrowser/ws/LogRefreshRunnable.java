/*
 * Downloads an HTTP entity's body to a local archive file, then builds log descriptor entries for
 * that archive and writes a text manifest naming the bundle, its source and each descriptor that
 * was created. run() does all of this in one pass. It reports through a ProgressResult (status
 * BUSY, then DONE or ERROR, plus work counters) and an error StringBuilder. Callers read both
 * through the getters. All inputs come from the constructor, so run needs no arguments.
 */
package com.vmware.vide.vlogbrowser.ws;

import com.vmware.vide.vlogbrowser.core.fileops.LogxFileSetCreator;
import com.vmware.vide.vlogbrowser.core.model.LogxFile;
import com.vmware.vide.vlogbrowser.ws.model.ProgressResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Reads the stream of data in chunks into a .tgz file,
 * then creates the logx files and a manifest for it.
 */
public class LogRefreshRunnable implements Runnable {

	/**
	 * Response whose content stream run reads exactly once and copies to destLocation.
	 */
	private HttpEntity entity;
	private String destLocation;
	private String manifestName;
	private String prjName;

	private String resName;
	/**
	 * The same instance is returned by getProgressResult, so a caller holding it sees status and
	 * work change as run proceeds.
	 */
	private ProgressResult progressResult = new ProgressResult();
	/**
	 * Gathers one line per failure, including per-file failures that leave the status at DONE.
	 */
	private StringBuilder errorMsg = new StringBuilder();
	
	public LogRefreshRunnable(HttpEntity entity, String destLocation,
			String manifestName, String host, String prjName, String resName) {
		this.entity = entity;
		this.destLocation = destLocation;
		this.manifestName = manifestName;
		this.prjName = prjName;
		this.resName = resName;
		// The host value is used only to name the log file result and is not stored elsewhere.
		progressResult.getLogFileResult().setName(host);
	}
	
	@Override
	public void run() {
		
		progressResult.setStatus(ProgressResult.ProgressStatus.BUSY);
		BufferedInputStream bis = null;
		OutputStream outstream = null;
		BufferedWriter out = null;
		try {
			
			InputStream instream = entity.getContent();
			bis = new BufferedInputStream(instream);
			// Creates or overwrites the archive at destLocation.
			outstream = new BufferedOutputStream(new FileOutputStream(destLocation));
			int cnt=0;
			int off=0;
			int bufsize = 32768;
			byte[] cbuf = new byte[bufsize];
			// Total work is the declared content length, which HttpEntity reports as negative when
			// unknown.
			progressResult.setTotalWork(entity.getContentLength());
			// Copies in 32768-byte chunks until read returns -1; a 100000-byte body gives chunks
			// of 32768, 32768, 32768 and 1696, each added to the work count.
			while ((cnt = bis.read(cbuf)) > 0) {
				outstream.write(cbuf,0,cnt);
				off += cnt;
				progressResult.incrementWork(cnt);
			}
			// Closing here flushes the buffered bytes to disk before the archive is handed to the
			// descriptor creator.
			outstream.close();

			// generate logx file for each log file in the downloaded package
			LogxFileSetCreator logCreator = new LogxFileSetCreator();
			LogxFile selectedFormat = null;

			String tgzFilepath = destLocation;
			// Splits the path at the last separator: "/data/logs/b.tgz" gives parentDir
			// "/data/logs/" and filePatterns "b.tgz"; with no separator, parentDir is empty and
			// filePatterns is the whole path.
			String parentDir = destLocation.substring(0,
					destLocation.lastIndexOf(java.io.File.separatorChar) + 1);
			String filePatterns = destLocation
					.substring(destLocation
							.lastIndexOf(java.io.File.separatorChar) + 1);

			logCreator.setProject(prjName);
			logCreator.addLogxFilesToList("Local",
					selectedFormat, "[VMware Log Bundle]", tgzFilepath,
					parentDir, filePatterns, false);

			// One timestamp is shared by every manifest entry and the result. Month gets +1
			// because Calendar months start at zero, and no field is zero-padded.
			Calendar now = Calendar.getInstance();
			String nowString = now.get(Calendar.YEAR)+"-"+(now.get(Calendar.MONTH)+1)+"-"+
			now.get(Calendar.DAY_OF_MONTH)+" "+now.get(Calendar.HOUR_OF_DAY)+":"+
			now.get(Calendar.MINUTE)+":"+now.get(Calendar.SECOND);

			// The manifest is created or overwritten at manifestName.
			FileWriter fileWriter = new FileWriter(manifestName);
			out = new BufferedWriter(fileWriter);
			
			//add a header to the manifest
			out.write("bundle=");
			out.write(tgzFilepath); 
			out.newLine();
			out.write("source=");
			out.write(resName); 
			out.newLine();
		       
			// Only descriptors whose creation succeeds get a file/type/date entry; a failure is
			// appended to errorMsg and the loop moves on to the next file.
			for (LogxFile f : logCreator.getLxFiles()) {
				try {
					LogxFileSetCreator.createLogxFile(prjName,
							f, null, new NullProgressMonitor());
				} catch (Exception e) {
					errorMsg.append("Error creating '");
					errorMsg.append(f.getLogxFileName());
					errorMsg.append("' : ");
					errorMsg.append(e.getMessage());
					errorMsg.append("\n");
					continue;
				}

				out.write("file=");
				out.write(f.getLogxFileName());
				out.write("\n");
				out.write("type=");
				out.write(f.getLogFormatName()); 
				out.write("\n");
				out.write("date=");
				out.write(nowString);	
				out.write("\n");
			}
			progressResult.getLogFileResult().setDate(nowString);
			// DONE is set even if some descriptors failed, so callers must also check errorMsg.
			progressResult.setStatus(ProgressResult.ProgressStatus.DONE);
		} catch (ClientProtocolException e) {
			progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
			errorMsg.append("Error refreshing '");
			errorMsg.append(resName);
			errorMsg.append("': ");
			errorMsg.append(e.getMessage());
			errorMsg.append("\n");
			
		} catch (IOException e) {
			// Any other IOException, including one raised during the download, gets this message.
			progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
			errorMsg.append("Error creating manifest file: ");
			errorMsg.append(e.getMessage());
			errorMsg.append("\n");
		}
		catch (Exception e) {
			progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
			errorMsg.append("Error: ");
			errorMsg.append(e.getMessage());
			errorMsg.append("\n");
		}
		finally {
			// Each close has its own try, so one failing close does not skip the others. A failure
			// turns the status to ERROR even after DONE.
			try {
				if (bis!=null) bis.close();
			} catch (IOException e) {
				progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
				errorMsg.append(e.getMessage());
			}
			try {
				if (out!=null) out.close();
			} catch (IOException e) {
				progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
				errorMsg.append(e.getMessage());
			}
			try {
				if (outstream!=null) outstream.close();
			} catch (IOException e) {
				progressResult.setStatus(ProgressResult.ProgressStatus.ERROR);
				errorMsg.append(e.getMessage());
			}
		}
		
	}

	public ProgressResult getProgressResult() {
		return progressResult;
	}

	public StringBuilder getErrorMsg() {
		return errorMsg;
	}
	
}
