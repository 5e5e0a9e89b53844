/*
 * Dynamic menu contribution that adds a "New..." cascade whose submenu lists the wizards found by
 * ExtensionManager. Choosing an entry looks up the wizard by id in the workbench's new-wizard
 * registry and runs it in the active window.
 */
package com.vmware.vide.wbis;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.actions.NewWizardShortcutAction;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class NewWizardsContributionItem extends ContributionItem {

    public NewWizardsContributionItem() {
    }

    public NewWizardsContributionItem(String id) {
        super(id);
    }

    /**
     * Because isDynamic returns true, fill may run again when the menu is rebuilt, so the list
     * reflects the registry at that time.
     */
    @Override
    public void fill(Menu menu, int index) {
        MenuItem newItem = new MenuItem(menu, SWT.CASCADE, index);
        newItem.setText("New...");
        Menu submenu = new Menu(menu);
        newItem.setMenu(submenu);

        createSubMenuItems(submenu);
    }

    void createSubMenuItems(final Menu menu) {
        List<VMwareNewWizardDescription> wizards = ExtensionManager.INSTANCE.getVMwareNewWizards();
        for (final VMwareNewWizardDescription desc: wizards) {
            final MenuItem item = new MenuItem(menu, SWT.NONE);
            item.setText(desc.getName());
            item.setImage(ImageUtil.createMenuIconImage(desc.getImageDescriptor()));
            item.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    // A wizard whose id is not in the workbench registry is silently ignored.
                    IWizardDescriptor wd = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(desc.getId());
                    if (wd != null) {
                        IAction action = new NewWizardShortcutAction(window, wd);
                        action.run();
                    }
                }
            });
            // createMenuIconImage returns a new Image for every item, so each item disposes its
            // own image when the menu item is disposed.
            item.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    item.getImage().dispose();
                }
            });
        }
    }

    @Override
    public boolean isDynamic() {
        return true;
    }

}
