package com.dranotia.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * This is the static helper class containing methods/constants aiding
 * accessibility development.
 */
public final class AccessibilityHelper
{
    /** 
     * Constants.
     */
    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    /**
     * Read once at class load; a later change to user.language does not affect DBCS_LANGUAGE.
     */
    private static final String USER_LANGUAGE = System.getProperty("user.language");
    /**
     * A literal marker inside label text. In DBCS languages it is replaced by "(X)" or removed; in
     * other languages this class leaves the text unchanged.
     */
    private static final String BELL_KEY = "/007";
    /**
     * True for Japanese, Korean and Chinese locales, which get the mnemonic letter shown in
     * parentheses in the label text.
     */
    private static final boolean DBCS_LANGUAGE = 
        (USER_LANGUAGE.startsWith("ja") || USER_LANGUAGE.startsWith("ko") || USER_LANGUAGE.startsWith("zh")) ? 
        true : false;
    
    //---------------------------------------------------------------
    // setAccessibleInfo 
    //---------------------------------------------------------------
    
    /**
     * Sets the mnemonic and text (with mnemonic appended for DBCS languages) of the 
     * specified component; sets the mnemonic index (optional - append the
     * index to the mnemonic value after a comma); sets the accelerator/input shortcut 
     * of the specified component; sets the component's AccessibleName 
     * and AccessibleDescription; and sets the component tool tip.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key text key of specified component
     * @param setText whether or not to set the component's mnemonic (and text for DBCS languages)
     * @param comp the JComponent to set info of
     */
    public static void setAccessibleInfo(String key, boolean setText, JComponent comp)
    {
        // Only AbstractButton and JLabels allow mnemonic support so far.
        if(setText == true)
        {
            // With setText false, no mnemonic is set; in DBCS languages only the marker is
            // stripped.
            setMnemonic(key, comp);
        }
        else if(DBCS_LANGUAGE == true)
        {
            StringBuffer text = new StringBuffer(getComponentLabel(comp));
            removeBellKey(comp, text);
        }
        // setAccelerator must run first, because its return value is the suffix added to the tool
        // tip.
        setToolTip(key, setAccelerator(key, comp), comp);
        setAccessibleDescription(key, comp);
        setAccessibleName(key, comp);
    }

    /**
     * Sets the mnemonic of the specified component and, for DBCS languages,
     * its text (with mnemonic appended); optionally sets the mnemonic index. 
     * <BR>
     * Note: The label resource for the mnemonic index must be specified in the
     * following format: mnemonic,mnemonicIndex. If the label does not
     * contain a comma, then the component's mnemonic index will not be set.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key the component's text key
     * @param comp the JComponent to set the mnemonic of
     */
    public static void setMnemonic(String key, JComponent comp)
    {
        StringBuffer text = new StringBuffer(getComponentLabel(comp));
        int mnemonicIndex = -1;
        String mnemonicKey = getString(key, "Mnemonic");
        if(mnemonicKey != null)
        {
            // Value format is "m" or "m,index", e.g. "S,3" gives mnemonic 'S' and index 3.
            // getString never returns an empty value, so charAt(0) is in range.
            char mnemonic = mnemonicKey.charAt(0);
            // mnemonicIndex briefly holds the comma position; a non-numeric tail such as "S,x"
            // resets it to -1, leaving the index unset.
            if((mnemonicIndex = mnemonicKey.indexOf(',')) != -1)
            {
                try
                {
                    mnemonicIndex = Integer.parseInt(mnemonicKey.substring(mnemonicIndex + 1));
                }
                catch(NumberFormatException nfe)
                {
                    mnemonicIndex = -1;
                }
            }

            if(DBCS_LANGUAGE == true)
            {
                // For example, mnemonic 'p' becomes "(P)".
                StringBuffer newMnemonic = new StringBuffer("(").append(Character.toUpperCase(mnemonic)).append(")");
                int bellKeyIndex = text.indexOf(BELL_KEY);
                if(bellKeyIndex != -1)
                {
                    // The marker fixes the position: "Print/007..." becomes "Print(P)...". Only
                    // the first marker is replaced.
                    text.replace(bellKeyIndex, bellKeyIndex + BELL_KEY.length(), newMnemonic.toString());
                }
                else
                {
                    if(comp instanceof JMenuItem)
                    {
                        // If a menu's label contains "...", place the mnemonic letter there;
                        // otherwise, place the mnemonic at the end of the menu's label (always
                        // place in parentheses).
                        int breakpoint = text.indexOf("...");
                        if(breakpoint != -1)
                        {
                            // For example, "Save As..." with 's' becomes "Save As(S)...".
                            text.insert(breakpoint, newMnemonic);
                        }
                        else
                        {
                            text.append(newMnemonic);
                        }
                    }
                    else
                    {
                        // Always place the mnemonic in parentheses.
                        text.append(newMnemonic);
                    }
                }
                setComponentLabel(comp, text.toString());
            }

            // The index is set after the mnemonic because setting a mnemonic in Swing recomputes
            // the displayed index, which would override one set earlier.
            setComponentMnemonic(comp, mnemonic);
            if(mnemonicIndex != -1)
            {
                setComponentMnemonicIndex(comp, mnemonicIndex);
            }
        }
        else if(DBCS_LANGUAGE == true)
        {
            removeBellKey(comp, text);
        }
    }
    
    private static void removeBellKey(JComponent comp, StringBuffer text)
    {
        int startIndex = text.indexOf(BELL_KEY);
        if(startIndex != -1)
        {
            // Removes only the first marker, and relabels the component only if a marker was
            // found.
            text.delete(startIndex, startIndex + BELL_KEY.length()).toString();
            setComponentLabel(comp, text.toString());
        }
    }

    /**
     * Sets the accelerator/input shortcut of the specified component.
     * It returns the accelerator as a String so it can be appended to
     * the component's tool tip. It returns null if no accelerator is set,
     * if the component is a JMenuItem, or if the look and feel is not Windows.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key the component's text key
     * @param comp the JComponent to set the accelerator
     */
    public static String setAccelerator(String key, JComponent comp)
    {
        String acceleratorKey = getString(key, "Accelerator");
        // For components that are neither menu items nor buttons, no binding is made and the raw
        // resource string is returned.
        if(acceleratorKey != null)
        {
            if(comp instanceof JMenuItem)
            {
                JMenuItem menuItem = (JMenuItem)comp;

                // Menu items display their own accelerator, so null is returned and nothing is
                // added to the tool tip. A malformed key string yields a null KeyStroke.
                menuItem.setAccelerator(KeyStroke.getKeyStroke(acceleratorKey));
                acceleratorKey = null;
            }
            else if(comp instanceof AbstractButton) 
            {
                final AbstractButton button = (AbstractButton)comp;

                // WHEN_IN_FOCUSED_WINDOW fires the shortcut from anywhere in the window. The
                // action name key + "Accelerator" is shared by every button using the same key.
                button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.
                    getKeyStroke(acceleratorKey), key + "Accelerator");
                button.getActionMap().put(key + "Accelerator", new AbstractAction(key + "Accelerator") 
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        button.doClick();
                    }
                });
                
                // The shortcut is shown in the tool tip only under a Windows look and feel.
                if(UIManager.getLookAndFeel().getName().startsWith("Win") == true)
                {
                    // Need to replace the spaces in the accelerator with "+" symbols and 
                    // capitalize the first character of the accelerator. In addition, prepend
                    // a space and "(" and append ")" to the resulting accelerator.
                    StringBuffer acceleratorToolTip = new StringBuffer(acceleratorKey.replace(' ', '+'));
                    acceleratorToolTip.setCharAt(0, Character.toUpperCase(acceleratorToolTip.charAt(0)));
                    acceleratorToolTip.insert(0, " (");
                    acceleratorToolTip.insert(acceleratorToolTip.length(), ")");
                    acceleratorKey = acceleratorToolTip.toString();
                }
                else
                {
                    acceleratorKey = null;
                }
            }
        }
        return acceleratorKey;
    }
    
    /**
     * Sets the tool tip of the specified component; if the acceleratorInfo is 
     * not null, then it appends an accelerator string to the component's tool tip.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key the component's text key
     * @param acceleratorInfo the accelerator information for the specified component
     * @param comp the JComponent whose tool tip will be set
     */
    public static void setToolTip(String key, String acceleratorInfo, JComponent comp)
    {
        String toolTip = getString(key, "ToolTip");
        if(toolTip != null)
        {
            if(acceleratorInfo != null)
            {
                // Append toolTip to include keyboard shortcut.
                toolTip = new StringBuffer(toolTip).append(acceleratorInfo).toString();
            }
            comp.setToolTipText(toolTip);
        }
        else if(acceleratorInfo != null)
        {
            // With no tool tip resource, the accelerator alone becomes the tool tip, including its
            // leading space.
            comp.setToolTipText(acceleratorInfo);
        }
    }
    
    /**
     * Sets the AccessibleDescription of the specified component.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key the component's text key
     * @param comp the JComponent to set the accessible description
     */
    public static void setAccessibleDescription(String key, JComponent comp)
    {
        String accessibleDescription = getString(key, "AccessibleDescription");
        if(accessibleDescription != null)
        {
            comp.getAccessibleContext().setAccessibleDescription(accessibleDescription);
        }
    }
    
    /**
     * Sets the AccessibleName of the specified component.
     * <BR>
     * The component's text key is required for i18n purposes. 
     * <BR>
     * @param key the component's text key
     * @param comp the JComponent to set the accessible name
     */
    public static void setAccessibleName(String key, JComponent comp)
    {
        String accessibleName = getString(key, "AccessibleName");
        if(accessibleName != null)
        {
            comp.getAccessibleContext().setAccessibleName(accessibleName);
        }
    }
    
    //---------------------------------------------------------------
    // Private helper methods 
    //---------------------------------------------------------------
    
    /**
     * Retrieves the label resource value for the specified key.
     * Note that the property label value string is trimmed.
     * <BR>
     * The label resource value does not exist if key is null or if
     * value is an empty string, or if it starts or ends with "***".
     * <BR>
     * @param key partial key indicating the label resource
     * @param keyDescription description concatenated to the end of key
     * @return the label resource value for the key or null if the label resource
     * does not exist
     */
    private static String getString(String key, String keyDescription)
    {
        String value = null;
        if(key != null)
        {
            String keyString = new StringBuffer(key).append(keyDescription).toString();    
            // The value is trimmed, so whitespace-only resources count as missing, just like empty
            // ones.
            value = LABELS.getString(keyString).trim();
            // Values starting or ending with "***" count as missing, so the caller skips that
            // property.
            if("".equals(value) || value.startsWith("***") || value.endsWith("***"))
            {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns the text for the specified abstract button or JLabel.
     * Any other component type returns an empty string. Note that
     * this only works for these types of components!
     * <BR>
     * @param comp the JComponent whose text you want
     * @return the text (or empty String if unknown text) of the passed component
     */
    private static String getComponentLabel(JComponent comp)
    {
        String label = "";
        if(comp instanceof AbstractButton)
        {
            label = ((AbstractButton)comp).getText(); 
        }
        else if(comp instanceof JLabel)
        {
            label = ((JLabel)comp).getText(); 
        }
        return label;
    }
    
    /**
     * Sets the text of an abstract button or JLabel.
     * Any other component type is treated as an abstract button.
     * <BR>
     * @param comp the JComponent to set text
     * @param text the text to set
     */
    private static void setComponentLabel(JComponent comp, String text)
    {
        // MVPLabel is tested before JLabel so that its superSetText is used. Any component not
        // matched here must be an AbstractButton, or the final cast throws ClassCastException.
        if(comp instanceof MVPLabel)
        {
            ((MVPLabel)comp).superSetText(text); 
        }
        else if(comp instanceof JLabel)
        {
            ((JLabel)comp).setText(text); 
        }
        else if(comp instanceof MVPButton)
        {
            ((MVPButton)comp).superSetText(text); 
        }
        else if(comp instanceof MVPCheckBox)
        {
            ((MVPCheckBox)comp).superSetText(text); 
        }
        else if(comp instanceof MVPRadioButton)
        {
            ((MVPRadioButton)comp).superSetText(text); 
        }
        else
        {
            ((AbstractButton)comp).setText(text); 
        }
    }
    
    /**
     * Sets the mnemonic of an abstract button (such as JButton, JMenu,
     * JMenuItem) or a JLabel. Any other component type does nothing. 
     * <BR>
     * @param comp the JComponent to set the mnemonic
     * @param mnemonic the mnemonic character of the specified component
     */
    private static void setComponentMnemonic(JComponent comp, char mnemonic)
    {
        if(comp instanceof AbstractButton)
        {
            ((AbstractButton)comp).setMnemonic(mnemonic);
        }
        else if(comp instanceof JLabel)
        {
            ((JLabel)comp).setDisplayedMnemonic(mnemonic);
        }
    }

    /**
     * Sets the mnemonic index of an abstract button (such as JButton, JMenu,
     * JMenuItem) or a JLabel. Any other component type does nothing. 
     * A mnemonic's index aligns with a character of the component's text, so an
     * index outside the text throws an exception; that exception is caught and
     * reported instead of being passed on.
     * <BR>
     * @param comp the JComponent to set the mnemonic index
     * @param mnemonicIndex the index of the mnemonic character in the component's text
     */
    private static void setComponentMnemonicIndex(JComponent comp, int mnemonicIndex)
    {
        try
        {
            // Components of other types are skipped without error.
            if(comp instanceof AbstractButton)
            {
                ((AbstractButton)comp).setDisplayedMnemonicIndex(mnemonicIndex);
            }
            else if(comp instanceof JLabel)
            {
                ((JLabel)comp).setDisplayedMnemonicIndex(mnemonicIndex);
            }
        }
        catch(IllegalArgumentException iae)
        {   
            // A bad index from the resource is only reported to standard output; the mnemonic
            // itself stays set.
            String componentLabel = null;
        
            System.out.println("setComponentMnemonicIndex() failed; index: " + mnemonicIndex);
            componentLabel = getComponentLabel(comp);
            System.out.println("   Component's label: " + componentLabel);
            // For example, a label "Print" reports max index 4.
            System.out.println("   Max index: " + (componentLabel.length() - 1));
            
            // Do not let a lousy label resource value kill your app!
        }
    }
    
    /**
     * Private constructor.
     */
    private AccessibilityHelper()
    {
    }
}
