/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.internal.ui.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.events.ISystemResourceChangeEvent;
import org.eclipse.rse.core.events.ISystemResourceChangeEvents;
import org.eclipse.rse.core.events.ISystemResourceChangeListener;
import org.eclipse.rse.core.filters.ISystemFilterReference;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;
import org.eclipse.rse.core.model.SystemChildrenContentsType;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.core.subsystems.ISubSystem;
import org.eclipse.rse.subsystems.terminals.core.TerminalServiceSubSystem;
import org.eclipse.rse.ui.SystemMenuManager;
import org.eclipse.rse.ui.actions.SystemBaseAction;
import org.eclipse.rse.ui.view.ISubSystemConfigurationAdapter;
import org.eclipse.rse.ui.view.ISystemViewElementAdapter;
import org.eclipse.rse.ui.wizards.newconnection.RSEMainNewConnectionWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The Remote Systems view: connections, their subsystems, the subsystems' filters and the remote
 * objects the filters resolve to (shown through their ISystemViewElementAdapter).
 */
public class SystemView extends ViewPart implements ISystemResourceChangeListener {
   public static final String ID = "org.eclipse.rse.ui.view.systemView";
   public static final String MENU_GROUP = "group.actions";

   /**
    * In this stub the view part holds a TreeViewer; in RSE, SystemView is itself the tree viewer,
    * and a separate SystemViewPart is the workbench view.
    */
   private TreeViewer viewer;
   private LocalResourceManager resources;
   private final Map<Object, Object> parents = new ConcurrentHashMap<Object, Object>();

   public TreeViewer getViewer() {
      return viewer;
   }

   @Override
   public void createPartControl(Composite parent) {
      resources = new LocalResourceManager(JFaceResources.getResources(), parent);
      viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
      viewer.setContentProvider(new ContentProvider());
      viewer.setLabelProvider(new ViewLabelProvider());
      viewer.setUseHashlookup(true);
      viewer.setInput(RSECorePlugin.getTheSystemRegistry());
      getSite().setSelectionProvider(viewer);

      MenuManager menu = new MenuManager("#PopupMenu");
      menu.setRemoveAllWhenShown(true);
      menu.addMenuListener(this::fillMenu);
      viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
      getSite().registerContextMenu(menu, viewer);

      getViewSite().getActionBars().getToolBarManager().add(newConnectionAction());
      RSECorePlugin.getTheSystemRegistry().addSystemResourceChangeListener(this);
   }

   @Override
   public void dispose() {
      RSECorePlugin.getTheSystemRegistry().removeSystemResourceChangeListener(this);
      super.dispose();
   }

   @Override
   public void setFocus() {
      viewer.getControl().setFocus();
   }

   static ISystemViewElementAdapter adapter(Object element) {
      return Platform.getAdapterManager().getAdapter(element, ISystemViewElementAdapter.class);
   }

   private IAction newConnectionAction() {
      Action action = new Action("New Connection...") {
         @Override
         public void run() {
            RSEMainNewConnectionWizard wizard = new RSEMainNewConnectionWizard();
            wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) viewer.getSelection());
            new WizardDialog(getSite().getShell(), wizard).open();
         }
      };
      action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
      return action;
   }

   private void fillMenu(IMenuManager menu) {
      menu.add(new Separator("group.new"));
      menu.add(newConnectionAction());
      menu.add(new Separator(MENU_GROUP));
      menu.add(new Separator("group.connection"));
      menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
      IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
      Object first = selection.getFirstElement();
      if (first instanceof IHost) {
         IHost host = (IHost) first;
         menu.appendToGroup("group.connection", job("Connect", () -> connectAll(host)));
         menu.appendToGroup("group.connection", job("Disconnect", () -> disconnectAll(host)));
         menu.appendToGroup("group.connection", refreshAction(host));
         menu.appendToGroup("group.connection", new Action("Delete") {
            @Override
            public void run() {
               if (MessageDialog.openConfirm(getSite().getShell(), "Delete Connection", "Delete " + host.getAliasName() + "?")) {
                  RSECorePlugin.getTheSystemRegistry().deleteHost(host);
               }
            }
         });
      } else if (first instanceof ISubSystem) {
         ISubSystem ss = (ISubSystem) first;
         menu.appendToGroup("group.connection", job("Connect", () -> ss.connect(new NullProgressMonitor(), false)));
         menu.appendToGroup("group.connection", job("Disconnect", () -> ss.disconnect()));
         if (ss instanceof TerminalServiceSubSystem) {
            menu.appendToGroup(MENU_GROUP, new Action("Launch Terminal") {
               @Override
               public void run() {
                  launchTerminal((TerminalServiceSubSystem) ss);
               }
            });
         }
         menu.appendToGroup("group.connection", refreshAction(ss));
      } else if (first instanceof ISystemFilterReference) {
         menu.appendToGroup("group.connection", refreshAction(first));
      } else if (first != null) {
         ISystemViewElementAdapter adapter = adapter(first);
         if (adapter != null) {
            adapter.addActions(new SystemMenuManager(menu), selection, getSite().getShell(), MENU_GROUP);
            for (IContributionItem item : menu.getItems()) {
               if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof SystemBaseAction) {
                  ((SystemBaseAction) ((ActionContributionItem) item).getAction()).setSelection(selection);
               }
            }
            for (IContributionItem item : menu.getItems()) {
               if (item instanceof IMenuManager) {
                  for (IContributionItem sub : ((IMenuManager) item).getItems()) {
                     if (sub instanceof ActionContributionItem && ((ActionContributionItem) sub).getAction() instanceof SystemBaseAction) {
                        ((SystemBaseAction) ((ActionContributionItem) sub).getAction()).setSelection(selection);
                     }
                  }
               }
            }
         }
         menu.appendToGroup("group.connection", refreshAction(first));
      }
   }

   private interface Work {
      void run() throws Exception;
   }

   private IAction job(String label, Work work) {
      return new Action(label) {
         @Override
         public void run() {
            new Job(label) {
               @Override
               protected IStatus run(IProgressMonitor monitor) {
                  try {
                     work.run();
                     return Status.OK_STATUS;
                  } catch (Exception e) {
                     return new Status(IStatus.ERROR, "org.eclipse.rse.ui", label + " failed: " + e.getMessage(), e);
                  }
               }
            }.schedule();
         }
      };
   }

   private static void connectAll(IHost host) throws Exception {
      for (ISubSystem ss : host.getSubSystems()) {
         ss.connect(new NullProgressMonitor(), false);
      }
   }

   private static void disconnectAll(IHost host) throws Exception {
      for (IConnectorService cs : host.getConnectorServices()) {
         if (cs.isConnected()) {
            cs.disconnect(new NullProgressMonitor());
         }
      }
   }

   private IAction refreshAction(Object element) {
      return new Action("Refresh") {
         @Override
         public void run() {
            forget(element);
            viewer.refresh(element);
         }
      };
   }

   /** Drops the cached filter contents below an element, so they are read again. */
   private void forget(Object element) {
      if (element instanceof ISystemFilterReference) {
         ((ISystemFilterReference) element).setContents(SystemChildrenContentsType.getInstance(), null);
      } else if (element instanceof IHost) {
         for (ISubSystem ss : ((IHost) element).getSubSystems()) {
            forget(ss);
         }
      } else if (element instanceof ISubSystem) {
         for (ISystemFilterReference ref : ((ISubSystem) element).getFilterPoolReferenceManager().getSystemFilterReferences((ISubSystem) element)) {
            forget(ref);
         }
      }
   }

   private void launchTerminal(TerminalServiceSubSystem ss) {
      try {
         TerminalView view = (TerminalView) getSite().getPage().showView(TerminalView.ID, ss.getHost().getAliasName(),
                                                                        IWorkbenchPage.VIEW_ACTIVATE);
         view.start(ss);
      } catch (Exception e) {
         MessageDialog.openError(getSite().getShell(), "Launch Terminal", e.getMessage());
      }
   }

   public void systemResourceChanged(final ISystemResourceChangeEvent event) {
      if (viewer == null || viewer.getControl().isDisposed()) {
         return;
      }
      viewer.getControl().getDisplay().asyncExec(() -> {
         if (viewer.getControl().isDisposed()) {
            return;
         }
         switch (event.getType()) {
            case ISystemResourceChangeEvents.EVENT_HOST_ADDED:
            case ISystemResourceChangeEvents.EVENT_HOST_DELETED:
               viewer.refresh();
               break;
            case ISystemResourceChangeEvents.EVENT_REMOTE_ADDED:
            case ISystemResourceChangeEvents.EVENT_REMOTE_REMOVED:
               if (event.getParent() != null) {
                  viewer.refresh(event.getParent());
               }
               break;
            case ISystemResourceChangeEvents.EVENT_REMOTE_CHANGED:
               viewer.update(event.getSource(), null);
               break;
            case ISystemResourceChangeEvents.EVENT_HOST_CHANGED:
               viewer.refresh(event.getSource(), true);
               break;
            case ISystemResourceChangeEvents.EVENT_REFRESH:
               forget(event.getSource());
               viewer.refresh(event.getSource());
               break;
            default:
               viewer.update(event.getSource(), null);
         }
      });
   }

   private class ContentProvider implements ITreeContentProvider {
      public Object[] getElements(Object input) {
         return ((ISystemRegistry) input).getHosts();
      }

      public Object[] getChildren(Object element) {
         Object[] children = compute(element);
         for (Object child : children) {
            parents.put(child, element);
         }
         return children;
      }

      private Object[] compute(Object element) {
         if (element instanceof IHost) {
            return ((IHost) element).getSubSystems();
         }
         if (element instanceof ISubSystem) {
            ISubSystem ss = (ISubSystem) element;
            return ss.getFilterPoolReferenceManager().getSystemFilterReferences(ss);
         }
         if (element instanceof ISystemFilterReference) {
            return resolve((ISystemFilterReference) element);
         }
         ISystemViewElementAdapter adapter = adapter(element);
         if (adapter != null && element instanceof IAdaptable) {
            Object[] children = adapter.getChildren((IAdaptable) element, new NullProgressMonitor());
            return children == null ? new Object[0] : children;
         }
         return new Object[0];
      }

      private Object[] resolve(ISystemFilterReference ref) {
         Object[] cached = ref.getContents(SystemChildrenContentsType.getInstance());
         if (cached != null) {
            return cached;
         }
         List<Object> result = new ArrayList<Object>();
         try {
            for (String filterString : ref.getReferencedFilter().getFilterStrings()) {
               for (Object o : ref.getSubSystem().resolveFilterString(filterString, new NullProgressMonitor())) {
                  result.add(o);
               }
            }
         } catch (Exception e) {
            return new Object[] { "Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()) };
         }
         Object[] contents = result.toArray();
         ref.setContents(SystemChildrenContentsType.getInstance(), contents);
         return contents;
      }

      public Object getParent(Object element) {
         return parents.get(element);
      }

      public boolean hasChildren(Object element) {
         if (element instanceof IHost) {
            return ((IHost) element).getSubSystems().length > 0;
         }
         if (element instanceof ISubSystem) {
            ISubSystem ss = (ISubSystem) element;
            return ss.getSubSystemConfiguration() == null || ss.getSubSystemConfiguration().supportsFilters();
         }
         if (element instanceof ISystemFilterReference) {
            return true;
         }
         ISystemViewElementAdapter adapter = adapter(element);
         return adapter != null && element instanceof IAdaptable && adapter.hasChildren((IAdaptable) element);
      }
   }

   private class ViewLabelProvider extends LabelProvider {
      @Override
      public String getText(Object element) {
         if (element instanceof IHost) {
            return ((IHost) element).getAliasName();
         }
         if (element instanceof ISubSystem) {
            ISubSystem ss = (ISubSystem) element;
            return ss.isConnected() ? ss.getName() + " [connected]" : ss.getName();
         }
         if (element instanceof ISystemFilterReference) {
            return ((ISystemFilterReference) element).getName();
         }
         ISystemViewElementAdapter adapter = adapter(element);
         return adapter != null ? adapter.getText(element) : String.valueOf(element);
      }

      @Override
      public Image getImage(Object element) {
         ImageDescriptor d = null;
         if (element instanceof IHost) {
            d = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT);
         } else if (element instanceof ISubSystem) {
            ISubSystem ss = (ISubSystem) element;
            ISubSystemConfigurationAdapter ca = configAdapter(ss);
            d = ca != null ? ca.getImage(ss.getSubSystemConfiguration())
                     : PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
         } else if (element instanceof ISystemFilterReference) {
            ISystemFilterReference ref = (ISystemFilterReference) element;
            ISubSystemConfigurationAdapter ca = configAdapter(ref.getSubSystem());
            d = ca != null ? ca.getSystemFilterImage(ref.getReferencedFilter()) : null;
            if (d == null) {
               d = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
            }
         } else {
            ISystemViewElementAdapter adapter = adapter(element);
            d = adapter != null ? adapter.getImageDescriptor(element) : null;
         }
         return d == null ? null : resources.create(d);
      }

      private ISubSystemConfigurationAdapter configAdapter(ISubSystem ss) {
         Object config = ss.getSubSystemConfiguration();
         return config == null ? null : Platform.getAdapterManager().getAdapter(config, ISubSystemConfigurationAdapter.class);
      }
   }
}
