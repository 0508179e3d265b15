/*
 * Builds the common part of a folder page from reference info: the "Target" string is split on
 * semicolons into target URIs, and entries beginning with "deviceFactory." are dropped. initialize
 * registers this page for "folderRemoved" on each target's parent folder and derives a title from
 * the first target. If the conduit throws OutputConduitException, the targets are cleared and a
 * server-down label replaces the page contents. event shuts the page down when a removed folder
 * matches a target, and shutDown posts the observer removal to the conduit. Subclasses read
 * _targets, _rootFolder, _proxyName and _params after calling super.initialize.
 */
package com.dranotia.clientui.folder;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Abstract base class for folder pages
 */
abstract class FolderPage extends MVPanel implements EventListener {
	//
	// Instance Data
	//
	Vector		_targets = new Vector(5 , 5);
	/**
	 * Stays empty unless initialize assigns it, and getTitle returns it unchanged.
	 */
	String		_title = "";
	/**
	 * Null when reference info has no "Proxy" entry, because Hashtable.get returns null for a
	 * missing key.
	 */
	String		_proxyName;
	/**
	 * Never null: it falls back to an empty table, and subclasses clone it for each proxy they
	 * request.
	 */
	Hashtable	_params;
	/**
	 * Set only when initialize finds at least one target and the GetFolders rule call succeeds;
	 * otherwise it stays null.
	 */
	String		_rootFolder;

    /**
     * The parameter is compared against the targets whatever src and id are, so param must not be
     * null.
     */
    public void event(final String src, final String id, final Element param) {
        // shut down if one of our target folders was removed
        if (_targets.contains(param.stringValue())) {
            shutDown();
        }
    }

	/**
	 * Gets the page title
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * Performs necessary initialization
	 */
	public void initialize() {
        // The inner catch skips only the target whose parent lookup raised MethodException, so the
        // remaining targets still register. An OutputConduitException that escapes any of these
        // calls jumps to the server-down branch.
        try {
            // listen for folderRemoved on the parent of every target folder
            Enumeration e = _targets.elements();
            while (e.hasMoreElements()) {
                String uri = (String)e.nextElement();
                try {
                    Element parentFolder = _conduit.callMethod(uri, "getParentFolder");
                    // The page listens on the parent rather than the target itself, and event()
                    // compares each notified value against the targets.
                    _conduit.addObserver(parentFolder.stringValue(), "folderRemoved", this);
                } catch (MethodException me) {
                    // ignore failure
                }
            }

            // With no targets the title stays "" and _rootFolder stays null.
            if (_targets.size() > 0) {
                // calculate the page title
                String firstTarget = (String) _targets.firstElement();

                // see if this is the root folder
                _rootFolder = _conduit.callRule("GetFolders").stringValue();
                // Only the first target decides the title. For example, with targets "a;b" where a
                // is not the root, the name of a is passed to the "Xetal" pattern because there
                // are two targets.
                if (firstTarget.equals(_rootFolder)) {
                    _title = VisualProxy._labels.getString("Folders");
                }
                else {
                    // temporary folders get no title
                    if (firstTarget.indexOf("TempFolder") == -1) {
                        String folderName = _conduit.callMethod(firstTarget, "getName").stringValue();
                        _title = 
                            _targets.size() > 1 ? 
                            MessageFormat.format(VisualProxy._labels.getString("Xetal"), folderName) :
                            folderName;
                    }
                    else {
                        _title = "";
                    }
                }
            }
        }
        catch (OutputConduitException oe) {
            // Once the targets are cleared, the subclasses' size checks skip building proxies and
            // the observer loop in shutDown finds nothing to remove.
            _targets.removeAllElements();

            // Swing components must be changed on the event dispatch thread, so the label swap is
            // queued with invokeLater.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        // show "server down" message
                        setBorder(
                            BorderFactory.createEmptyBorder(10, 10, 10, 10));

                        JComponent serverDown = 
                            new JLabel(
                                VisualProxy._labels.getString("ServerDownMessage"));

                        serverDown.setBackground(Color.white);
                        serverDown.setOpaque(true);
                        serverDown.setBorder(
                            BorderFactory.createCompoundBorder(
                                BorderFactory.createLineBorder(Color.darkGray),
                                BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        				// removeAll drops any existing children first. revalidate and repaint make
        				// the new layout appear.
        				removeAll();
                        add(serverDown, BorderLayout.NORTH);
        				revalidate();
        				repaint();
                    }
                }
            );
        }
	}

	/**
	 * Performs necessary shutdown tasks
	 */
	public void shutDown() {
		// Observers are removed in a Runnable posted to the conduit. Parents were never stored, so
		// each one is fetched again with getParentFolder.
		super.shutDown();

        final OutputConduit conduit = _conduit;
        conduit.post(
            new Runnable() {
                public void run() {
                    // remove all observers
                    Enumeration e = _targets.elements();
                    while (e.hasMoreElements()) {
                        try {
                            // A failure skips only that target's removal.
                            String parent = 
                                _conduit.callMethod(
                                    (String)e.nextElement(), 
                                    "getParentFolder").stringValue();
                                _conduit.removeObserver(
                                    parent, "folderRemoved", FolderPage.this);
                        } catch (OutputConduitException ocex) {
                            // ignore failure
                        }
                    }
                }
            }
        );
	}

	/**
	 * Constructor.
	 */
	protected FolderPage(OutputConduit conduit, Hashtable referenceInfo) {
		super(conduit);

		// referenceInfo must hold a "Target" string, because the tokenizer below is built from it.
		_proxyName = (String)referenceInfo.get("Proxy");
		_params = 
			referenceInfo.containsKey("Params") ? 
			(Hashtable)referenceInfo.get("Params") : 
			new Hashtable(1);
		setLayout(new BorderLayout());

		// parse targets and build targets vector
		StringTokenizer token = 
			new StringTokenizer(
                (String)referenceInfo.get("Target"),
                ";");

		// For example, "f1;deviceFactory.x;;f2" yields the targets f1 and f2. StringTokenizer
		// skips the empty token between the two semicolons.
		while (token.hasMoreTokens()) {
            // exclude fake devices from list of targets
            String target = token.nextToken();
            if (!target.startsWith("deviceFactory.")) {
                _targets.addElement(target);
            }
        }
	}
}
