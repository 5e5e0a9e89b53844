/*
 * A wizard page shows a tree of project categories with a filter box, while subclasses supply the
 * root elements and react to selection. createControl builds a container and hands it to
 * createList, which wires a TreeViewer to a content provider, label provider, selection listener,
 * sorter, hover tooltip and filter. The content provider asks getCategoryElements for the roots
 * each time the viewer refreshes. Pressing Return in the filter field refreshes the viewer, which
 * runs the filter again against the current text. Subclasses switch the Next button through
 * nextButtonAvailable, and canFlipToNextPage reports that flag to the wizard.
 */
package com.vmware.vide.project.wizard.ui;

import com.vmware.vide.project.config.wizard.AbstractContent;
import com.vmware.vide.project.config.wizard.IContentTreeVisitor;
import com.vmware.vide.project.config.wizard.WizardCategory;
import com.vmware.vide.project.config.wizard.project.ProjectData;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public abstract class SelCategoryPage extends WizardPage
{
   /**
    * The '&' marks 'A' as the mnemonic; createList reads the character after the first '&' and
    * uses it to move focus to the tree.
    */
   private static final String CATLIST_TITLE = "&Available project types :";
   /**
    * Shown as the only tree row when getCategoryElements returns an empty array.
    */
   private static final String CATLIST_ERROR = "No available VMware development kit";
   
   /**
    * Assigned in createList, so it stays null until createControl has run; the label, filter and
    * tooltip listeners dereference it.
    */
   protected TreeViewer categorylist;
   /**
    * These are instance copies of the constants, so a subclass can assign other text after calling
    * this constructor and before createControl reads them.
    */
   protected String catlist_title;
   protected String catlist_error;
   
   /**
    * Called by the listener from getDefaultSelectionChangedList on every selection change in the
    * tree.
    */
   abstract public void selectionChanged_CategoryList(SelectionChangedEvent event);
   
   /**
    * Supplies the tree's top-level elements on every refresh; the result must not be null, because
    * the content provider reads its length directly.
    */
   abstract public Object[] getCategoryElements();
   
   protected SelCategoryPage(String pageName, String title, String description) 
   {
      super(pageName);
      setTitle(title);
      setDescription(description);
      
      catlist_title = CATLIST_TITLE;
      catlist_error = CATLIST_ERROR;
   }
   
   /**
    * The container fills the parent and is registered with setControl before the list is built
    * inside it.
    */
   public void createControl(Composite parent) 
   {
      Composite container = new Composite(parent, SWT.NULL);
      setControl(container);
      container.setLayout(new GridLayout());
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
      
      createList(container);
   }
   
   // the flag to mark if next button can be clickable
   private boolean is_next_available;
   /**
    * The wizard calls this to enable Next; the flag starts false, so Next stays disabled until a
    * subclass turns it on.
    */
   public boolean canFlipToNextPage() 
   {
      return is_next_available;
   }
   
   /**
    * Returns early when the value is unchanged, so updateButtons runs only on a real change; the
    * page must already belong to a wizard with a container.
    */
   public void nextButtonAvailable(boolean available)
   {
      if ( available == is_next_available ) return;
      
      is_next_available = available;
      getWizard().getContainer().updateButtons();
   }

/***************************************************************************
 *  Get current selected WizardCategory
 */
   
   public WizardCategory getWizardCategoryFromSelection(SelectionChangedEvent event) 
   {
      // Only tree selections are examined, and only the first selected item counts; a non-category
      // item such as the error string gives null.
      if (event.getSelection() instanceof TreeSelection)
      {
          TreeSelection selection = (TreeSelection)event.getSelection();
          Object sel = selection.getFirstElement();
          if (sel instanceof WizardCategory)
              return (WizardCategory)sel;
      }
      return null;
  }

   /**
    * Null when the first selected item is not a WizardCategory; otherwise the category's project
    * data is returned as it is.
    */
   public ProjectData getProjectDataFromSelection(SelectionChangedEvent event)
   {
      WizardCategory category = getWizardCategoryFromSelection(event);
      if ( category != null )
         return category.getProjectData();
      return null;
   }

/***************************************************************************
 *  Creates the category list
 */ 
   private Text filterText;
   private void createList(Composite workArea) 
   {
      // Header row of three equal-width columns: the list title, the "Filter:" label and the
      // filter text field.
      Composite comp = new Composite(workArea, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.numColumns = 3;
      layout.makeColumnsEqualWidth = true;
      comp.setLayout(layout);
      GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
      comp.setLayoutData(gd);

      Label title = new Label(comp, SWT.NONE);
      title.setText(catlist_title);
      // Example: "&Available..." gives index 0 and mnemonic 'a'; the bounds check skips a trailing
      // '&' that has no character after it.
      int index = catlist_title.indexOf('&');
      if (index != -1 && index + 1 < catlist_title.length())
      {
         final char titleMnemonic = Character.toLowerCase(catlist_title.charAt(index + 1));
         title.addTraverseListener(new TraverseListener() 
         {
            public void keyTraversed(TraverseEvent e) 
            {
               // On a mnemonic match, doit is set to false to cancel the normal traversal, and
               // focus is sent straight to the tree.
               if ( e.detail == SWT.TRAVERSE_MNEMONIC  &&  e.character == titleMnemonic ) 
               {
                  e.doit = false;
                  categorylist.getTree().setFocus();
               }
            }
         });
      }
      
      //filter text box
      Label l = new Label(comp, SWT.NULL);
      l.setText("F&ilter:");
      gd = new GridData(SWT.END, SWT.CENTER, true, false);
      l.setLayoutData(gd);
      final Text t = new Text(comp, SWT.SINGLE | SWT.BORDER);
      gd = new GridData(SWT.FILL, SWT.NONE, true, false);
      t.setLayoutData(gd);
      t.setText("");
      
      filterText = t;
      
      // Filtering happens only when Return is pressed; typing alone does not refresh the viewer.
      t.addTraverseListener(new TraverseListener() 
      {
         public void keyTraversed(TraverseEvent e) 
         {
            if ( e.detail == SWT.TRAVERSE_RETURN ) 
            {
               // Cancelling the Return traversal stops it from going on to the dialog, so only the
               // refresh below takes place.
               e.doit = false;
               
               categorylist.refresh();
            }
         }
      });

      // The second row holds the tree, which fills all remaining space.
      Composite listComposite = new Composite(workArea, SWT.NONE);
      layout = new GridLayout();
      layout.numColumns = 2;
      layout.marginWidth = 0;
      layout.makeColumnsEqualWidth = false;
      listComposite.setLayout(layout);
      listComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      
      //Create List
      categorylist = new TreeViewer(listComposite, SWT.BORDER);
      categorylist.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      categorylist.setContentProvider(getDefaultTreeContentProvider());
      categorylist.setLabelProvider(getDefaultLabelProvider());
      categorylist.addSelectionChangedListener(getDefaultSelectionChangedList());
      // The page itself is the input; the content provider ignores it and calls
      // getCategoryElements instead.
      categorylist.setInput(this);
      // The default ViewerComparator sorts siblings by the text from the label provider.
      categorylist.setComparator(new ViewerComparator());
      categorylist.collapseAll();
      
      //tooltip for parent nodes that are not expanded.
      categorylist.getTree().addMouseTrackListener(new MouseTrackListener() {
		
		@Override
		public void mouseHover(MouseEvent e) {
			Tree t = categorylist.getTree();
			TreeItem o = t.getItem(new Point(e.x, e.y));
			if(o != null && o.getData() instanceof AbstractContent){ 
				AbstractContent ac = (AbstractContent)o.getData();
				if(o.getExpanded()) return;
				
				Object[] objs = ac.getChildren();
				StringBuilder sb = new StringBuilder();
				// With children, the tooltip lists each WizardCategory child's title on its own
				// line; a leaf WizardCategory shows its description. A node whose children are all
				// other types gets an empty tooltip.
				if(objs.length != 0)
					for(Object obj : objs){ 
						if( obj instanceof WizardCategory){
							sb.append(((WizardCategory)obj).getTitle());
							sb.append('\n');
						}
					}
				else if (ac instanceof WizardCategory)
					sb.append(((WizardCategory)ac).getDescription());
				t.setToolTipText(sb.toString());
			}
		}
		
		@Override
		public void mouseExit(MouseEvent e) {
		}
		
		@Override
		public void mouseEnter(MouseEvent e) {
		}
	});
      
      
      
      // With empty filter text, every element stays. Otherwise an AbstractContent stays only when
      // its visitor walk reaches a leaf WizardCategory whose title contains the text, ignoring
      // case. Non-content elements, such as the error string, are hidden. Example: filter "drv"
      // keeps a parent whose leaf is titled "My DRV Kit".
      categorylist.addFilter(new ViewerFilter() {
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			
			if(filterText.getText().isEmpty()) return true;
			
			boolean found = false;
			if(element instanceof AbstractContent){
				AbstractContent ac = (AbstractContent) element;
				try {
					ac.accept(new IContentTreeVisitor() {
						@Override
						public boolean visit(AbstractContent c) throws Exception {	
							if(c instanceof WizardCategory){
								WizardCategory wc = (WizardCategory)c;
								// Only leaves are matched, so a category that has children is
								// never kept for its own title, only for a matching leaf.
								if(!c.hasChildren() && matchWithFilter(wc.getTitle()))
									throw new FilterMatchException();
							}
							return true;
						}
						boolean matchWithFilter(String s){
							return s.toLowerCase().contains(filterText.getText().toLowerCase());
						}
					});
				} catch (FilterMatchException e1){
					found  = true;
				} catch (Exception e1){
					found  = false;
				}
			}
			return found;
		}
	});
   }
   
   public ITreeContentProvider getDefaultTreeContentProvider()
   {
      return new ITreeContentProvider() 
      {
         public Object[] getElements(Object inputElement) 
         {
            Object[] kits = getCategoryElements();
            // The error string becomes the only root; the other methods treat a String as a
            // childless node.
            if ( kits.length == 0 ) return new String[] { catlist_error };
            return kits;
         }
         public Object[] getChildren(Object element) 
         {
            if ( element instanceof AbstractContent ) 
               return ((AbstractContent)element).getChildren();
            return null;
         }
         
         public boolean hasChildren(Object element) 
         {
            if ( element instanceof AbstractContent ) 
               return ((AbstractContent)element).hasChildren();
            return false;
         }
         
         public Object getParent(Object element) 
         {
            if ( element instanceof AbstractContent ) 
               return ((AbstractContent)element).getParent();
            return null;
         }
         
         public void dispose() {}
         public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
      };
   }
   
   /**
    * Adapts the viewer's selection events to the abstract selectionChanged_CategoryList.
    */
   public ISelectionChangedListener getDefaultSelectionChangedList()
   {
      return new ISelectionChangedListener() {
         public void selectionChanged(SelectionChangedEvent event) 
         {
            selectionChanged_CategoryList(event);
         }
      };
   }
   
   public LabelProvider getDefaultLabelProvider()
   {
      return new CategoryLabelProvider();
   }
   
/***************************************************************************
 *  Label Provider of the project category for tree viewer
 */
   public final class CategoryLabelProvider 
          extends LabelProvider
          implements IColorProvider
   {
      /**
       * A String, which is the empty-list message, is shown as it is; content nodes supply their
       * own text and colors, and a null color leaves the viewer's default.
       */
      public String getText(Object element) 
      {
         if      ( element instanceof String ) return (String)element;
         else if ( element instanceof AbstractContent ) 
            return ((AbstractContent)element).getText();
         return null;
      }
      public Color getBackground(Object element) 
      {
         if ( element instanceof AbstractContent )
            return ((AbstractContent)element).getBackground();
         return null;
      }
      public Color getForeground(Object element) 
      {
         if ( element instanceof AbstractContent ) 
            return ((AbstractContent)element).getForeground();
         return null;
      }
   }
   
   /**
    * Serves only as a signal that carries a filter match out of the visitor walk.
    */
   final class FilterMatchException extends Exception {
	   private static final long serialVersionUID = 1L;
   }

	/**
	 * Uses the selected category's description, and falls back to defaultMsg when no category is
	 * selected or its description is null or empty.
	 */
	protected final void updateDescription(SelectionChangedEvent event,
			String defaultMsg) {
		WizardCategory wc = getWizardCategoryFromSelection(event);
		String desc = null;
		if (wc != null)
			desc = wc.getDescription();

		if (desc == null || desc.isEmpty())
			setDescription(defaultMsg);
		else
			setDescription(desc);
	}
}
