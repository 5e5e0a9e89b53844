/*
 * A scrollable panel builds one UserInputWidget for each user input in a VIBData definition,
 * either in the declared order or sorted by full title, and sums up their validation state.
 * createUserInputs first disposes the previous widgets, then creates the new ones and links each
 * widget to the widgets named in its enable conditions. It then fires each widget's state once and
 * sizes the scroll area. Modify events from widgets recompute the cached status and are passed on
 * to this composite's listeners. The hasInputGroup methods and allInputGroupNormal read the cached
 * value and compute it only when none exists yet.
 */
package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.vib.UserInput;
import com.vmware.vide.project.config.vib.UserInputEnableCondition;
import com.vmware.vide.project.config.vib.VIBData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * This class creates the UserInputWidget based on the userinputs
 * configurations defined in VIBData.
 */
public class UserInputGroupComposite extends ScrolledComposite {
   /**
    * Plug-in log, used for widgets that fail to build and for enable conditions that name a
    * missing input.
    */
   private static final ILog logger = ProjectPlugin.getDefault().getLog();
   /**
    * The sort rule is compared ignoring case; null or any other value keeps the order the map was
    * built in.
    */
   private static final String SORTRULE_TITLE = "title";
   private final Composite inputcomposite;
   /**
    * Holds only widgets that were built and reported themselves valid, in creation order.
    */
   private final ArrayList<UserInputWidget> curinputwidgets = new ArrayList<>();
   /**
    * One of "error", "warning", "informational" or "normal"; null until getInputGroupStatus first
    * runs.
    */
   private String inputgroupstatus = null;

   /**
    * Reset to false by cleanUserInputs and returned by isInputDataUpdated.
    */
   private boolean inputdataupdated = false;

   public UserInputGroupComposite(Composite parent, int style) {
      super(parent, style);
      setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      setLayout(new GridLayout(1, false));
      setExpandHorizontal(true);
      setExpandVertical(true);

      // The inner composite is the scrolled content, and every widget is created inside its
      // three-column grid.
      inputcomposite = new Composite(this, SWT.RESIZE);
      setContent(inputcomposite);
      inputcomposite.setLayout(new GridLayout(3, false));

   inputcomposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

   inputcomposite.setFont(parent.getFont());
   // Only UserInputWidgetEvent events are handled. The status is recomputed first, so listeners on
   // this scrolled composite, which receive the same event, read the new status.
   inputcomposite.addListener(SWT.Modify, new Listener(){
      @Override
      public void handleEvent(Event event) {
         if(event instanceof UserInputWidget.UserInputWidgetEvent){
            getInputGroupStatus(true);
            inputcomposite.getParent().notifyListeners(SWT.Modify, event);
         }
      }
   });

      // Minimum size is the parent's width less both borders by 80 pixels high; createUserInputs
      // replaces it with the summed widget size.
      setMinSize(new Point((parent.getSize().x - (parent.getBorderWidth() * 2)), 80));
      setVisible(true);
   }

   public UserInputGroupComposite(Composite parent) {
      // The default style adds both scroll bars and a border.
      this(parent, (SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER));
   }

   public void createUserInputs(VIBData vibdata, Map<String, String> properties, String qualifier, Map<QualifiedName,String> persistentProp) {
      createUserInputs(vibdata.getUserInputs(), properties, vibdata.getSortRule(),qualifier,persistentProp);
   }
   
   public void createUserInputs(LinkedHashMap<String, UserInput> inputs, Map<String, String> properties, String sortrule, String qualifier, Map<QualifiedName,String> persistentProp) {
      // The old widgets are disposed before anything else, so a null or empty map leaves the panel
      // empty and hidden.
      cleanUserInputs();

      if (inputs == null || inputs.size() == 0) {
         inputcomposite.setVisible(false);
         setVisible(false);

         return;
      }

      Map<String, UserInput> sortedinputs = getSortedUserInput(inputs, sortrule);

      for (UserInput input : sortedinputs.values()) {
         // A widget that throws or reports itself invalid is left out, and its input is not marked
         // enabled. Exceptions are written to the plug-in log.
         try {
            UserInputWidget inputwidget = new UserInputWidget(inputcomposite, input, properties, qualifier, persistentProp, this);
            if (!inputwidget.isWidgetValid()) {
               continue;
            }

            curinputwidgets.add(inputwidget);
            input.setEnabled(true);
         } catch (Exception e) {
            String msg = String.format("Userinput [%s] could not be created.", input.getTitle());
            logger.log(new Status(Status.ERROR, "com.vmware.vide.project", msg, e));
         }
      }

      Iterator<UserInputEnableCondition> itor;

      // For each enable condition, the first widget whose input title equals the condition's title
      // gets the dependent widget as a state-change listener.
      for (UserInputWidget inputWidget : curinputwidgets) {
         UserInput input = inputWidget.getInputData();
         if (input.hasEnableConditions()) {
            itor = input.getEnableConditions().iterator();
            while (itor.hasNext()) {
               UserInputEnableCondition condition = itor.next();
               boolean found = false;
               for (UserInputWidget widget : curinputwidgets) {
                  if (condition.getTitle().equals(widget.getInputData().getTitle())) {
                     widget.addStateChangeListener(inputWidget);
                     found = true;
                     break;
                  }
               }

               // A condition that names no built widget, including an input skipped above, is
               // logged and removed from the input's own condition list.
               if (!found) {
                  String msg = String.format(
                        "Userinput [%s] specifies missing title [%s] in %s element.",
                        inputWidget.getInputData().getTitle(), condition.getTitle(),
                        "enable_when");
                  logger.log(new Status(Status.ERROR, "com.vmware.vide.project", msg));
                  // Removing through the iterator keeps the while loop valid while the list is
                  // being walked.
                  itor.remove();
               }
            }
         }
      }

      // Runs only after every link exists, so each listener registered above gets an initial
      // notification.
      for (UserInputWidget widget : curinputwidgets) {
         widget.fireStateChanged();
      }

      setMinSize(getCurrentInputGroupSize());
      setVisible(true);
      inputcomposite.setVisible(true);
      inputcomposite.layout();
      inputcomposite.pack(true);
   }

   /**
    * After input items are loaded, the composite size is potentially bigger
    * than its parent before layout() is applied.
    * 
    * @return the height of the loaded input items minus the current height:
    *         <0, smaller than the container
    *         =0, exactly fits the container
    *         >0, cannot be fully shown in the container
    */
   public int getHeightGap() {
      // Example: an area 300 pixels high with three widgets 90 pixels high gives 3 × (90 + 7) =
      // 291, so the gap is -9.
      Point size = getSize();
      Point point = getCurrentInputGroupSize();
      return point.y - size.y;
   }
   
   public void updateDefaultValueOfUserInputs(Map<String, String> properties) {
      // The list is final and created with the object, so it is never null; the empty check only
      // skips the loop.
      if (curinputwidgets == null || curinputwidgets.size() == 0)
         return;

      for (UserInputWidget widget : curinputwidgets) {
         widget.updateDefaultValueOfUserInput(properties);
      }
   }

   public boolean isInputDataUpdated() {
      return inputdataupdated;
   }

   /**
    * Precedence is error, then warning, then informational, then normal. The loop stops at the
    * first error, since nothing outranks it. Example: a warning widget followed by an error widget
    * gives "error"; no widgets gives "normal".
    */
   public String getInputGroupStatus(boolean refresh) {
      if (refresh || inputgroupstatus == null) {
         boolean haserror = false;
         boolean haswarning = false;
         boolean hasinformational = false;

         for (UserInputWidget widget : curinputwidgets) {
            if (widget.getInputData().isInputValueError()) {
               haserror = true;
               break;
            } else if (widget.getInputData().isInputValueWarning()) {
               haswarning = true;
            } else if (widget.getInputData().isInputValueInformational()) {
               hasinformational = true;
            }
         }

         if (haserror) {
            inputgroupstatus = "error";
         } else if (haswarning) {
            inputgroupstatus = "warning";
         } else if (hasinformational) {
            inputgroupstatus = "informational";
         } else {
            inputgroupstatus = "normal";
         }
      }

      return inputgroupstatus;
   }

   /**
    * Reads the cached status; it is computed only if it has never been computed.
    */
   public boolean hasInputGroupError() {
      return getInputGroupStatus(false).equals("error");
   }

   public boolean hasInputGroupWarning() {
      return getInputGroupStatus(false).equals("warning");
   }

   public boolean hasInputGroupInformational() {
      return getInputGroupStatus(false).equals("informational");
   }

   public boolean allInputGroupNormal() {
      return getInputGroupStatus(false).equals("normal");
   }

   /**
    * Sort the user inputs if needed.
    */
   private Map<String, UserInput> getSortedUserInput(final LinkedHashMap<String, UserInput> inputs, String sortrule) {      
      // The TreeMap orders keys by their inputs' full titles and breaks ties by key, because a
      // compare result of 0 would merge two inputs. Example: keys "b" and "a" that both have the
      // title "Port" are kept in the order "a", "b".
      if (sortrule != null && sortrule.equalsIgnoreCase(SORTRULE_TITLE)) {
         TreeMap<String, UserInput> titleSort = new TreeMap<String, UserInput>(new Comparator<String>() {
            @Override
            public int compare(String k1, String k2) {
               int result = inputs.get(k1).getFullTitle().compareTo(inputs.get(k2).getFullTitle());
               return result != 0 ? result : k1.compareTo(k2);
            }
         });
         titleSort.putAll(inputs);
         
         return titleSort;
      }

      return inputs;
   }

   /**
    * Widgets are disposed first, then every child control still under the inner composite, and
    * then the list is cleared.
    */
   private void cleanUserInputs() {
      if (curinputwidgets != null && curinputwidgets.size() > 0) {
         for (UserInputWidget widget : curinputwidgets) {
            widget.dispose();
         }
      }

      Control[] controls = inputcomposite.getChildren();
      if (controls != null && controls.length > 0) {
         for (int i = 0; i < controls.length; i++) {
            controls[i].dispose();
         }
      }

      curinputwidgets.clear();
      inputdataupdated = false;
   }

   private Point getCurrentInputGroupSize() {
      int height = 0;
      int width = 0;
      // A fixed 7-pixel gap is added for each widget; the width is that of the widest widget.
      int border = 7;

      for (UserInputWidget widget : curinputwidgets) {
         Point size = widget.getSize();
         
         if (size.x > width) {
            width = size.x; 
         }
         
         height += (size.y + border); 
      }

      return new Point(width, height);
   }
   
   /**
    * Returns the live list rather than a copy, so callers see later rebuilds and can change it.
    */
   List<UserInputWidget> getCurrentInputWidgets() {
      return curinputwidgets;
   }

}
