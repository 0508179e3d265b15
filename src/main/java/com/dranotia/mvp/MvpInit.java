/*
 * Checks at start-up whether the user's Java policy file grants full permission to the code base
 * the applet was loaded from. init first builds the expected grant text for the current host, then
 * reads the policy file from the user's home directory and looks for each piece of that grant. If
 * every piece is found, it runs the superclass init. Otherwise it offers to append the grant and
 * shows a restart prompt whose button ends the JVM. The host name is held in a field that is set
 * while the grant text is built, so that must happen before the file is checked. A
 * SecurityException anywhere on this path replaces the applet content with an access-denied label.
 */
package com.dranotia.mvp;

import com.dranotia.markvision.MarkVision;
import com.dranotia.util.LabelResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * This class extends MarkVision.
 * Used to grant permissions to the applet's code base through the user's Java policy file.
 */
public class MvpInit extends MarkVision
{
    /**
     * Preallocated resources.
     */
    private static final   int SECURITY_MSG_FONT_SIZE     = 18;
    private static final   int RESTART_MSG_FONT_SIZE      = 14;
    private static final   String USER_HOME_KEY           = "user.home";
    private static final   String JAVA_POLICY_FILE        = ".java.policy";
    private static final   String POLICY_FILE_LINE_1A     = "grant codeBase \"http://";
	private static final   String POLICY_FILE_LINE_1B     = ":9180/markvision/-\" {";
    private static final   String POLICY_FILE_LINE_2      = "   permission java.security.AllPermission;";
    private static final   String POLICY_FILE_LINE_3      = "};";
    /**
     * The logger is named after the package, so package-level logging settings decide whether
     * these FINE messages appear.
     */
    private final static   Logger LOG=Logger.getLogger(MvpInit.class.getPackage().getName());
    
    /**
     * Private variables.
     */
    private String _hostName;

    /**
     * Inits the applet. Strategy: read the .java.policy file - if the correct
     * entries exist, then continue with actual init; otherwise, write the
     * correct entries if the user agrees and prompt the user to close the window and restart.
     */
    public void init()
    {
        try
        {
            boolean permissionGranted = false;
            // This must run before the containment check below, because it is what sets _hostName.
            String policyFilePermission = getPolicyFilePermission();
            String policyFilePath = null;
            StringBuffer currentPolicy = null;
            BufferedReader policyFileReader = null;
            File policyFile = null;
            String policyFileLine = null;
            
            // Obtain the full path to the policy file.
            policyFilePath = new StringBuffer().append(System.getProperty(USER_HOME_KEY)).append(File.separator).
                append(JAVA_POLICY_FILE).toString();
            // Under a restricted security manager, the home-directory property read or this file
            // check can throw SecurityException, which jumps straight to the access-denied
            // message.
            policyFile = new File(policyFilePath);
            if(policyFile.exists() == true)
            {
                // Check whether the policy file contains the correct permissions.
                currentPolicy = new StringBuffer();
                try
                {
                    policyFileReader = new BufferedReader(new FileReader(policyFile)); 
                    // Lines are joined without their separators, so each fragment below is
                    // searched for anywhere in one string, with no order or adjacency required.
                    while((policyFileLine = policyFileReader.readLine()) != null)
                    {
                        if(LOG.isLoggable(Level.FINE)){
                            LOG.fine("Adding line to policy file: "+policyFileLine);}
                        currentPolicy.append(policyFileLine);
                    }
                }
                catch(IOException ioe)
                {
                    // On a read failure the text read so far is still checked below.
                    if(LOG.isLoggable(Level.FINE)){
                        LOG.fine("Failed to read policy file: "+ioe);}
                    ioe.printStackTrace();
                }
                finally
                {
                    try
                    {
                        // The reader stays null when opening the file threw, and then there is
                        // nothing to close.
                        if(policyFileReader != null)
                        {
                            policyFileReader.close();
                        }
                    }
                    catch(IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
                
                // Validate that the file contains the necessary policy information.
                if((currentPolicy.indexOf(POLICY_FILE_LINE_1A) != -1) && 
                (currentPolicy.indexOf(_hostName) != -1) &&
                (currentPolicy.indexOf(POLICY_FILE_LINE_1B) != -1) && 
                (currentPolicy.indexOf(POLICY_FILE_LINE_2) != -1) && 
                (currentPolicy.indexOf(POLICY_FILE_LINE_3) != -1))
                {
                    // This is reached only when both fixed halves of the first line, the host, the
                    // permission line and the closing line all appear in the joined text.
                    if(LOG.isLoggable(Level.FINE)){
                        LOG.fine("Policy files exists and contains the necessary permission; proceeding!");}
                    permissionGranted = true;
                }
                else 
                {
                    if(LOG.isLoggable(Level.FINE)){
                        LOG.fine("Policy files exists but does not contain the necessary permission; appending!");}
                    // Appending keeps any grants already in the file. permissionGranted stays
                    // false whether or not the user agrees to the write, so the restart prompt
                    // follows.
                    writePolicyFile(policyFilePath, policyFilePermission);
                }
            }
            else
            {
                LOG.fine("Policy files does not exist; writing!");
                // The writer opens in append mode, which also creates an absent file, so this
                // branch and the one above share the same method.
                writePolicyFile(policyFilePath, policyFilePermission);
            }
            
            // Proceed with applet init, or prompt the user to restart.
            if(permissionGranted == true)
            {
                // This is the only path that starts the applet itself. Every other path leaves
                // just the restart prompt or the access-denied label.
                super.init();
            }
            else
            {
                JTextArea restartMsgArea = null;
                JButton restartButton = null;
                
                // Set up the prompt to restart.
                restartMsgArea = new JTextArea(LabelResourceManager.
                    getLabelResource("Label").getString("MvpInitLabel"));
                restartMsgArea.setFont(new Font("SansSerif", Font.PLAIN, RESTART_MSG_FONT_SIZE));
                restartMsgArea.setEditable(false);
                restartMsgArea.setWrapStyleWord(true);
                restartButton = new JButton(LabelResourceManager.
                    getLabelResource("Label").getString("MvpInitButton"));
                restartButton.setFont(new Font("SansSerif", Font.PLAIN, RESTART_MSG_FONT_SIZE));
                restartButton.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // This ends the whole JVM, not just the applet, so the user must launch
                        // again.
                        System.exit(1);
                    }
                });
                 
                // BorderLayout gives the message its preferred height at the top and lets the
                // button fill the remaining centre area.
                getContentPane().setLayout(new BorderLayout());
                getContentPane().add(restartMsgArea, BorderLayout.NORTH);
                getContentPane().add(restartButton, BorderLayout.CENTER);
            }
        }
        catch(SecurityException se)
        {
            // If this point is reached, the applet will not run;
            // the only thing visible to the user is the following message:
            JLabel accessDeniedMsg = new JLabel(LabelResourceManager.
                getLabelResource("Label").getString("AppletDeniedAccess"), 
                JLabel.CENTER);
            accessDeniedMsg.setFont(new Font("SansSerif", Font.PLAIN, SECURITY_MSG_FONT_SIZE));
            // The label is capped at the applet's width and height parameters. If either parameter
            // is missing or not numeric, parseInt throws NumberFormatException out of init.
            accessDeniedMsg.setMaximumSize(new Dimension(Integer.parseInt(getParameter("width")), 
                Integer.parseInt(getParameter("height"))));
            getContentPane().add(accessDeniedMsg);
            
            // For debugging purposes, print info about the exception.
            LOG.log(Level.FINE, "SecurityException occurred!", se);
            se.printStackTrace();
        }
    }

    /**
     * Writes the policyfile to disk.
     */
    private void writePolicyFile(final String policyFilePath, final String policyFilePermission)
    {
        Writer policyFileWriter = null;
        // The path and grant text are passed to the message pattern as arguments 0 and 1. Nothing
        // is written unless the user picks Yes; closing the dialog returns a different option and
        // also returns early.
        if(JOptionPane.showConfirmDialog(this, MessageFormat.format(LabelResourceManager.
            getLabelResource("Label").getString("MvpInitPolicyQuestion"), new Object[] {policyFilePath,
            policyFilePermission}), JAVA_POLICY_FILE, JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
        {
            return;
        }
        try
        {
            // The true flag appends after the file's last character instead of truncating, and
            // creates the file if it does not exist.
            policyFileWriter = new BufferedWriter(new FileWriter(policyFilePath, true));
            policyFileWriter.write(policyFilePermission);
        }
        catch(FileNotFoundException fnfe)
        {
        	if(LOG.isLoggable(Level.FINE)){
        		LOG.log(Level.FINE, "Failed to write policy file!", fnfe);}
        }
        catch(IOException ioe)
        {
        	if(LOG.isLoggable(Level.FINE)){
                LOG.log(Level.FINE, "Failed to write policy file!", ioe);}
        }
        finally
        {
            try
            {
                if(policyFileWriter != null)
                {
                    // Closing flushes the BufferedWriter. Without it the grant could stay in the
                    // buffer and never reach the file.
                    policyFileWriter.close();
                }
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        
        if(LOG.isLoggable(Level.FINE)){
        	LOG.fine("Policy file successfully written!");}
    }

    /**
     * Constructs the policyfile info.
     */
    private String getPolicyFilePermission() 
    {
        String policyFilePermission = "";
        
        // The host is stored in the field as a side effect, so init can later search the existing
        // file for it.
        _hostName = getCodeBase().getHost();
        if(_hostName == null)    
        {
            // localhost is used as the host when the code base reports none.
            _hostName = "localhost";
        }

        // The platform line separator is used so the appended lines match the local file's line
        // endings.
        String newline = System.getProperty("line.separator");
        // With the localhost fallback the result is three lines: the 1A prefix, localhost and the
        // 1B suffix; then the AllPermission line; then the closing brace. Each ends with a
        // separator.
        policyFilePermission = new StringBuffer(POLICY_FILE_LINE_1A).append(_hostName).append(POLICY_FILE_LINE_1B).
            append(newline).append(POLICY_FILE_LINE_2).append(newline).append(POLICY_FILE_LINE_3).
            append(newline).toString();
        if(LOG.isLoggable(Level.FINE)){
        	LOG.fine(policyFilePermission); }
        return policyFilePermission;
    }
}
