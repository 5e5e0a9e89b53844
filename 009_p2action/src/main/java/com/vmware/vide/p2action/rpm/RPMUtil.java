/*
 * Wraps the rpm command-line tool and a file header check used by the dependency code. Each query
 * starts an rpm process and reads its stdout and stderr through CommandStreamReader threads. It
 * waits for exit and joins both readers before looking at the exit code and the captured lines. A
 * nonzero exit from a name or descriptor query becomes an IOException naming the command, while
 * isRPMInstalled maps the exit code to a boolean. isRPM reads the first bytes of a file and starts
 * no process.
 */
package com.vmware.vide.p2action.rpm;

import com.vmware.vide.utils.local.CommandStreamReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class RPMUtil {
    private static final byte[] lead_magic = new byte[] { (byte)0xed, (byte)0xab, (byte)0xee, (byte)0xdb };
    private static final byte[] head_magic = new byte[] { (byte)0x8e, (byte)0xad, (byte)0xe8 };

    /**
     * Check the RPM, of which the full name {name}-{version}-{release} is given, 
     * is installed.
     * 
     * The semantics of the find is same with `rpm -q {full-rpm-name}`.
     * 
     * @param rpmName the full name of the rpm
     * @return true if the rpm is installed
     * @throws InterruptedException
     * @throws IOException
     */
    public static boolean isRPMInstalled(String rpmName) 
            throws InterruptedException, IOException
    {
        // No exception is thrown for an absent package; only the exit code matters, and both
        // readers are joined before it is read.
        ProcessBuilder pb = new ProcessBuilder("rpm", "-q", rpmName);
        Process proc = pb.start();
        
        CommandStreamReader stderrReaderThread
                = new CommandStreamReader(
                        proc.getErrorStream());

        CommandStreamReader stdoutReaderThread
                = new CommandStreamReader(
                        proc.getInputStream());

        // The readers are started before waitFor so output is consumed while the process runs; a
        // child whose pipe fills up and is never read can block.
        stderrReaderThread.start();
        stdoutReaderThread.start();
        
        proc.waitFor();
        
        stdoutReaderThread.join();
        stderrReaderThread.join();

        // rpm -q returns zero exit code if the package is installed.
        if (proc.exitValue() == 0) {
            return true;
        }
    
        return false;
    }

    /**
     * Query the full name of a RPM.
     * 
     * @param rpmPath the rpm file
     * @param includeVersion append the version to the name
     * @param includeRelease append the release to the name
     * @return the queried name
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static String getRPMName(Path rpmPath, 
            boolean includeVersion, boolean includeRelease) 
                    throws InterruptedException, IOException
    {
        // With both flags the form is %{NAME}-%{VERSION}-%{RELEASE}, so the package prints as
        // name-version-release on one line.
        StringBuilder queryForm = new StringBuilder("%{NAME}");
        
        if (includeVersion) {
            queryForm.append("-%{VERSION}");
        }
        
        if (includeRelease) {
            queryForm.append("-%{RELEASE}");
        }
        
        ProcessBuilder pb = new ProcessBuilder("rpm", "-q", "--qf", 
                queryForm.toString(), "-p", rpmPath.toString());
        Process proc = pb.start();
        
        CommandStreamReader stderrReaderThread
                = new CommandStreamReader(
                        proc.getErrorStream());

        CommandStreamReader stdoutReaderThread
                = new CommandStreamReader(
                        proc.getInputStream());

        stderrReaderThread.start();
        stdoutReaderThread.start();

        proc.waitFor();
        
        stdoutReaderThread.join();
        stderrReaderThread.join();
        
        int retCode = -1;
        if ((retCode = proc.exitValue()) != 0) {
            String msg = String.format("The command [%s] returned the error code [%d].",
                    commandLine(pb), retCode);

            throw new IOException(msg);
        }
        
        List<String> output = stdoutReaderThread.getLines();
        // Exactly one output line is accepted; none or several raise an IOException that includes
        // the full output.
        if (output.isEmpty() || (output.size() > 1)) {
            String msg = String.format("The command [%s] produced unexpected output [%s].",
                    commandLine(pb), stdoutReaderThread.getOutput());

            throw new IOException(msg);
        }

        return stdoutReaderThread.getLines().get(0);
    }
    
    private static String commandLine(ProcessBuilder pb)
    {
        // Joins the command items with a space after each, so the items rpm, -q and foo give the
        // text rpm -q foo with a trailing space; used only in error messages.
        StringBuilder sb = new StringBuilder();
        for (String item : pb.command()) {
            sb.append(item).append(' ');
        }
        
        return sb.toString();
    }
    
    /**
     * True exactly when getRPMManifest finds a regular file named rpm.manifest in the directory.
     */
    public static boolean hasRPMManifest(Path rpmDirPath) {
        if (getRPMManifest(rpmDirPath) != null) {
            return true;
        }
        
        return false;
    }
    
    public static boolean isRPM(Path rpm) throws IOException {
        // A missing or unreadable file raises an IOException from the stream instead of returning
        // false.
        try (InputStream input = new FileInputStream(rpm.toFile())) {

            byte[] lead_head = new byte[100];
            int len = lead_head.length;

            int n;
            int offset = 0;
            // read may return fewer bytes than asked, so reading repeats until 100 bytes are in or
            // the stream ends; once len reaches 0, read returns 0 and the loop stops.
            while ((n = input.read(lead_head, offset, len)) > 0) {
                offset += n;
                len -= n;
            }

            // A nonzero remainder means the file has fewer than 100 bytes, which is never treated
            // as an RPM.
            if (len != 0) {
                return false;
            }

            // Bytes 0 to 3 must match lead_magic and bytes 96 to 98 must match head_magic; any
            // mismatch returns false.
            if ((lead_head[0] == lead_magic[0]) &&
                (lead_head[1] == lead_magic[1]) &&
                (lead_head[2] == lead_magic[2]) &&
                (lead_head[3] == lead_magic[3]) &&
                (lead_head[96] == head_magic[0]) &&
                (lead_head[97] == head_magic[1]) &&
                (lead_head[98] == head_magic[2])) {
                
                return true;
            }
            
            return false;
        }
    }
    
    public static Path getRPMManifest(Path rpmDirPath) {
        Path rpmManifestPath = Paths.get(rpmDirPath.toString(),
                "rpm.manifest");      
        if (rpmManifestPath.toFile().isFile()) {
            return rpmManifestPath;            
        }
        
        return null;
    }

    public static RPMDescriptor getRPMDescriptor(Path rpm)
            throws InterruptedException, IOException 
    {
        // query depends with the unique format of which return value is multi-line.
        StringBuilder queryForm = new StringBuilder();
        // The format holds backslash-n escapes, which rpm expands into line breaks, so name,
        // version and release arrive as the first three lines and -R adds one line per requirement
        // after them.
        queryForm.append("%{NAME}").append("\\n")
                 .append("%{VERSION}").append("\\n")
                 .append("%{RELEASE}").append("\\n")
                 ;        
        
        ProcessBuilder pb = new ProcessBuilder("rpm", "-q", "--qf", 
                queryForm.toString(), "-R", "-p", rpm.toString());
        Process proc = pb.start();
                
        CommandStreamReader stderrReaderThread
                = new CommandStreamReader(
                        proc.getErrorStream());

        CommandStreamReader stdoutReaderThread
                = new CommandStreamReader(
                        proc.getInputStream());

        stderrReaderThread.start();
        stdoutReaderThread.start();

        proc.waitFor();
        
        stdoutReaderThread.join();
        stderrReaderThread.join();
        
        int retCode = -1;
        if ((retCode = proc.exitValue()) != 0) {
            String msg = String.format("The command [%s] returned the error code [%d].",
                    commandLine(pb), retCode);
            throw new IOException(msg);
        }
        
        final List<String> output = stdoutReaderThread.getLines();
        // Fewer than four lines means no requirement line followed the three header lines, which
        // is rejected as unexpected output.
        if (output.size() < 4) {
            String msg = String.format("The command [%s] produced unexpected output [%s].",
                    commandLine(pb), stdoutReaderThread.getOutput());

            throw new IOException(msg);
        }

        final String name = output.get(0);
        final String version = output.get(1);
        final String release = output.get(2);
        final List<String> requires = new ArrayList<String>();
        
        int index = 3;
        while (index < output.size()) {
            String rpmName = output.get(index);
            // File path requirements and rpmlib entries are skipped, since findRPM can only match
            // package names to other RPM files.
            if (rpmName.startsWith("/") || rpmName.startsWith("rpmlib")) {
                index++;
                continue;
            }

            // A version constraint is cut off at the first space, so foo >= 1.0 becomes foo.
            int pos = rpmName.indexOf(' ');
            if (pos != -1) {
                rpmName = rpmName.substring(0, pos);
            }
            
            // Any remaining name with a parenthesis, such as perl(Foo), is dropped rather than
            // added to requires.
            pos = rpmName.indexOf('(');
            if (pos != -1) {
                index++;
                continue;                
            }
            
            // Names are added in output order, and duplicates are kept.
            requires.add(rpmName);
            index++;
        }        
        
        return new RPMDescriptor(rpm, name, version, release, requires);
    }   
}
