/*
 * Modal warning dialog laid out in one GridBag column: an information icon, a wrapped read-only
 * message, a link to the plugins page and an OK button. The constructor builds and sizes
 * everything, then packs and positions itself relative to the parent. The link calls
 * onDranotiaPlugins, which asks the conduit to open the page, while OK and the window close both
 * dispose the dialog.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;

import core.ListElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class OracleWarningDialog extends MVPDialog
{

    /**
     * Label bundle supplying the title, message, plugins URL and error texts.
     */
    LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    /**
     * Used only to launch the plugins page.
     */
    OutputConduit _conduit;

    /**
     * The URL comes from the label bundle; if the launch rule fails, an error box shows the URL so
     * it can be opened by hand.
     */
    private void onDranotiaPlugins()
    {
        String url = _labels.getString("URL.PluginsPage");

        try
        {
            _conduit.callRule("AppLaunchConduit.LaunchURL", new ListElem().add(url));
        }
        catch (RuleException re)
        {
            JOptionPane.showMessageDialog(null, _labels.getString("ErrorLaunchingApplication") + ": " + url, _labels.getString("ErrorLaunchingBrowser"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * onDialogClose Disposes the dialog.
     */
    protected void onDialogClose()
    {
        dispose();
    }

    public OracleWarningDialog(OutputConduit conduit, JFrame parent)
    {
        super(parent);

        // Set the current conduit:
        _conduit = conduit;

        // Set the title:
        setTitle(_labels.getString("Warning"));

        // Set the layout:
        JPanel cp = (JPanel) getContentPane();
        cp.setLayout(new GridBagLayout());
        cp.setBorder(BorderFactory.createRaisedBevelBorder());
        GridBagConstraints gbc = new GridBagConstraints();
        // Each row starts from a one-cell, non-stretching constraint anchored top-left; later rows
        // change only gridy, anchor and weighty.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        // Add the icon and instruction label:
        MVPLabel iconLabel = new MVPLabel("OracleSupport", UIManager.getIcon("OptionPane.informationIcon"), JLabel.CENTER);
        JPanel iconPanel = new JPanel();
        iconPanel.add(iconLabel);
        cp.add(iconPanel, gbc);

        // Add the warning message
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The area is disabled and non-editable but keeps black text, a transparent background,
        // and selection and caret colors matching the background, so it reads like a wrapped
        // label.
        JTextArea ta = new JTextArea(_labels.getString("OracleWarning"));
        ta.setForeground(Color.black);
        ta.setSelectedTextColor(ta.getForeground());
        ta.setSelectionColor(panel.getBackground());
        ta.setOpaque(false);
        ta.setCaretColor(ta.getBackground());
        ta.setMargin(new Insets(2, 2, 2, 2));
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);
        ta.setEnabled(false);
        ta.setDisabledTextColor(Color.black);
        // A new Font is copied from the label font so the message matches label text.
        ta.setFont(new Font(UIManager.getFont("Label.font").getName(), UIManager.getFont("Label.font").getStyle(), UIManager.getFont("Label.font").getSize()));
        gbc.gridy++;
        panel.add(ta);
        cp.add(panel, gbc);

        // Button panel:
        MVPButton okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                OracleWarningDialog.this.dispose();
            }
        });

        panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        panel.add(okButton);

        // Size the message area so the wrapped text fits:
        FontMetrics labelMetrics = Toolkit.getDefaultToolkit().getFontMetrics(ta.getFont());
        // Width is 1.5 times the wider of the button panel and icon panel; height gives one line
        // per full width of text plus two spare lines and 10 pixels. Widths 100 and 60 give 150; a
        // 700-pixel message gives 700/150 = 4, plus 2 is 6 lines, so 16-pixel lines give 106
        // pixels.
        int minColWidth = (int)(Math.max(panel.getPreferredSize().width, iconPanel.getPreferredSize().width) * 1.5);
        int messageSize = labelMetrics.stringWidth(ta.getText());
        ta.setPreferredSize(new Dimension(minColWidth, ((messageSize / minColWidth) + 2) * labelMetrics.getHeight() + 10));

        MVPLinkLabel dranotiaPluginsPage = new MVPLinkLabel("DranotiaPluginsPage");
        dranotiaPluginsPage.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
        dranotiaPluginsPage.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                OracleWarningDialog.this.onDranotiaPlugins();
            }
        });

        gbc.anchor = GridBagConstraints.CENTER;
        // Rows jump from 1 to 3 and then 5; the empty rows between take no space in GridBagLayout.
        gbc.gridy += 2;
        cp.add(dranotiaPluginsPage, gbc);

        gbc.gridy += 2;
        // Only the button row takes extra vertical space, so the content above stays packed at the
        // top.
        gbc.weighty = 1;
        cp.add(panel, gbc);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        // Packing comes before positioning so the final size is known when placing the dialog
        // relative to the parent.
        pack();
        okButton.requestFocus();

        this.setLocationRelativeTo(parent);
    }
}
