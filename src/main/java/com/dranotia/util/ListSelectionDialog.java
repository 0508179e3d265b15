/*
 * Shows a modal dialog with a single-selection list and OK and Cancel buttons. OK stays disabled
 * until the first selection is made. OK or a double click on the list sets the okPressed flag and
 * disposes the dialog. Cancel or closing the window disposes the dialog without setting the flag.
 * Because the dialog is modal, a caller can read okPressed and getSelectedItem once show returns.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog box with a list of options, a title, and "OK" and "Cancel" buttons.
 * The title should be the key to a label that is looked up in a
 * LabelResource file.
 */
public class ListSelectionDialog extends MVPDialog implements ListSelectionListener
{
  /**
   * Only the title key is looked up in the "Label" resource; the OK and Cancel keys are passed
   * straight to MVPButton.
   */
  LabelResource _labels = LabelResourceManager.getLabelResource("Label");
  JFrame _parent;
  MVPList _list;
  MVPButton _okButton;
  boolean _okPressed = false;

  /**
   * Gets the item that was selected from the list, or <code>null</code>
   * if no object was selected.
   */
  public Object getSelectedItem()
  {
    return (_list.getSelectedValue());
  }

  public void valueChanged(ListSelectionEvent e)
  {
    // Any selection change enables OK. In single-selection mode it is never disabled again.
    _okButton.setEnabled(true);
  }

  public boolean okPressed()
  {
    return (_okPressed);
  }

  protected void onOk()
  {
    _okPressed = true;
    dispose();
  }
  
  protected void onDialogClose()
  {
    dispose();
  }  

  public ListSelectionDialog(
    JFrame parent,
    String titleKey,
    Object[] contents,
    String okKey,
    String cancelKey)
  {
    super (parent);
    _parent = parent;
    setTitle(_labels.getString(titleKey));
    JPanel p = (JPanel)getContentPane();
    p.setLayout(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    _list = new MVPList(contents);
    _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _list.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // A double click accepts the dialog directly, even if the OK button is still disabled.
        if (e.getClickCount() > 1)
          onOk();
      }
    });
    _list.addListSelectionListener(this);
    p.add(new JScrollPane(_list), BorderLayout.CENTER);
    
    JPanel q = new JPanel();
    q.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
    _okButton = new MVPButton(okKey, MVPButton.DEFAULT_BUTTON);
    _okButton.setEnabled(false);
    _okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onOk();
      }
    });
    q.add(_okButton);
    
    MVPButton b = new MVPButton(cancelKey, MVPButton.CANCEL_BUTTON);
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    q.add(b);
    
    p.add(q, BorderLayout.SOUTH);

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setResizable(false);
    setModal(true);
    pack();
    // With a null parent, this constructor neither positions nor shows the dialog; the caller is
    // left to do that.
    if (parent != null)
    {
      setLocationRelativeTo(parent);
      show();
    }
  }

  public ListSelectionDialog(
    JComponent parent,
    String titleKey,
    Object[] contents,
    String okKey,
    String cancelKey)
  {
    // Passing a null frame stops the other constructor from showing the dialog, so it can first be
    // placed relative to the component. Show then blocks because the dialog is modal.
    this ((JFrame)null, titleKey, contents, okKey, cancelKey);
    setLocationRelativeTo(parent);
    show();
  }
}
