/*
 * Base node of the wizard content tree. wind visits a node and then each ancestor upward, and
 * accept visits a node and then its descendants depth-first. A false return from the visitor stops
 * that walk or prunes that branch.
 */
package com.vmware.vide.project.config.wizard;

import org.eclipse.swt.graphics.Color;

public abstract class AbstractContent {

    public Color getBackground() {
        return null;
    }

    public Color getForeground() {
        return null;
    }

    public abstract Object[] getChildren();

    public abstract boolean hasChildren();

    public abstract String getText();

    public abstract Object getParent();

    public final void wind(IWindVisitor visitor) {
        if (!visitor.visit(this)) {
            return;
        }

        // A non-null parent is cast to AbstractContent, so every parent in the chain must be a
        // content node.
        Object parentObj = this.getParent();
        if (parentObj != null) {
            ((AbstractContent) parentObj).wind(visitor);
        }
    }

    public final void accept(IContentTreeVisitor visitor) throws Exception {
        if (!visitor.visit(this)) {
            return;
        }

        for (Object o : this.getChildren()) {
            if (o instanceof AbstractContent) {
                ((AbstractContent) o).accept(visitor);
            }
        }
    }
}
