/*
 * Builds a panel for removing discovered devices, either all of them or those of one chosen
 * profile, each through a rule call on the conduit. Two radio buttons, a profile selection proxy
 * and a Remove button are tied together by setEnabled, which decides from the current selection
 * whether the button and the profile list may be active. A confirmed removal disables the
 * controls, posts a runnable that calls the "RemoveDevices" or "RemoveDevicesByProfile" rule, and
 * turns them back on only when that rule succeeds. The MethodListener callbacks report a labelled
 * message and then enable or disable the controls.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RemoveDevicesPanel extends MVPanel implements MethodListener
{
  boolean       _removeAllPrivilege = false;
  
  MVPButton     _removeButton;

  /**
   * Obtained from the conduit in the constructor and cast to ProfileSelectionPanel wherever it is
   * used; it supplies the profile name for the enabling checks and the profile ID for the
   * by-profile rule.
   */
  VisualProxy _profileSelectionPanel;
  
  MVPRadioButton _removeAll;
  MVPRadioButton _removeProfile;
  
  public void initialize()
  {
  }

  /**
   * Reports the labelled refresh-error text through eventOccurred with code 5, then disables the
   * Remove button and the profile list.
   */
  public void methodFailed(MethodException exp)
  {	
    String refreshError = VisualProxy._labels.getString("ErrorRefreshingX");
    eventOccurred(this,MessageFormat.format(refreshError,new Object[] {  } ),5);
	
    setEnabled(false);
  }

  /**
   * Success counterpart of methodFailed, reported with code 7; setEnabled(true) re-runs the
   * selection checks, so the button comes on only if the current choice allows it.
   */
  public void methodSucceeded(String ruleName,String key,ListElem args,Element data)
  {
    String refreshFinished = VisualProxy._labels.getString("FinishedRefreshingX");
    eventOccurred(this,MessageFormat.format(refreshFinished,new Object[] {  } ),
                 7);

	setEnabled(true);
  }

  /**
   * Overrides without calling super, so only the Remove button and the profile list change;
   * buttonState is an upper bound, and neither can be turned on while it is false.
   */
  public void setEnabled(boolean buttonState)
  {
	String tempProfileName = ((ProfileSelectionPanel)_profileSelectionPanel).getProfile();
	
	// A null profile name turns the button off here, and the checks below also keep it off
	// when the profile radio is selected with no profile chosen.
	if(tempProfileName == null)
	{
		_removeButton.setEnabled(false);
	}
	// The profile list is active only while the profile radio is selected and buttonState is true.
	if(_removeProfile.isSelected() && buttonState)
		((ProfileSelectionPanel)_profileSelectionPanel).setEnabled(buttonState);
	else
		((ProfileSelectionPanel)_profileSelectionPanel).setEnabled(false);
		
	// The button is enabled only when remove-all is selected, or when remove-profile is selected
	// with a non-null, non-empty name that also passes the prompt-text check. For example, with
	// the profile radio selected and an empty name, the button stays off even when buttonState is
	// true.
	if(!_removeAll.isSelected() && 
		!(_removeProfile.isSelected() && 
		   tempProfileName != null && tempProfileName.length() > 0 &&
		   tempProfileName != "Select a profile"))
	{
		_removeButton.setEnabled(false);
	}
	else
	{
		_removeButton.setEnabled(buttonState);
	}
	  
	
  }

  protected void onRemoveAll()
  {
	// Any answer other than Yes, including closing the dialog, leaves everything unchanged.
	int rc = JOptionPane.showConfirmDialog(this,
                                             VisualProxy._labels.getString("RemoveAllConfirmation"),
											 VisualProxy._labels.getString("Remove"),
                                             JOptionPane.YES_NO_OPTION,
											 JOptionPane.QUESTION_MESSAGE );
    if(rc == JOptionPane.YES_OPTION)
    {
       // Disabling before posting blocks a second click while the rule is pending.
       setEnabled(false);
	   // The rule call runs inside the runnable posted to the conduit, not directly in the click
	   // handler.
	   _conduit.post( new Runnable()
        {
          public void run()
          {
          	// "RemoveDevices" gets an empty argument list. Only ruleSucceeded re-enables the
          	// controls; ruleFailed only prints, so they stay off until a later setEnabled(true),
          	// for example from methodSucceeded or from a radio click.
          	_conduit.callRule( "RemoveDevices",
                               (new ListElem()),
          					   new RuleListener() {
								  public void ruleFailed(RuleException exp) {
								  	System.out.println("Failed to remove device, exception="+exp.toString());
								  }
								  public void ruleSucceeded(String ruleName,ListElem args,Element results) {
								  	System.out.println("Checking on onRemoveAll- Rule Succeeded:");
								    setEnabled(true);
								  }
							   } );   	
          }
       });
       
    }	
  }
  
  protected void onRemoveProfile()
  {
  	int rc = JOptionPane.showConfirmDialog(this,
                                             VisualProxy._labels.getString("RemoveProfileConfirmation"),
											 VisualProxy._labels.getString("Remove"),
                                             JOptionPane.YES_NO_OPTION,
											 JOptionPane.QUESTION_MESSAGE );
    if(rc == JOptionPane.YES_OPTION)
    {
       setEnabled(false);

	   _conduit.post( new Runnable() {

        public void run() 
        {
    	  // The profile ID is read when the runnable runs, after the confirmation, and becomes the
    	  // single element of the rule's argument list.
    	  IntegerElem profileID = 
    	  						new IntegerElem(
    	  						new Integer(((ProfileSelectionPanel)_profileSelectionPanel).getProfileID() ) );
          _conduit.callRule( "RemoveDevicesByProfile",
						   (new ListElem()).add( profileID ),
						   new RuleListener() {
							  public void ruleFailed(RuleException exp) {
							  	System.out.println("Failed to remove device, exception="+exp.toString());
							  }
							  public void ruleSucceeded(String ruleName,ListElem args,Element results) {
							  	System.out.println("Checking on onRemoveProfile- Rule Succeeded:");
							  	setEnabled(true);
							  }
						   } );
         }
       });   	  
    	  
     }
  }
  

  /**
   * Builds a white, line-bordered grid holding the two radios and the profile proxy, with a
   * right-aligned button row below it, and wires every control back to setEnabled.
   */
  public RemoveDevicesPanel( OutputConduit conduit )
  {
    super( conduit );

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    // ---------------------------------------------------------------------------
    // The main panel.  Put the components into the grid here.

    JPanel radioGroup = new JPanel(new GridBagLayout());
    radioGroup.setBorder(BorderFactory.createLineBorder(Color.black));
    radioGroup.setBackground(Color.white);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx	  = 0;
    gbc.gridy	  = 0;
    gbc.weightx	  = 0.0;
    gbc.weighty	  = 0.0;
    // The radios span four columns, so the profile panel in column 3 of the next row sits indented
    // beneath them.
    gbc.gridwidth = 4;
    gbc.anchor	  = GridBagConstraints.NORTHWEST;
    gbc.insets	  = new Insets(5,5,5,5);
    
    MVPRadioButtonGroup bg = new MVPRadioButtonGroup();
    
    _removeAll = new MVPRadioButton("RemoveAllBlurb");
    _removeAll.setBackground(Color.white);
    bg.add(_removeAll);
    radioGroup.add(_removeAll,gbc);

    _removeProfile = new MVPRadioButton("RemoveProfileBlurb");
    _removeProfile.setBackground(Color.white);
    bg.add(_removeProfile);
    gbc.gridy++;
    radioGroup.add(_removeProfile,gbc);
    
    // One shared listener handles both radios, so switching the choice re-evaluates the button and
    // the profile list at once.
    ActionListener radioButtonActions = new ActionListener() {
    	public void actionPerformed(ActionEvent ae) {
    		setEnabled(true);
    	}
    };
    
    _removeAll.addActionListener(radioButtonActions);
    _removeProfile.addActionListener(radioButtonActions);
    
    // profile name 
    
    _profileSelectionPanel = _conduit.requestVisualProxy( "clientui.device.discovery.ProfileSelectionPanel" );
    ((ProfileSelectionPanel)_profileSelectionPanel).addActionListener(new ActionListener() {
    	// Picking a profile also selects the profile radio, so the choice becomes usable without
    	// an extra click.
    	public void actionPerformed(ActionEvent ae) {
    		_removeProfile.setSelected(true);
    		setEnabled(true);
    	}
    	});
       
    gbc.gridx = 3;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx	  = 1.0;
    gbc.weighty	  = 1.0;
    gbc.fill	  = GridBagConstraints.NONE;
    gbc.anchor	  = GridBagConstraints.NORTHWEST;
    // The wider left and right insets indent the profile panel under the radio it belongs to.
    gbc.insets	  = new Insets(5,25,5,25);
    radioGroup.add((JComponent)_profileSelectionPanel,gbc);
    
    
    _removeButton = new MVPButton("Remove");
    // The button stays disabled until a radio or profile action calls setEnabled(true).
    _removeButton.setEnabled(false);
    _removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
      	
      	// Any state other than remove-all selected is routed to the profile path.
      	if(_removeAll.isSelected()) {
      	
            onRemoveAll();
      	}
      	else{
      		onRemoveProfile();
      	}
      }
    });
   
    // ---------------------------------------------------------------------------
    // The button panel
    
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    buttonPanel.add(_removeButton);

    // ---------------------------------------------------------------------------
    // And put them all together

    add(radioGroup);
    add(buttonPanel);
  }
}
