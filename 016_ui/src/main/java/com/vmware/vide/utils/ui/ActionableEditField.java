package com.vmware.vide.utils.ui;

import com.vmware.vide.utils.xml.XMLParser;
import com.vmware.vide.utils.xml.XMLUtil;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A row of a label, a combo box and optional action buttons in a three-column grid. The combo
 * history lives either in a preference store or under a DOM element, depending on which init
 * overload is called.
 */
public class ActionableEditField {

	/** Container for all row contents */
	protected Composite row;

	protected String id;

	/** Label column */
	protected Label label;

	/** Dropdown editable combo */
	protected Combo comboBox;

	/** Dropdown action. It is executed on selection change or Enter. */
	protected IAction comboAction;

	protected Composite actionsRow;

	/** Actions to be performed when buttons are clicked. */
	protected IAction[] actions;

	/**
	 * The date when the actions where last accessed. The array has the same
	 * size with the actions.
	 */
	protected Date[] lastAccess;

	protected IPreferenceStore store;

	/** The decorator for marking invalid argument value for this option. */
	protected ControlDecoration decorator;

	protected static final String DECORATOR_MESSAGE = "Invalid value.";

	/** Number of history entries reset in the preference store when saving */
	protected int MAX_HISTORY_SIZE = 10;

	/**
	 * The time it takes for the action be performed again after the action is
	 * executed. This helps avoiding unwanted results when the user double-clicks
	 * by mistake after entering a new value. In such cases, the user actually
	 * wants to go to the text box instead of invoking the button's action.
	 * The value is in milliseconds.
	 */
	protected int DOUBLECLICK_DELAY = 500;

	/**
	 * Preference keys are id + "_value" + index. For example, id "dir" gives "dir_value0",
	 * "dir_value1", and so on.
	 */
	protected static final String TAG_COMBO = "_value";
	protected static final String TAG_CURRENT = "_current";

	protected Document doc;

	protected Element root;

	/**
	 * Actionable edit field is a row composite of label + combo box + action
	 * buttons ( i.e., useful for open, prompt, directory).
	 *
	 * @param parent
	 *            The refence to the parent Composite
	 * @param id
	 *            the id of the combo (used for stored history keys).
	 */
	public ActionableEditField(Composite parent, String id) {
		this.id = id;
		// Only the row is built here. The label, combo and buttons come from init, which must run
		// once before getCombo, getText or setText are used.
		row = new Composite(parent, SWT.NULL);
		row.setFont(parent.getFont());
		// The three columns hold the label, the combo and the composite of action buttons.
		GridLayout layout = new GridLayout(3, false);
		row.setLayout(layout);

		actions = null;
		store = null;
		doc = null;
		root = null;
	}

	private void setStore(IPreferenceStore store) {
		this.store = store;
	}

	private void setStore(Document doc, Element root) {
		this.doc = doc;
		this.root = root;
	}

	/**
	 * History is read from and written to keys in the given preference store.
	 */
	public void init(IAction comboAction, boolean editable,
	        IAction[] usrActions,
	        IPreferenceStore store) {
		setStore(store);
		init(comboAction, editable, usrActions);
	};

	/**
	 * History is kept as a ComboHistory element, with an id attribute, under root.
	 */
	public void init(IAction comboAction, boolean editable,
	        IAction[] usrActions,
	        Document doc, Element root) {
		setStore(doc, root);
		init(comboAction, editable, usrActions);
	}

	private void init(IAction comboAction, boolean editable,
	        IAction[] usrActions) {
		this.comboAction = comboAction;

		label = new Label(row, SWT.NULL);
		if (comboAction != null) {
			String txt = comboAction.getText();
			if (txt != null) {
				label.setText(txt);
			}
		}

		// When not editable, the user can only pick existing history entries.
		comboBox = new Combo(row, SWT.BORDER | SWT.DROP_DOWN | (editable ? 0 : SWT.READ_ONLY));
		GridData gridData = new GridData();
		gridData.widthHint = 150;
		comboBox.setLayoutData(gridData);
		comboBox.setFont(row.getFont());
		comboBox.setData("name", "txtFilter");

		if (comboAction != null) {
			String txt = comboAction.getToolTipText();
			if (txt != null) {
				comboBox.setToolTipText(txt);
			}

			comboBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String txt = comboBox.getText();
					String selText = comboBox.getItem(comboBox.getSelectionIndex());
					// Run the action when the text in the box matches the selected item.
					if (txt.equals(selText)) {
						comboAction.run();
					}
				}
			});
		}

		comboBox.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Enter can arrive as carriage return or line feed, and both run the field.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.LF) {
					execute();
				}
			};
		});

		// Validity is checked after every key release, so a subclass only needs to override
		// isValid to drive the marker.
		comboBox.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event event) {
				showErrorMarker();
			}
		});

		// The marker starts hidden and is shown only by showErrorMarker.
		decorator = createDecorator(getInvalidMessage());
		decorator.hide();

		// Create usr Actions if any
		this.actions = usrActions;
		if (actions != null) {
			actionsRow = new Composite(row, SWT.NULL);
			// lastAccess runs parallel to actions: both use the same index.
			lastAccess = new Date[actions.length];

			// One grid column per action keeps all buttons on a single line.
			actionsRow.setLayout(new GridLayout(actions.length, false));
			for (int i = 0; i < actions.length; i++) {
				IAction action = actions[i];
				ImageDescriptor img = action.getImageDescriptor();

				Button button = new Button(actionsRow, SWT.PUSH);
				if (img != null) {
					final Image image = img.createImage();
					button.setImage(image);
					button.addListener(SWT.Dispose, new Listener() {
						public void handleEvent(Event event) {
							image.dispose();
						}
					});
				}

				String txt = action.getText();
				if (txt != null) {
					button.setText(txt);
				}
				txt = action.getToolTipText();
				if (txt != null) {
					button.setToolTipText(txt);
				}

				// The index lets the shared listener find both the action and its timestamp.
				button.setData("index", new Integer(i));
				// Because the timestamp is set at creation, a click within DOUBLECLICK_DELAY of
				// building the row is also ignored.
				lastAccess[i] = new Date();
				button.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event arg0) {
						Integer index = (Integer) arg0.widget.getData("index");
						IAction act = actions[index];
						// The timestamp moves only when the action runs, so ignored clicks don't
						// extend the window. For example, a run at 1000 ms means a click at 1400
						// is dropped and one at 1600 runs.
						if (System.currentTimeMillis() - lastAccess[index].getTime() > DOUBLECLICK_DELAY) {
							lastAccess[index] = new Date();
							act.run();
						}
					}
				});
			}
		}

		// Load combo history
		loadState();

		// History is saved on dispose, while the combo items can still be read.
		comboBox.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Store combo history
				saveState();
			}
		});
	}

	/**
	 * Non-empty text is moved to the top of the history. The action runs even when the text is
	 * empty.
	 */
	public void execute() {
		String txt = comboBox.getText();
		// The text is captured before updateHistory removes and adds items, then written back so
		// the entered value stays shown.
		if (!txt.isEmpty()) {
			// Update history list
			updateHistory();
			// Set value
			comboBox.setText(txt);
		}
		if (comboAction != null) {
			comboAction.run();
		}
	}

	/**
	 * The standard error image is placed at the combo's top-left corner.
	 */
	protected ControlDecoration createDecorator(String message) {
		ControlDecoration controlDecoration = new ControlDecoration(comboBox, SWT.TOP | SWT.LEFT);
		controlDecoration.setDescriptionText(message);
		FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		controlDecoration.setImage(fieldDecoration.getImage());
		return controlDecoration;
	}

	/**
	 * Used to check if the contents of the text field are valid.
	 *  
	 * @return true if the contents are valid
	 */
	public boolean isValid() {
		// This always returns true, so the marker never shows unless a subclass overrides it.
		return true;
	}

	public String getInvalidMessage() {
		return DECORATOR_MESSAGE;
	}

	public void showErrorMarker() {
		if (!isValid()) {
			decorator.show();
		} else {
			decorator.hide();
		}
	}

	/**
	 * Retrieve the combo history from preferences or the XML document.
	 */
	public void loadState() {
		// When a store is set, the XML document is not read. Reading stops at the first blank key,
		// and the single-space padding written by saveState counts as blank.
		if (store != null) {
			int i = 0;
			while (true) {
				String name = id + TAG_COMBO + i;
				String value = store.getString(name);
				if ((value == null) || (value.trim().isEmpty())) {
					return;
				}
				comboBox.add(value);
				i++;
			}
		} else if ((doc != null) && (root != null)) {
			// Every ComboHistory child with a matching id adds its values. Empty values are
			// skipped.
			ArrayList<Node> elements = XMLUtil.getAllChildrenNamed("ComboHistory", root);
			for (Node n : elements) {
				NamedNodeMap attrs = n.getAttributes();
				Node idNode = attrs.getNamedItem("id");
				if (idNode == null) {
					continue;
				}
				String idVal = XMLParser.getTextNodeValue(idNode);
				if ((idVal == null) || (!idVal.equals(id))) {
					continue;
				}
				ArrayList<Node> info = XMLUtil.getAllChildrenNamed("value", n);
				if (info == null) {
					return;
				}
				for (Node nfo : info) {
					String s = XMLParser.getTextNodeValue(nfo);
					if ((s != null) && (!s.isEmpty())) {
						comboBox.add(s);
					}
				}
			}
		}
	}

	/**
	 * Store the combo history in preferences and/or the XML document.
	 */
	public void saveState() {
		// Store and XML are both written when both are set. Slots from the item count up to
		// MAX_HISTORY_SIZE are padded with " ". For example, 3 items means keys 3 to 9 are set to
		// a space.
		if (store != null) {
			int i;
			for (i = 0; i < comboBox.getItemCount(); i++) {
				String txt = comboBox.getItem(i);
				String name = id + TAG_COMBO + i;
				store.setValue(name, txt);
			}
			for (; i < MAX_HISTORY_SIZE; i++) {
				String name = id + TAG_COMBO + i;
				store.setValue(name, " ");
			}
		}
		if ((doc != null) && (root != null)) {
			// Only the first group with this id is removed. A new group is then appended at the
			// end of root.
			NodeList nodeListColumns = root.getElementsByTagName("ComboHistory");
			for (int i = 0; i < nodeListColumns.getLength(); i++) {
				Node n = nodeListColumns.item(i);
				NamedNodeMap attrs = n.getAttributes();
				Node idNode = attrs.getNamedItem("id");
				if (idNode == null) {
					continue;
				}
				String idVal = XMLParser.getTextNodeValue(idNode);
				if ((idVal != null) && (idVal.equals(id))) {
					root.removeChild(nodeListColumns.item(i));
					break;
				}
			}
			Element group = doc.createElement("ComboHistory");
			root.appendChild(group);
			group.setAttribute("id", id);
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				String txt = comboBox.getItem(i);
				Element entry = XMLParser.createTextElementAndValue(doc, group, "value", txt);
				group.appendChild(entry);
			}
		}
	}

	/**
	 * The first equal entry is removed and the text is inserted at index 0. The history size is
	 * not capped here.
	 */
	protected void updateHistory() {
		String[] vals = comboBox.getItems();
		String curVal = comboBox.getText();
		// Remove duplicates
		for (int i = 0; i < vals.length; i++) {
			if (vals[i].equals(curVal)) {
				// item exists...remove it
				comboBox.remove(i);
				break;
			}
		}
		// Add to the top
		comboBox.add(curVal, 0);
	}

	public Combo getCombo() {
		return comboBox;
	}

	/**
	 * Set the value of this option to the specified argument value. This could
	 * also be the default value for this type of option.
	 * 
	 * @param s String value
	 */
	public void setText(String s) {
		comboBox.setText(s);
	}

	/**
	 * Get the value of the option.
	 * 
	 * @return the text of the combo box
	 */
	public String getText() {
		return comboBox.getText();
	}
}
