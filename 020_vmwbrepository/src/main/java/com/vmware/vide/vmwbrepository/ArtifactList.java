package com.vmware.vide.vmwbrepository;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element "artifacts" of artifact listings and dependency lists. Each "artifact" child
 * becomes one Artifact; an empty list leaves getArtifacts() null.
 */
@XmlRootElement(name = "artifacts")
public class ArtifactList {

   List<Artifact> artifacts;

   @XmlElement(name = "artifact")
   public List<Artifact> getArtifacts() {
      return artifacts;
   }

   public void setArtifacts(List<Artifact> value) {
      this.artifacts = value;
   }
}
