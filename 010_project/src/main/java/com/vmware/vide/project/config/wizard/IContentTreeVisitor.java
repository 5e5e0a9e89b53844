package com.vmware.vide.project.config.wizard;

/**
 * Used by AbstractContent.accept. An exception from visit aborts the whole walk.
 */
public interface IContentTreeVisitor {
   /**
    * Returns true if the visitor should continue visiting children elements in
    * the content tree.
    */
   public boolean visit(AbstractContent data) throws Exception;
}
