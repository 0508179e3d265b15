package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * This class extends AuxSettingsPage and adds a browser information panel to
 * the list of settings.
 */
public class PersonalSettingsPage extends AuxSettingsPage
{

   /**
    * Constructor. Initializes the UI.
    * 
    * @param conduit
    *           The conduit connected to the server.
    */
   public PersonalSettingsPage(OutputConduit conduit)
   {
      // Call the constructor in AuxSettingsPage.
      // The parameters to pass are the conduit,
      // the class name of the panel as a string,
      // the string id of the message to show when the settings
      // are being applied,
      // the string id of the message to show when the settings
      // have finished applying,
      // and the string id of the message to show when an error occurs.
      super(conduit, "PersonalSettingsPage", "ApplyingPersonalSettingsChanges", "FinishedApplyingPersonalSettingsChanges", "ErrorApplyingPersonalSettingsChanges");

      // Initialize the UI; the browser panel is only shown outside Windows and Mac.
      String osname = System.getProperty("os.name");
      // The os.name prefix decides the platform. On Windows and Mac the page shows only the base
      // settings.
      if (osname.startsWith("Windows") == false && osname.startsWith("Mac") == false)
      {
         JPanel panel = new JPanel();
         TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), VisualProxy._labels.getString("BrowserInformation"));
         Font font = tb.getTitleFont();
         // The title is made bold while keeping the border's font name and size.
         tb.setTitleFont(new Font(font.getName(), Font.BOLD, font.getSize()));
         panel.setBorder(BorderFactory.createCompoundBorder(tb, BorderFactory.createLineBorder(Color.darkGray)));
         panel.setLayout(new GridBagLayout());
         panel.setBackground(Color.white);

         // The proxy is registered for event ids 2, 4 through 8, 11 and 12. Any other id it raises
         // is not delivered to this page.
         MVEventSource proxy = _conduit.requestVisualProxy("clientui.conduit.BrowserSelectionPanel");
         proxy.registerForEvent(2, this);
         for (int i = 4; i <= 8; i++)
            proxy.registerForEvent(i, this);
         proxy.registerForEvent(11, this);
         proxy.registerForEvent(12, this);

         // add the proxy to the list of proxies
         _proxies.addElement(proxy);

         // add the BrowserSelectionPanel proxy to the panel
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.NORTHWEST;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.weightx = 1.0;
         gbc.weighty = 1.0;
         panel.add((JComponent) proxy, gbc);

         // get a reference to the panel on the ScrollPane and add
         // the panel for the browser information to this panel
         JPanel scrollPanel = (JPanel) ((JScrollPane) getComponent(0)).getViewport().getView();
         gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.NORTH;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.gridx = 0;
         // Using the current component count as the row places the panel below everything already
         // added. For example, 3 components put it in row 3.
         gbc.gridy = scrollPanel.getComponentCount();
         gbc.weightx = 1.0;
         gbc.weighty = 1.0;
         scrollPanel.add(panel, gbc);
      }

   }

}
