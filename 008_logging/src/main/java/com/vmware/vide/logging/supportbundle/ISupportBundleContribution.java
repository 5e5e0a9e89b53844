package com.vmware.vide.logging.supportbundle;

import java.io.InputStream;

/**
 * <p>
 * An {@link ISupportBundleContribution} represents the external state that the encapsulating ISBC container represents.
 * This state may represent log files, text files, etc. Each resulting resource is stored in a new entry in a zip
 * located on the user's file system.
 * <p>
 * The name and description methods of each contribution should be a different and easily-human-readable values. These
 * values are displayed interactively when the user is requesting a bundle to copied.
 * <p>
 * The input stream returned should be the absolute current state of the resource. Streams should be self-contained, in
 * that any processed values should be decoupled from the parent. An ISBC that provides a text file for analysis should
 * return an {@link InputStream} that is safe to be used once per call, regardless if the backing file handle does not
 * exist.
 * <p>
 * The ISBC interface does not provide support for any manner of encryption.
 */
public interface ISupportBundleContribution {

   /**
    * Human-readable string used to indicate the information that is represented by the input stream contribution.
    * 
    * @return String description text.
    */
   String getDescription();

   /**
    * Human-readable string used to indicate the information that is represented by the input stream contribution.
    * 
    * @return String name text.
    */
   String getName();

   /**
    * The input contribution current state values. Invoking this method should have no state changes on the backing data.
    * 
    * @return {@link InputStream} object containing the internal state of the contributor, or null on failure.
    * 
    * @see InputStream
    */
   InputStream getInputStream();
}
