package com.vmware.vide.p2action;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes symlink <path>
 */
public class UnlinkAction extends ProvisioningAction {

   private static final Logger logger = LoggerFactory.getLogger (UnlinkAction.class);

   private static final String ID = "unlink";

   private static class SymlinkPair {
      public final Path TARGET;
      public final Path LINK;

      public SymlinkPair(Path target, Path link) {
         TARGET = target;
         LINK = link;
      }
   }

   private List<SymlinkPair> unlinkedLinks = new ArrayList<SymlinkPair>(1);

   /**
    * Log error then create the appropriate IStatus to indicate an error.
    * @param message Error message
    * @param e exception, may be null
    * @return IStatus configured
    */
   private static IStatus logAndCreateStatusError(String message, Throwable e) {
      logger.error(message, e);
      return new Status(IStatus.ERROR, "com.vmware.vide.p2action", message);
   }

   /**
    * Execute: Removes the symlink at <path>.
    *
    * <p> Parameters:
    * <ul>
    * <li> path:  absolute path of symlink to be removed/unlinked.
    * </ul>
    *
    * @param parameters A map of parameters to pass to unlink a symlink.
    * @return IStatus indicating the results.
    */
   public IStatus execute(Map<String, Object> parameters) {
      String pathString =  (String) parameters.get("path");
      if (pathString == null)
         return new Status(IStatus.ERROR, "com.vmware.vide.p2action", 0, formatParamErrorMessage("path"), null);

      Path link;
      try {
         link = Paths.get(pathString);
      } catch (InvalidPathException e) {
         return logAndCreateStatusError("Invalid path string passed to unlink: '" +
                                        pathString + "'.",
                                        e);
      }

      if (Files.isSymbolicLink(link)) {
         try {
            Path target = Files.readSymbolicLink(link);
            logger.info("Unlinking '{}'", link);
            Files.delete(link);
            unlinkedLinks.add(new SymlinkPair(target, link));
         } catch (IOException e) {
            logger.error("Exception while trying to unlink '{}'. Happily ignoring.", link, e);
         }
      } else {
         logger.info("Attempt to unlink '{}' which is not a symlink.  Happily ignoring.", link);
      }

      return Status.OK_STATUS;
   }

   /**
    * Replace a symlink previously unlinked.
    *
    * <p> Parameters:
    * <ul>
    * <li> path: absolute path to symlink to be replaced. Only a symlink
    *            unlinked by this action at that path is recreated.
    * </ul>
    *
    * @param parameters A map of parameters to pass to unlink a symlink.
    * @return IStatus indicating the results.
    */
   public IStatus undo(Map<String, Object> parameters) {
      String pathString =  (String) parameters.get("path");
      if (pathString == null)
         return new Status(IStatus.ERROR, "com.vmware.vide.p2action", 0, formatParamErrorMessage("path"), null);

      Path link;
      try {
         link = Paths.get(pathString);
      } catch (InvalidPathException e) {
         return logAndCreateStatusError("Invalid path passed to unlink: '" +
                                        pathString + "'.",
                                        e);
      }

      for (SymlinkPair p : unlinkedLinks) {
         if (p.LINK.equals(link)) {
            return createSymlink(p);
         }
      }
      return Status.OK_STATUS;
   }

   /**
    * Format an error message about a required parameter null or missing.
    */
   private String formatParamErrorMessage(String paramName) {
      return new StringBuilder("Parameter ")
      .append(paramName)
      .append(" is not set in the p2.inf call to ")
      .append(ID)
      .toString();
   }

   /**
    * Recreate the symbolic link, deleting any existing symlink at its location first.
    */
   private IStatus createSymlink(SymlinkPair p) {
      try {
         if (Files.isSymbolicLink(p.LINK)) {
            try {
               Files.delete(p.LINK);
            } catch (IOException e) {
               logger.error("Exception while trying to unlink '{}'. Happily ignoring.", p.LINK, e);
            }
         }

         Files.createSymbolicLink(p.LINK, p.TARGET);
         logger.info("unlink created symlink due to undo: '{}' > '{}'", p.LINK, p.TARGET);
      } catch (Exception e) {
         return logAndCreateStatusError(
            "Exception creating symlink link='" + p.LINK + "' existing='" + p.TARGET + "'.", e);
      }

      return org.eclipse.core.runtime.Status.OK_STATUS;
   }
}
