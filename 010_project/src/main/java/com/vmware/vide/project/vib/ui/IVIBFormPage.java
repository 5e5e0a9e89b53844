/*
 * Defines what a form page must offer its widget blocks: a dirty flag, access to its editor and
 * file info, and a set of properties whose input is currently invalid.
 */
package com.vmware.vide.project.vib.ui;

import com.vmware.vide.project.vib.VIBFileInfo;
import com.vmware.vide.project.vib.VIBProperty;

import java.util.Set;

public interface IVIBFormPage {
   public void setDirty (boolean dirty);
   public VIBEditor getVIBEditor();
   public VIBFileInfo getVIBFileInfo();
   public void addErrorOnPage(VIBProperty prop) ;
   public void removeErrorOnPage(VIBProperty prop) ;
   public Set<VIBProperty> getErrorSet();
}
