package com.vmware.vide.project.config.wizard;

/**
 * Used by AbstractContent.wind. It is called on the start node, then on each ancestor in turn.
 */
public interface IWindVisitor {
   /**
    * Returns true if the visitor should continue visiting parent elements in
    * the content tree beyond this point.
    */
   public boolean visit(AbstractContent data);
}
