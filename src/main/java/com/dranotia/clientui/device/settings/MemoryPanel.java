/*
 * Read-only label showing a memory size fetched from one target. initialize reads the integer
 * value once and keeps it in _memory. It then sets the label text on the Swing thread as a
 * normalized size, adding the exact byte count when needed. For target lists containing ';' it
 * shows NotConfigurable instead.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.StorageSize;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

public class MemoryPanel extends MVLabel {

	/**
	 * Holds the last value read, 0 until then. It feeds both the label text and toString.
	 */
	int _memory = 0;
	String _target;
	String _parameter;
	
	static String PAD = "00000000000000000000";

	public void initialize() {

		if (_target.indexOf(';') == -1) {

			try {

				_memory = _conduit.getData(_target + "." + _parameter).intValue();
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {

						setText(getDisplay(_memory));
						revalidate();
						repaint();
						eventOccurred(MemoryPanel.this, new String(), 10);

					}

				});

			} catch (GetDataException error) {

				// On failure the label keeps "--" and event 10 is still fired.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {

						eventOccurred(MemoryPanel.this, new String(), 10);

					}

				});

			}

		} else {

			SwingUtilities.invokeLater(new Runnable() {

				public void run() {

					setText(VisualProxy._labels.getString("NotConfigurable"));
					setFont(ControlFactory.INDETERMINATE_FONT);
					revalidate();
					repaint();
					eventOccurred(MemoryPanel.this, new String(), 10);

				}

			});

		}

	}

	public void setBackground(Color background) {

		super.setBackground(background);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setBackground(background);

		}

	}

	public void setFont(Font font) {

		// If the current font is italic, the new font is applied in italic with the same name and
		// size, so italic survives later font changes.
		super.setFont(getFont() != null && getFont().isItalic() ? new Font(font.getName(), Font.ITALIC, font.getSize()) : font);

	}

	public void setForeground(Color foreground) {

		super.setForeground(foreground);

		for (int i = 0; i < getComponentCount(); i++) {

			getComponent(i).setForeground(foreground);

		}

	}

	public String toString() {

		String memory = String.valueOf(_memory);

		// Example: 1536 becomes sixteen zeros followed by 1536. This padding to 20 characters
		// makes string order match numeric order for non-negative values.
		return (PAD.substring(0, PAD.length() - memory.length()) + memory);

	}

	private String getDisplay(int memory) {

		// Normalize memory size

		StorageSize storageSize = new StorageSize(memory, 2, 1.0);

		// Show the exact byte count when the size is not a whole number of
		// KB, MB, GB or TB
		boolean addByteSize = memory >= 1.0995116277E12 && memory % 1.0995116277E12 != 0.0 || memory >= 1.073741824E09
				&& memory % 1.073741824E09 != 0.0 || memory >= 1.048576E06 && memory % 1.048576E06 != 0.0
				|| memory >= 1024.0 && memory % 1024.0 != 0.0;

		// Example: 1536 leaves a remainder of 512 against 1024, so the text gets " (1536 Bytes)"
		// with digits grouped for the default locale. 2048 divides evenly and shows only the
		// normalized text.
		return storageSize.getNormalizedString() + (addByteSize ? " (" + NumberFormat.getInstance().format(memory) + " " + VisualProxy._labels.getString("Bytes") + ")" : "");

	}

	public String getTitle() {

		return (getText());

	}

	public MemoryPanel(OutputConduit conduit, Hashtable h) {

		super(conduit);

		_target = (String) h.get("Target");
		_parameter = (String) h.get("Parameter");
		setVerticalAlignment(TOP);
		setText("--");

		// To indicate that this Field is not editable set client property

		putClientProperty("Editable", new Boolean(false));

	}

}
