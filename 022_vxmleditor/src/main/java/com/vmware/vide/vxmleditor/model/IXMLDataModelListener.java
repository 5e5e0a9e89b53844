package com.vmware.vide.vxmleditor.model;

/**
 * @brief This class defines a interface to react the XMLData Model changes.<p>
 * 
 * This interface has to be implemented by a class to receive XMLDataModel
 * changed notifications.<p>
 *
 */
public interface IXMLDataModelListener {

   /**
    * ModelChanged event defines
    */
   final public int EVENT_TEXTDOC_UPDATED = 1;
   final public int EVENT_EDITOR_INPUT_UPDATED = 2;
   final public int EVENT_INPUT_SAVED = 3;
   final public int EVENT_EDITOR_ITEM_ADDED = 4;
   final public int EVENT_EDITOR_ITEM_REMOVED = 5;
   
   /**
    * User should implement this method to receive update from XMLData model
    * 
    * @param eventID     - Model changed event ID defines
    * @param data        - Object related to the event
    */
   public void modelChanged(int eventID, Object data);
}
