package com.vmware.vide.vlogbrowser.core.parser;

public interface IParserFileListener {
   /**
    * Called, in the parsing thread, after each file of the log has been parsed.
    */
   void done(ParserEvent event);
}
