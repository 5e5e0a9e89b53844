package com.vmware.vide.target.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Utility class to perform an scp like transfer using a JSch Session.
 * 
 * Runs scp on the remote host and performs the scp protocol/handshake
 * over the SSH channel itself.
 * 
 * A SftpProgressMonitor may be used to report progress during the transfer
 * and to determine whether a cancel request has been made.
 */	
public class ScpHelper {
	
    /**
     * Sends a file from the local system to the remote host
     * 
     * @param session of an open connection to the target host to send the file to
     * @param srcFile filename and path of a file on the local host to be copied to the target
     * @param dstFile filename and path to store the scp'd file on the remote host. If this 
     *        file already exists, it will be replaced.
     * @param monitor interface to call during the transfer to allow for progress to be reported
     *        to the user and the transfer to be cancelled; may be null
     * @throws Exception thrown on any error performing the scp
     */
	public static void scpTo(Session session, String srcFile, String dstFile, SftpProgressMonitor monitor) throws Exception {
        
		Channel channel = null;
		FileInputStream fis = null;
		OutputStream out = null;
		InputStream in = null;
		
		try { 
			String command = "scp -p -t " + PathUtility.enQuoteUnix(dstFile);										

			channel = session.openChannel("exec");		
			((ChannelExec) channel).setCommand(command);

			// Acquire the i/o streams for the transfer
			out = channel.getOutputStream();
			in = channel.getInputStream();

			// Connect the SSH channel for the transfer
			channel.connect();

			// Check we have been accepted
			if (checkAck(in) != 0) {
				throw new IOException("Failed to connect to ssh channel");
			}

			long size = new File(srcFile).length();
						
			command = "C0644 "+ size +" ";
			
            if (srcFile.lastIndexOf(File.separatorChar) > 0) {
            	command += srcFile.substring(srcFile.lastIndexOf(File.separator) + 1);
            }
            else {
            	command += srcFile;
            }

			// From source host, we send local name of file (not full path)
			command += "\n";
			out.write(command.getBytes());
			out.flush();

			if (checkAck(in) != 0) {
				throw new IOException("Failed to send file size and name");
			}
			
			if (monitor != null) {
				monitor.init(SftpProgressMonitor.PUT, srcFile, dstFile, size);
			}			
			
			// send a content of the srcFile
			fis = new FileInputStream(srcFile);
			byte[] buf = new byte[1024];
			int count = 0;
			int written = 0;
			while (true) {
				int len = fis.read(buf, 0, buf.length);
				if (len <= 0) break;
				out.write(buf, 0, len);

				count++;
				written += len;
				// Batch progress reporting - 48 blocks is around 50k
				if (count == 48) {
					if (monitor != null) {
						if (!monitor.count(written)) {
							throw new OperationCanceledException();
						}
					}
					count = 0;
					written = 0;
				}				
			}

			// send '\0'
			sendAck(out);
			if (checkAck(in) != 0) {
				throw new IOException("Failed to complete file transfer");
			}
		} finally {			
			if (out != null) {
				out.close();
			}

			if (in != null) {
				in.close();
			}			
			
		    if (fis != null) {
		      fis.close();
		    }

			if (channel != null) {
				channel.disconnect();
			}
			
			if (monitor != null) {
				monitor.end();
			}
		}
	}
	
	/**
     * Receive a file from the remote host to the local system.  File permissions
     * are ignored and not preserved.
     * 
     * @param session of an open connection to the target host to receive a file 
     * from
     * @param srcFile filename and path of a file on the remote host to be copied to 
     *        the local host
     * @param dstFile filename and path to store the scp'd file on the local host. If this 
     *        file already exists, it will be replaced.
     * @param monitor interface to call during the transfer to allow for progress to be reported
     *        to the user and the transfer to be cancelled; may be null
     * @throws Exception thrown on any error performing the scp
     */
    public static void scpFrom(Session session, String srcFile, String dstFile, SftpProgressMonitor monitor) throws Exception
    {
    	FileOutputStream fos = null;
		Channel channel = null;
		OutputStream out = null;
		InputStream in = null;
		
		try { 
			// exec 'scp -f rfile' remotely
			String command = "scp -f " + PathUtility.enQuoteUnix(srcFile);

			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			sendAck(out);
			
			if (checkAck(in) != 'C') {
				throw new IOException("Asking sink mode from remote failed");
			}
	    	
	    	// read '0644 ' 
	    	in.skip(5L);
    	    
	    	// Build up a filesize from any digits
	    	long filesize = 0L;
	    	while(true) {
	    		int read;
	    		if ((read = in.read()) < 0) {
	    			throw new IOException("Error reading file size");
	    		}	    		
	    		// If the next character is a space, then the filesize is established
	    		else if (read == 0x20) {
	    			break;
	    		}
	    		filesize = filesize * 10L + (read - '0');	    		
	    	}	    	
	    	
	    	byte[] buf = new byte[1024];
	    	
	    	// Read the filename up to the end of the line
	    	for (int i=0; ; i++) {
	    		in.read(buf, i, 1);
	    		if (buf[i] == (byte)0x0a) {
	    			String filename = new String(buf, 0, i);

	    			// Simple ACK before starting the data read
	    			sendAck(out);

	    			if (monitor != null) {
	    				monitor.init(SftpProgressMonitor.GET, srcFile, dstFile, filesize);
	    			}	    			

	    			// Is the destination a directory, if so then append the filename
	    			if (new File(dstFile).isDirectory()) {	    			
	    				if (filename.length() == 0 || filename.equals(".") || filename.equals("..")
	    						|| filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0) {
	    					throw new IOException("Invalid file name received from remote: " + filename);
	    				}
	    				fos = new FileOutputStream(dstFile + File.separator + filename);
	    			}
	    			else {
	    				fos = new FileOutputStream(dstFile);	
	    			}	    		
	    			
	    			// Read a content of the file
	    			int count = 0;
	    			int written = 0;
	    			while(filesize > 0) {	    				
	    				int readSize;
	    				if (buf.length < filesize) {
	    					readSize = buf.length;
	    				}
	    				else {
	    					readSize = (int)filesize;
	    				}
	    				readSize = in.read(buf, 0, readSize);
	    				if (readSize < 0) {
	    					throw new IOException("Error during remote file read");
	    				}
	    				
	    				fos.write(buf, 0, readSize);
	    				filesize -= readSize;

	    				count++;
	    				written += readSize;

	    				// Batch progress reporting - 48 blocks is around 50k
	    				if (count == 48) {
	    					if (monitor != null) {
	    						if (!monitor.count(written)) {
	    							throw new OperationCanceledException();
	    						}
	    					}
	    					count = 0;
	    					written = 0;
	    				}				
	    			}	    					    			 
	    			
	    			if (checkAck(in) != 0) {
	    				throw new IOException("Failed to complete file transfer");
	    			}
	    			sendAck(out);
	    			
	    			break;
	    		}
	    	}
		} finally {			
			if (out != null) {
				out.close();
			}

			if (in != null) {
				in.close();
			}			

			if (fos != null) {
				fos.close();
			}

			if (channel != null) {
				channel.disconnect();
			}
			
			if (monitor != null) {
				monitor.end();
			}
		}
    }
	
	
    /**
     * Receive a file from the remote host to the local system.  File permissions
     * are ignored and not preserved.  Any progress monitor will be initialized without
     * a destination file, as the file content is being downloaded and not copied, over
     * to the local host.
     * 
     * @param session of an open connection to the target host to receive a file 
     * from
     * @param srcFile filename and path of a file on the remote host to be copied to 
     *        the local host
     * @param maxSize size of buffer allocated to hold the file.  If the file is larger
     *        than the available buffer no exception will be raised, the returned byte
     *        array will just be truncated to at most maxSize.  This can be compared with
     *        the length of the array to establish if the whole file was downloaded
     * @param monitor interface to call during the transfer to allow for progress to be reported
     *        to the user and the transfer to be cancelled; may be null
     * @return copy of the file from the destination host        
     * @throws Exception thrown on any error performing the scp
     */
    public static byte[] scpFrom(Session session, String srcFile, long maxSize, SftpProgressMonitor monitor) throws Exception
    {
    	// Limit the maximum size of any single file to be downloaded to 2GB
    	if (maxSize > Integer.MAX_VALUE) {
    		throw new Exception("The requested length is too large to process");
    	}
    	    	
		Channel channel = null;
		OutputStream out = null;
		InputStream in = null;
		
		try { 
			// exec 'scp -f rfile' remotely
			String command = "scp -f " + PathUtility.enQuoteUnix(srcFile);

			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);

			out = channel.getOutputStream();
			in = channel.getInputStream();

			channel.connect();

			sendAck(out);
			
			if (checkAck(in) != 'C') {
				throw new IOException("Asking sink mode from remote failed");
			}
	    	
	    	// read '0644 ' 
	    	in.skip(5L);
    	    
	    	// Build up a filesize from any digits
	    	long filesize = 0L;
	    	while(true) {
	    		int read;
	    		if ((read = in.read()) < 0) {
	    			throw new IOException("Error reading file size");
	    		}	    		
	    		// If the next character is a space, then the filesize is established
	    		else if (read == 0x20) {
	    			break;
	    		}
	    		filesize = filesize * 10L + (read - '0');	    		
	    	}	    	
	    	
	    	byte[] buf = new byte[1024];
	    	
	    	// Read the filename up to the end of the line
	    	for (int i=0; ; i++) {
	    		in.read(buf, i, 1);
	    		if (buf[i] == (byte)0x0a) {
	    			// Simple ACK before starting the data read
	    			sendAck(out);

	    			if (monitor != null) {
	    				monitor.init(SftpProgressMonitor.GET, srcFile, null, filesize);
	    			}	    			
	    		    
	    			// Is the content of the whole file requested or only to the maxSize	    		
	    			long length;
	    			if (filesize > maxSize) {
	    				length = maxSize;
	    			}	    			
	    			else {
	    				length = filesize;
	    			}
	    			
	    			// Allocate the buffer to hold the output content to retrieve
	    			byte[] contents = new byte[(int)length];
	    			
	    			// Read the maxSize of the file
	    			int offset = 0;
	    			while(offset < contents.length) {	    				
 	    				int readSize = in.read(contents, offset, contents.length - offset);
 	    				
	    				if (readSize < 0) {
	    					throw new IOException("Error during remote file read");
	    				}
	    				
	    				offset += readSize;

	    				if (monitor != null) {
	    					if (!monitor.count(readSize)) {
	    						throw new OperationCanceledException();
	    					}
	    				}
	    			}	    					    			 
	    			
	    			// If there's more to the requested file, don't bother trying to keep reading it
	    			// that's the caller of this functions problem
	    			if (filesize <= maxSize) {
	    				if (checkAck(in) != 0) {
	    					throw new IOException("Failed to complete file transfer");
	    				}
	    				sendAck(out);
	    			}
	    			
	    			return contents;
	    		}
	    	}
		} finally {			
			if (out != null) {
				out.close();
			}

			if (in != null) {
				in.close();
			}			

			if (channel != null) {
				channel.disconnect();
			}
			
			if (monitor != null) {
				monitor.end();
			}
		}
    }


	private static int checkAck(InputStream in) throws IOException {
		int b = in.read();

		// b may be 0 for success,
		//          1 for error,
		//          2 for fatal error,
		//          -1
		if (b == 0) {
			return b;
		} else if (b == -1) {
			return b;
		}
		
		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n' && c != -1);
		}

		return b;
	}

	private static void sendAck(OutputStream out) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = 0;
		out.write(buf);
		out.flush();
	}	
}
