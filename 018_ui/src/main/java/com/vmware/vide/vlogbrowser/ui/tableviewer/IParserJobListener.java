/*
 * Callbacks fired as parser jobs are scheduled, run and finish.
 */
package com.vmware.vide.vlogbrowser.ui.tableviewer;

import java.util.List;

public interface IParserJobListener {
   void parserScheduled();

   void parserRunning();

   void parserDone(List<Object> editor);
}
