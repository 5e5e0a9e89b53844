/*
 * Works out which RPM files must be installed, and in what order, for a list of files in one
 * directory, and which requirements nothing can satisfy. calculate walks each listed file and,
 * depth first, every uninstalled package it requires, storing an RPMState per file path. Providers
 * of a required name are looked up among the repository directories. Descriptors, installed flags
 * and states are cached in maps shared across calls, so each file is queried and each
 * name-version-release is checked with rpm at most once. getRPMListToBeinstalled and getUnresolved
 * only read the stored states, so they depend on calculate having run first.
 */
package com.vmware.vide.p2action.rpm;

import com.vmware.vide.p2action.P2ActionPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

public class RPMInstallActionDependency {
    
    private static final ILog logger = P2ActionPlugin.getInstance().getLog();

    /**
     * Result of calculate for one file: whether its own package is installed, the required names
     * with no provider found, and the provider descriptors not yet installed; visited stops
     * calculate from walking the same file twice.
     */
    public class RPMState { 
        RPMDescriptor descriptor;
        Boolean installed;
        List<String> unresolvedRpms;
        List<RPMDescriptor> toBeInstalled;
        boolean visited = false;
        
        public RPMState(RPMDescriptor descriptor, boolean installed,
                List<String> unresolvedRpms,
                List<RPMDescriptor> toBeInstalled) {
            this.descriptor = descriptor;
            this.installed = installed;
            this.unresolvedRpms = unresolvedRpms;
            this.toBeInstalled = toBeInstalled;            
            this.visited = false;
        }
        
        public RPMDescriptor descriptor() { return descriptor; }
        public boolean isInstalled() { return installed; }
        public List<String> unresolvedRequires() { return unresolvedRpms; }
        public boolean isVisited() { return visited; }
        public void markVisited() { visited = true; }
    }
    
    private final Path iuRpmDirPath;
    private final List<String> rpmFileNames;
    private final List<Path> artifactRpmRepositories;
    
    /**
     * Caches rpm -q results per name-version-release, so equal RPMProvide values from different
     * files share one query.
     */
    private final Map<RPMProvide, Boolean> provideInstalled = 
            new HashMap<RPMProvide, Boolean>(); 
    
    /**
     * Keyed both by file Path and by package name String; the name key holds the first descriptor
     * loaded for that name, and later files with the same name map to that same descriptor.
     */
    private final Map<Object, RPMDescriptor> rpmDescriptors = 
            new HashMap<Object, RPMDescriptor>();

    /**
     * States stored by calculate, keyed by the file path of the state's descriptor.
     */
    private final Map<Path, RPMState> rpmStates = 
            new HashMap<Path, RPMState>();
    
    /**
     * Paths whose dependencies are currently being added by addToBeInstalled.
     */
    private final Set<Path> addingRPMs = new HashSet<Path>();
    
    public RPMInstallActionDependency(Path iuRpmDirPath, List<String> rpmFileNames,
            List<Path> artifactRpmRepositories) {
        this.iuRpmDirPath = iuRpmDirPath;
        this.rpmFileNames = rpmFileNames;
        this.artifactRpmRepositories = artifactRpmRepositories;
    }

    /**
     * Stops at the first listed file whose calculation fails; an IOException becomes an ERROR
     * CoreException whose message is followed by the cause message in brackets, and an
     * interruption becomes a CANCEL.
     */
    public void calculate() throws CoreException
    {
        try {
            for (String rpmFileName : rpmFileNames) {
                Path rpmPath = Paths.get(iuRpmDirPath.toString(), rpmFileName);
                calculate(rpmPath);
            }
        }
        catch (IOException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "Faild to calculate the dependencies of the rpms.";
            }
            
            if ((e.getCause() != null) && (e.getCause().getMessage() != null)) {
                msg = String.format("%s [%s].", msg, e.getCause().getMessage());
            }
            
            throw new CoreException(new Status(Status.ERROR,
                    "com.vmware.vide.p2action", msg, e));
        }
        catch (InterruptedException e) {
            final String msg = "Canceled calcurating the rpm dependencies.";
            
            throw new CoreException(new Status(Status.CANCEL,
                    "com.vmware.vide.p2action", msg, e));
        }
    }
    
    private void calculate(Path rpmPath) 
            throws InterruptedException, IOException
    {
        try {
            RPMState rpmState = getRPMState(rpmPath);
            if (rpmState == null) {
                return;
            }
            
            // The state is stored and marked before its dependencies are visited, so in a cycle
            // where A requires B and B requires A, the walk ends when B reaches A's stored,
            // visited state.
            if (rpmState.isVisited() == false) {
                rpmStates.put(rpmState.descriptor.filePath(), rpmState);
                
                rpmState.markVisited();

                // visit all dependency nodes and calculate those nodes
                for (RPMDescriptor desc : rpmState.toBeInstalled) {
                    calculate(desc.filePath());
                }
            }
        } catch (IOException e) {
            String msg = String.format(
                    "Failed to calculate the dependencies and status of the rpm [%s].", 
                    rpmPath.toString());
            // Each recursion level wraps the failure again with its own path, so the top message
            // names the listed file and the cause chain leads down to the failing dependency.
            throw new IOException(msg, e);
        }                
    }
    
    private RPMState getRPMState(Path rpmPath)
            throws InterruptedException, IOException
    {
        // A stored state is reused; otherwise a new one is built, and storing it is left to
        // calculate.
        RPMState state = rpmStates.get(rpmPath);
        if (state != null) {
            return state;
        }
        
        RPMDescriptor descriptor = getRPMDescriptor(rpmPath);
        if (descriptor == null) {
            return null;
        }
        
        List<String> unresolved = new ArrayList<String>();
        List<RPMDescriptor> toBeInstalled = new ArrayList<RPMDescriptor>();        
        
        // Each required name is matched to a provider file by name only; installed providers are
        // dropped, uninstalled ones go to toBeInstalled, and names without a provider go to
        // unresolved.
        for (String req : descriptor.requires) {
            RPMDescriptor desc = findRPM(req);
            if (desc != null) {
                if (isInstalled(desc)) {
                    continue; // already installed
                }
                else {
                    toBeInstalled.add(desc);
                }
            }
            else {    
                // no known package resolves the requires.
                unresolved.add(req);
            }                
        }
        
        return new RPMState(descriptor, isInstalled(descriptor), 
                unresolved, toBeInstalled);
    }    
    
    private RPMDescriptor findRPM(String rpmName) 
            throws InterruptedException
    {
        // Only names of descriptors already loaded are in the cache. Other names trigger a scan of
        // every repository directory in list order, and the first RPM file whose name matches
        // wins.
        RPMDescriptor desc = rpmDescriptors.get(rpmName);
        if (desc != null) {
            return desc;
        }
        
        for (Path rpmDirPath : artifactRpmRepositories) {
            if (rpmDirPath.toFile().isDirectory() == false) {
                continue;
            }

            for (File f : rpmDirPath.toFile().listFiles()) {
                try {
                    if (RPMUtil.isRPM(f.toPath()) == false) {
                        continue;
                    }

                    // Non-matching files are still loaded and cached under their names, so later
                    // lookups of those names need no scan.
                    desc = getRPMDescriptor(f.toPath());
                    if (rpmName.equals(desc.name()) == false) {
                        continue;
                    }
                    
                    return desc;
                } catch (IOException e) {
                    String msg = String.format(
                            "Failed to get the descriptor for the rpm [%s].",
                            f.toPath().toString());
                    logger.log(new Status(Status.ERROR, "com.vmware.vide.p2action",
                            msg, e));
                }
            }
        }
        
        return null;
    }
    
    private RPMDescriptor getRPMDescriptor(Path rpmPath)
            throws InterruptedException, IOException
    {
        RPMDescriptor descriptor = rpmDescriptors.get(rpmPath);
        if (descriptor == null) {
            descriptor = RPMUtil.getRPMDescriptor(rpmPath);
            // When another file with the same package name was loaded before, that earlier
            // descriptor is returned for this path too, so its filePath may differ from rpmPath.
            if (rpmDescriptors.containsKey(descriptor.name())) {
                descriptor = rpmDescriptors.get(descriptor.name());
                rpmDescriptors.put(rpmPath, descriptor);
            }
            else {
                rpmDescriptors.put(rpmPath, descriptor);
                rpmDescriptors.put(descriptor.name(), descriptor);
            }
        }
        return descriptor;
    }
    
    private boolean isInstalled(RPMDescriptor desc) 
            throws InterruptedException, IOException
    {
        RPMProvide provide = desc.provide();
        if (provideInstalled.containsKey(provide)) {
            return provideInstalled.get(provide);
        } 
        else {
            boolean b = RPMUtil.isRPMInstalled(provide.fullName);
            provideInstalled.put(provide, b);
            return b;
        }
    }
    
    private void addToBeInstalled(RPMDescriptor desc, 
            LinkedHashSet<Path> toBeInstalled)
    {
        // Adds dependencies before the package itself: if A requires B and B requires C, the set
        // receives C, B, A. A file with no stored state is added without looking at its
        // dependencies.
        RPMState state = rpmStates.get(desc.filePath());
        if (state != null) {
            if (state.isInstalled()) {
                return;
            }
            
            // A package whose dependencies are already being added is skipped here.
            if (addingRPMs.add(desc.filePath()) == false) {
                return;
            }
            
            // if state is null, it means a requires was not exist.
            // inform the unresolved state to user and user has to 
            // take an action to resolve it.
            for (RPMDescriptor d : state.toBeInstalled) {
                addToBeInstalled(d, toBeInstalled);
            }
            addingRPMs.remove(desc.filePath());
        }
        
        // The LinkedHashSet keeps the first insertion, so a package reached from several
        // dependents appears once, at its earliest position.
        toBeInstalled.add(desc.filePath());
    }
    
    /**
     * Files that are not RPMs, have no stored state or are already installed are skipped; the
     * first IOException aborts with an ERROR and an interruption aborts with a CANCEL.
     */
    public List<Path> getRPMListToBeinstalled()
            throws CoreException 
    {
        LinkedHashSet<Path> toBeInstalled = new LinkedHashSet<Path>();
        
        for (String rpmFileName : rpmFileNames) {
            Path rpmPath = Paths.get(iuRpmDirPath.toString(), rpmFileName);
            try {
                if (RPMUtil.isRPM(rpmPath) == false) {
                    continue;
                }
                
                RPMDescriptor desc = getRPMDescriptor(rpmPath);
                RPMState state = rpmStates.get(desc.filePath());
                if (state == null) {
                    // may be a bug. log it
                    final String msg = String.format(
                            "Could not find the status of RPM [%s]. The rpm will not be installed.",
                            rpmPath.toString());
                    logger.log(new Status(Status.ERROR,
                            "com.vmware.vide.p2action", msg));
                    continue;
                }
                else if (state.isInstalled()) {
                    continue;
                }
                
                addToBeInstalled(desc, toBeInstalled);
            }
            catch (IOException e) {
                String msg = String.format(
                        "Could not get the information of the rpm [%s].",
                        rpmPath.toString());
                throw new CoreException(new Status(Status.ERROR,
                        "com.vmware.vide.p2action", msg, e));
            } 
            catch (InterruptedException e) {
                throw new CoreException(new Status(Status.CANCEL,
                        "com.vmware.vide.p2action", "Canel getting rpm list to be installed.", e));
            }   
        }
        
        List<Path> rpms = new ArrayList<Path>();
        rpms.addAll(toBeInstalled);
        return rpms;
    }

    public List<RPMState> getUnresolved()
    {
        List<RPMState> unresolved = new ArrayList<RPMState>();
        
        for (String rpmFileName : rpmFileNames) {
            Path rpmPath = Paths.get(iuRpmDirPath.toString(), rpmFileName);
            RPMState state = rpmStates.get(rpmPath);
            // States are looked up by the listed path itself, and files without a state or without
            // unresolved names are left out.
            if ((state == null) || state.unresolvedRpms.isEmpty()) {
                continue;
            }
            
            unresolved.add(state);
        }
        return unresolved;
    }
}
