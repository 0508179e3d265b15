package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
* This is an advanced dialog that handles the display for changing the password
* on the client user account.
* By "advanced", I mean that it uses a document listener to determine the
* state of the ok button.
*/
public class ChangePasswordDialog extends MVPDialog implements DocumentListener {
    /** The Label Resource for retrieving the Labels for the display */
    private LabelResource _labels = LabelResourceManager.getLabelResource("Label");
    
    /**  The OutputConduit to use for communication */
    private OutputConduit _conduit;
    
    /** The parent frame*/
    private JFrame _parent = null;
    
    /** The OK button and cancel button */
    private MVPButton _okButton, _cancelButton;
    
    /** The current server user and the password */
    private String _currentServerUser, _currentServerPassword;
    
    /** Password fields used in the dialog */
    private JPasswordField _currentPassword = new JPasswordField(17);
    /**
     * All three password fields are 17 columns wide, so the preferred width of each grid row is
     * the same.
     */
    private JPasswordField _newPassword     = new JPasswordField(17);
    private JPasswordField _confirmPassword = new JPasswordField(17);

    /** Used to show the current password is correct */
    private IndicatorLight _light;
    /** Used to indicate the new passwords match */
    private IndicatorLight _light2 = new IndicatorLight(Color.RED);;
    
    
    /**
    * Builds the display and brings it up.
    */
    public void buildScreen() {
        // Set up the Panel
        
        JPanel all = (JPanel) getContentPane();
        // A 10 pixel vertical gap separates the input grid from the button row, and a 5 pixel
        // empty border surrounds both.
        all.setLayout(new BorderLayout(0, 10));
        all.setBorder( BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JPanel inputPanel = new JPanel(new GridBagLayout());
        GridBagConstraints inputc = new GridBagConstraints();
        
        //Initial GridBagConstraints
        inputc.gridx     = 0;
        inputc.gridy     = 0;
        inputc.insets    = new Insets(5, 5, 5, 5);
        // Column 0 holds the labels at natural size. Only the field column is later given weight
        // and horizontal fill.
        inputc.anchor    = GridBagConstraints.NORTHWEST;
        inputc.gridwidth = 1;
        inputc.weightx   = 0; 
        inputc.weighty   = 0;
        inputc.fill      = GridBagConstraints.NONE;
        
        //This is the label, password box, and check for confirming that
        //the old password is what the user entered before going on
        inputPanel.add(new MVPLabel("CurrentPassword", _currentPassword), inputc);
        inputc.gridx++;
        // The password field takes all extra width in its row.
        inputc.weightx   = 1.0;
        inputc.fill      = GridBagConstraints.HORIZONTAL;
        inputPanel.add(_currentPassword, inputc);
        // All three fields report to this dialog, so any edit re-evaluates both lights and the Ok
        // button.
        _currentPassword.getDocument().addDocumentListener(this);
        // Reset so the light and help button keep their natural size. Each row sets these values
        // before adding its field.
        inputc.weightx   = 0.0;
        inputc.gridx++;
        inputc.fill      = GridBagConstraints.NONE;
        _light = new IndicatorLight(Color.RED);
        inputPanel.add(_light, inputc);
        MVPHelpButton mvphb = new MVPHelpButton(_currentPassword, "ChangeOldPassword");
        inputc.gridx++;
        inputPanel.add(mvphb, inputc);
        
        //**************************
        
        //New password label and text field
        inputc.gridx = 0;
        // The new password row has no light or help button. The confirm row's light covers both
        // fields.
        inputc.gridy++;
        inputPanel.add(new MVPLabel("NewPassword", _newPassword), inputc);
        inputc.gridx++;
        inputc.weightx   = 1.0;
        inputc.fill      = GridBagConstraints.HORIZONTAL;
        inputPanel.add(_newPassword, inputc);
        _newPassword.getDocument().addDocumentListener(this);
        
        //**************************
        
        //Confirm password label and text field
        //Plus the boolean flag to determine passwords match
        inputc.gridx     = 0;
        inputc.gridy++;
        // Restore label settings, because the previous row left weightx at 1.0 and fill at
        // HORIZONTAL.
        inputc.weightx   = 0;
        inputc.fill      = GridBagConstraints.NONE;
        inputPanel.add(new MVPLabel("ConfirmNewPassword", _confirmPassword), inputc);
        inputc.gridx++;
        inputc.weightx   = 1.0;
        inputc.fill      = GridBagConstraints.HORIZONTAL;
        inputPanel.add(_confirmPassword, inputc);
        _confirmPassword.getDocument().addDocumentListener(this);
        
        inputc.gridx++;
        inputc.weightx   = 0;
        inputc.fill      = GridBagConstraints.NONE;
        // This replaces the red light created by the field initializer. Its colour is first
        // recomputed on the first edit in any field.
        _light2 = new IndicatorLight(Color.green);
        inputPanel.add(_light2, inputc);
        MVPHelpButton mvphb2 = new MVPHelpButton(_confirmPassword, "AccountConfirmPassword");
        inputc.gridx++;
        inputPanel.add(mvphb2, inputc);
        
        //*****************************
        
        //Now for the button panel
        JPanel bpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        // Ok starts disabled, and only changedUpdate turns it on.
        _okButton.setEnabled(false);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
        _cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDialogClose();
            }
        });
        
        //Add 'em both
        bpanel.add(_okButton);
        bpanel.add(_cancelButton);
        
        //Put the input panel and the buttons in the main panel
        all.add(inputPanel, BorderLayout.CENTER);
        all.add(bpanel, BorderLayout.SOUTH);
                
        //Ready to go...
        pack();
        Dimension dim = getPreferredSize();
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Clamp each dimension to the screen. For example, a preferred size of 900x700 on an
        // 800x600 screen gives 800x600.
        setSize((dim.width > screenDim.width ? screenDim.width : dim.width), (dim.height > screenDim.height ? screenDim.height : dim.height));
        setResizable(false);
        // With a null parent, Swing centres the dialog on the screen.
        setLocationRelativeTo(_parent);
    }
    
    /**
     * Called if a document update inserts characters.
     * @param de The document event - ignored for this
     */
    public void insertUpdate(DocumentEvent de) {
        // Typing forwards to changedUpdate, so inserts and deletions get the same check.
        changedUpdate(de);
    }
    
    /**
     * Called if a document update removes characters
     * @param de The document event - ignored for this 
     */
    public void removeUpdate(DocumentEvent de) {
        // Deleting characters must also be able to turn a light red and disable Ok.
        changedUpdate(de);
    }
    
    /**
     * Called when any document changes.  Updates both indicator lights and
     * enables the ok button only when both are green.
     * @param de The document event - ignored for this
     */
    public void changedUpdate(DocumentEvent de) {
        //This will cause the flags to repaint
        
        SwingUtilities.invokeLater(new Runnable() {
            // The repaint is queued, so it runs after the colour changes below have been applied.
            public void run() {
                repaint();
            }
        });
        
        //For the old password, compare the entered current password with
        //the current server password
        if ( _currentServerPassword != null && _currentServerPassword.equals( new String (_currentPassword.getPassword()))) {
            _light.setColor(Color.green);
        } else {
            _light.setColor(Color.red);
        }
        
        //For the new passwords, make sure they match, and are not the same
        //as the old password.
        if ( (new String (_newPassword.getPassword())).equals(
            new String (_confirmPassword.getPassword())) &&
            !(new String (_currentPassword.getPassword())).equals(
            new String (_newPassword.getPassword())))
        {
            _light2.setColor(Color.green);
        } else {
            _light2.setColor(Color.red);
        }
        
        //And now, finally, enable the ok button if the colors of the lights
        //are green...
        _okButton.setEnabled(_light.getColor() == Color.green && _light2.getColor() == Color.green);
    }
    /** If the dialog is closed, dispose the window */
    protected void onDialogClose() {
        // Cancel and a successful change both end here.
        dispose();
    }

    /**
    * Called when the ok button is pressed.  Handles setting the password
    * on the server and letting the user know the result.
    */
    private void onOk () {
        // Only the new password is sent, for the user chosen in the constructor. The dialog closes
        // only after a successful call.
        try {
            //Tell the server the new password(s)
            _conduit.callMethod(_currentServerUser, "setPassword", new ListElem().add(new String (_newPassword.getPassword()))  );
            
            //Let the user know the password has been applied
            JOptionPane.showConfirmDialog(this, _labels.getString("ThePasswordHasBeenChanged"), _labels.getString("PasswordChanged"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
            onDialogClose();
            
        } catch (MethodException me) {
                //Random error - do not know what could cause the problem.
                _okButton.setEnabled(true);
                // On failure the dialog stays open with the fields intact, so the user can press
                // Ok again.
                JOptionPane.showConfirmDialog(this, _labels.getString("ErrorChangingPassword"), _labels.getString("Error"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                System.out.println("Method Exception: " + me.getMessage());
        }
    }
    

    /**
    * This is the main dialog
    * @param parent The parent frame
    * @param conduit The OutputConduit for communication with the server
    */    
    public ChangePasswordDialog (JFrame parent, OutputConduit conduit)
    {
        // The parent and conduit are stored before buildScreen runs, because it uses both.
        super(parent);
        _parent = parent;
        _conduit = conduit;
        
        // The title comes from the "Label" resource bundle, like the rest of the dialog's text.
        setTitle(_labels.getString("ChangePassword"));
        
        //Get some basic information from the server.
                
        //This is to get the initial username and password
        try {    
          // First, get the current user
          _currentServerUser = _conduit.callRule("GetCurrentUser").stringValue();
          //The get the current user's password
          _currentServerPassword = _conduit.callMethod(_currentServerUser, "getPassword").stringValue();
          
        } catch (RuleException re) {
          // As a fallback, the admin account from GetAccounts is used as the user. If that also
          // fails, user and password stay null.
          System.out.println("Rule call failed; assuming Administrator.");
          
          //So, we can try this first
          try {
            //Get all accounts
            String accountsOL = _conduit.callRule("GetAccounts").stringValue();
            //Then we can get the admin object
            _currentServerUser = _conduit.callMethod(accountsOL, "getAdmin").stringValue();
            //Then the admin get the current value
            _currentServerPassword = _conduit.callMethod(_currentServerUser, "getPassword").stringValue();
            
          } catch (OutputConduitException oce) {
            //If an error occurs here, who knows what to do
            System.out.println("An OutputConduitException occurred!");
          }
        } catch (MethodException me) {
          //Again - what can cause this?  It is not known!
          System.out.println("Method call failed: " + me.getMessage());
        }
        
        //Time to build the display now that everything is in place
        buildScreen();
    }

}
