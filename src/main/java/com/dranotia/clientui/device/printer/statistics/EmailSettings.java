/*
 * Edits the email delivery settings of a statistics service in a panel of six fields: SMTP server,
 * to, from, cc, user ID and password. The values come either from initial data given to the
 * constructor or from a "Get" call on the Statistics service's Configure rule, and setData copies
 * them into the fields. synchronize checks the fields with hasValidData, then sends them back with
 * a "Set" call and reports the outcome to a SynchronizationListener. Editing a field raises event
 * 2 and event 9 or 10: 10 means the required fields look filled in, and 9 means they do not.
 */
package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class EmailSettings extends MVPanel implements ScheduledService
{
  /**
   * Wraps the current field values under the key "emailConfig", which is the same key initialize
   * looks up in _initialData.
   */
  public Element getRunData()
  {
    MapElem emailConfig = (MapElem)getData();
    MapElem configData = new MapElem();
    configData.addChild("emailConfig", emailConfig);
    return configData;
  }

  public void initialize()
  {
    // When initial data is present the service is not queried. The fields are filled from its
    // "emailConfig" child, which must hold the keys setData reads.
    if (_initialData != null)
    {
      // The field updates are handed to the Swing event thread with invokeLater instead of being
      // applied on the calling thread.
      SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          {
            setData(_initialData.getChild("emailConfig"));
          }
        }
      );
    }
    else
    {
      // The request is ["Statistics", "Configure", ["Get", {name: "emailConfig"}]]. The reply must
      // be a map with the same six keys that getData writes.
      final MapElem elFormats = new MapElem();
      elFormats.addChild("name", new StringElem("emailConfig"));

      try
      {
        final Element reply =
          _conduit.callRule(
            "CallService",
            new ListElem().add("Statistics").add("Configure").add(
              new ListElem().add("Get").add(elFormats)
            )
          );
        // This is reached only if callRule returns. If callRule throws a RuleException, nothing is
        // scheduled and the fields keep their current text.
        SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              setData(reply);
            }
          }
        );
      }
      catch (RuleException re)
      {
      }
    }
  }

  /**
   * Queues initialize through the conduit instead of running it here, then raises event 3 with an
   * empty source string. That event can therefore fire before the reloaded values reach the
   * fields.
   */
  public void refresh()
  {
  	_conduit.post(
      new Runnable()
      {
        public void run()
        {
          initialize();
        }
      }
    );
    eventOccurred(this, new String(), 3);
  }

  /**
   * Each field is disabled as well, because in Swing disabling a container does not disable its
   * child components.
   */
  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    _SMTPServer.setEnabled(b);
    _emailAddress.setEnabled(b);
    _fromAddress.setEnabled(b);
    _ccAddress.setEnabled(b);
    _userID.setEnabled(b);
    _password.setEnabled(b);
  }

  /**
   * Validation runs first, on the caller's thread. If it fails, the listener is told at once and
   * no request is sent.
   */
  public void synchronize(final SynchronizationListener astr)
  {
    if (hasValidData())
    {
      // The field values are captured here, before posting, so edits made after synchronize
      // returns are not part of this request. The request is ["Statistics", "Configure", ["Set",
      // {name: "emailConfig", data: fields}]].
      final MapElem configData = new MapElem();
      configData.addChild("name", new StringElem("emailConfig"));
      configData.addChild("data", getData());

      _conduit.post(
        new Runnable()
        {
          public void run()
          {
            try
            {
              _conduit.callRule(
                "CallService",
                new ListElem().add("Statistics").add("Configure").add(
                  new ListElem().add("Set").add(configData)
                )
              );
              // Success or failure is reported from inside the posted task, after callRule returns
              // or throws, and not from synchronize itself.
              astr.synchronizationSucceeded(EmailSettings.this);
            }
            catch (RuleException re)
            {
              astr.synchronizationFailed(EmailSettings.this);
            }
          }
        }
      );
      // Event 3 is raised as soon as the request is queued, not when it completes.
      eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")), 3);
    }
    else
    {
      astr.synchronizationFailed(this);
    }
  }

  /**
   * Checks stop at the first failing field, in the order server, to, from, cc, so only one error
   * message is shown even when several fields are wrong. The dialog is queued with invokeLater,
   * and the method returns its result without waiting for the dialog.
   */
  public boolean hasValidData()
  {
    MapElem schedule = (MapElem)getData();
    boolean isOK = true;
    String errorMessage = "";
    //
    // SMTP Server cannot contain spaces or invalid characters
    //
    if (!isValidServer(
      schedule.getChild("smtpServer").stringValue()))
    {
      isOK = false;
      errorMessage =
        VisualProxy._labels.getString("PleaseEnterValidSMTP");
    }

    //
    // Email address must follow rules for valid email addresses
    //
    else if (!isValidEmail(
      schedule.getChild("emailTo").stringValue()))
    {
      isOK = false;
      errorMessage =
        VisualProxy._labels.getString("PleaseEnterValidEmailAddress");
    }

    //
    // From address must follow rules for valid email addresses
    //
    else if (!isValidEmail(
      schedule.getChild("emailFrom").stringValue()))
    {
      isOK = false;
      errorMessage =
        VisualProxy._labels.getString("PleaseEnterValidFromAddress");
    }

    //
    // If Cc address is not empty, it must be a valid list of
    // email addresses
    //
    else if (
      new String(schedule.getChild("ccList").stringValue()).length() > 0 &&
      !isValidEmailList(
        schedule.getChild("ccList").stringValue()))
    {
      isOK = false;
      errorMessage =
        VisualProxy._labels.getString("PleaseEnterValidCcAddress");
    }

    if (!isOK)
    {
      final String error = errorMessage;
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          JOptionPane.showMessageDialog(
            EmailSettings.this,
            error,
            VisualProxy._labels.getString("ErrorApplyingEmailChanges"),
            JOptionPane.ERROR_MESSAGE);
        }
      });
    }

    return isOK;
  }

  /**
   * Builds a new map on each call. The password is turned from the char array that JPasswordField
   * returns into a plain String.
   */
  protected Element getData()
  {
    MapElem emailConfig = new MapElem();
    emailConfig.addChild("smtpServer", new StringElem(_SMTPServer.getText()));
    emailConfig.addChild("emailTo", new StringElem(_emailAddress.getText()));
    emailConfig.addChild("emailFrom", new StringElem(_fromAddress.getText()));
    emailConfig.addChild("ccList", new StringElem(_ccAddress.getText()));
    emailConfig.addChild("user", new StringElem(_userID.getText()));
    emailConfig.addChild("password", new StringElem(
      String.valueOf(_password.getPassword())));

    return emailConfig;
  }

  /**
   * Expects the keys that getData writes. Each setText also fires that field's document listener,
   * so events 2 and 9 or 10 are raised during the load, before the explicit event 3 and the final
   * completeness event below.
   */
  protected void setData(Element elData)
  {
    _SMTPServer.setText(elData.getChild("smtpServer").stringValue());
    _emailAddress.setText(elData.getChild("emailTo").stringValue());
    _fromAddress.setText(elData.getChild("emailFrom").stringValue());
    _ccAddress.setText(elData.getChild("ccList").stringValue());
    _userID.setText(elData.getChild("user").stringValue());
    _password.setText(elData.getChild("password").stringValue());

    eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
      3);

    eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
      isComplete()? 10 : 9);
  }

  private boolean isComplete()
  {
  	if (_emailAddress.getText().length() > 5 && _fromAddress.getText().length() > 5 && _SMTPServer.getText().length() > 0)
    {
    	return true;
    }
    return false;
  }

  private boolean isValidEmail(String address)
  {
    // Valid email addresses follow the following requirements:
    //   (1) Has more than 5 characters
    //   (2) Has an @ somewhere in the string
    //   (3) Does not start or end with an @
    //   (4) Has no commas
    //   (5) Has no spaces
    //   (6) Has no ellipsis ("..")
    //   (7) Last index of @ is not 4 or less spaces from end of
    //           string
    //   (8) Contains one @
    //   (9) Has no pound signs
    //   (10) Has no exclamation points
    //   (11) First @ hasn't period directly after
    //   (12) Last period only 3 or fewer spaces from end of string

    address = address.trim();

    if (address.length() < 6 ||
        address.indexOf("@") == -1 ||
        address.indexOf(",") != -1 ||
        address.indexOf("#") != -1 ||
        address.indexOf("!") != -1 ||
        address.indexOf(" ") != -1 ||
        address.indexOf("..") != -1 ||
        address.indexOf("@.") != -1 ||
        address.lastIndexOf('@') > address.length() - 5 ||
        address.lastIndexOf('.') > address.length() - 3 ||
        address.lastIndexOf('.') < address.length() - 4 ||
        address.indexOf("@") != address.lastIndexOf("@") ||
        address.startsWith("@") ||
        address.endsWith("@"))
    {
      return false;
    }
    return true;
  }

  private boolean isValidEmailList(String emailList)
  {
    emailList = emailList.trim();
    StringTokenizer emails = new StringTokenizer(emailList, ",");
    while (emails.hasMoreTokens())
    {
      if (!isValidEmail(emails.nextToken().trim()))
      {
      	return false;
      }
    }
    return true;
  }

  /**
   * Rejects only the listed characters and bad dot placement; it needs no characters at all, so an
   * empty server name passes here, though isComplete still reports it as incomplete.
   */
  private boolean isValidServer(String server)
  {
    server = server.trim().toLowerCase();

    //
    // Server names cannot contain invalid characters such as "\;,:*?~[] >|
    //
    char[] invalidChars = {'"', '/', '\\', ';', ',', ':', '*', '?', '~', '[', ']', '>', '<', '|', '+', ' ', '!', '@', '#', '$', '%', '^', '&', '(', ')', '+'};
    for (int i = 0; i < invalidChars.length; i++)
    {
      if (server.indexOf(invalidChars[i]) != -1)
      {
      	return false;
      }
    }

    //Server names cannot contain two adjacent dots, or start or end with a dot
    if (server.indexOf("..") != -1 ||
        server.startsWith(".") ||
        server.endsWith("."))
    {
      return false;
    }

    return true;
  }

  /**
   * Builds a three-column grid with one row per field: label, field, help button. A single
   * constraints object is reused and changed, so each row resets gridx to 0 and advances gridy.
   */
  public EmailSettings(OutputConduit conduit)
  {
    super(conduit);

    // Buffer to create and hold the controls for the entire virtual panel.
    JPanel buffer = new JPanel();
    buffer.setLayout(new GridBagLayout());
    buffer.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

    GridBagConstraints contraints = new GridBagConstraints();
    contraints.gridx        = 0;
    contraints.gridy        = 0;
    contraints.insets       = new Insets(0,3,0,3);
    contraints.weightx      = .5;
    contraints.fill         = GridBagConstraints.NONE;
    contraints.anchor       = GridBagConstraints.EAST;

    _SMTPServer =
      new JTextField("", 15);
    buffer.add(
      new MVPLabel("SMTPServer", _SMTPServer), contraints);
    contraints.gridx++;
    buffer.add(
      _SMTPServer, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_SMTPServer, "SMTPServer"), contraints);

    contraints.gridy++;
    contraints.gridx = 0;
    _emailAddress =
      new JTextField("", 15);
    buffer.add(
      new MVPLabel("EmailAddressTo", _emailAddress), contraints);
    contraints.gridx++;
    buffer.add(
      _emailAddress, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_emailAddress, "EmailAddress"), contraints);

    contraints.gridy++;
    contraints.gridx = 0;
    _fromAddress =
      new JTextField("", 15);
    buffer.add(
      new MVPLabel("EmailAddressFrom", _fromAddress), contraints);
    contraints.gridx++;
    buffer.add(
      _fromAddress, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_fromAddress, "From"), contraints);

    contraints.gridy++;
    contraints.gridx = 0;
    _ccAddress =
      new JTextField("", 15);
    buffer.add(
      new MVPLabel("CcOptional", _ccAddress), contraints);
    contraints.gridx++;
    buffer.add(
      _ccAddress, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_ccAddress, "CC"), contraints);

    contraints.gridy++;
    contraints.gridx = 0;
    _userID =
      new JTextField("", 15);
    buffer.add(
      new MVPLabel("UserIDOptional", _userID), contraints);
    contraints.gridx++;
    buffer.add(
      _userID, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_userID, "SMTPID"), contraints);

    contraints.gridy++;
    contraints.gridx = 0;
    _password =
      new JPasswordField("", 15);
    buffer.add(
      new MVPLabel("PasswordOptional", _password), contraints);
    contraints.gridx++;
    // Horizontal fill is set here and never reset, so it applies to the password field and also to
    // its help button.
    contraints.fill = GridBagConstraints.HORIZONTAL;
    buffer.add(
      _password, contraints);
    contraints.gridx++;
    buffer.add(
      new MVPHelpButton(_password, "SMTPPassword"), contraints);

    AddressDocument smtpDoc =
      new AddressDocument(true, true, false, false);
    // The SMTP field's document is replaced before any listener is attached. Attaching first would
    // leave the listener on the discarded default document.
    _SMTPServer.setDocument(smtpDoc);

    Document docToMonitor = _SMTPServer.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          // Inside the listener, "this" is the anonymous DocumentListener, not the panel, so that
          // object is passed as the event source. Event 2 is raised only for edits to the server,
          // to, from and cc fields.
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            2);
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    docToMonitor = _emailAddress.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            2);
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    docToMonitor = _fromAddress.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            2);
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    docToMonitor = _ccAddress.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            2);
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    docToMonitor = _userID.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        // Edits to the optional user ID and password raise only the completeness event, 9 or 10,
        // and never event 2.
        public void changedUpdate(DocumentEvent e)
        {
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    docToMonitor = _password.getDocument();
    docToMonitor.addDocumentListener(
      new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          eventOccurred(this, new String(VisualProxy._labels.getString("EmailSettings")),
            isComplete()? 10 : 9);
        }

        public void insertUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e)
        {
          changedUpdate(e);
        }
      }
    );

    // The buffer is anchored top-left with full weight, so extra space in the panel stays empty
    // instead of stretching or centering the fields.
    this.setLayout(new GridBagLayout());
    GridBagConstraints bufferConstraints = new GridBagConstraints();
    bufferConstraints.anchor = GridBagConstraints.NORTHWEST;
    bufferConstraints.fill = GridBagConstraints.NONE;
    bufferConstraints.weightx = 1;
    bufferConstraints.weighty = 1;

    bufferConstraints.insets = new Insets(10,3,3,3);
    bufferConstraints.gridx = 0;
    bufferConstraints.gridy = 0;
    add(buffer, bufferConstraints);
  }

  /**
   * Holds the initial values given at construction. When it is null, initialize asks the service
   * instead.
   */
  Element _initialData;
  public EmailSettings(OutputConduit conduit, HashMap initData)
  {
    this(conduit);
    // Without the "InitialData" key, _initialData stays null. A value given under that key must be
    // an Element with an "emailConfig" child for initialize to read.
    if (initData.containsKey("InitialData")) _initialData = (Element)initData.get("InitialData");
  }
  
  private static final String BLANK_STRING = "";
  JTextField        _SMTPServer;
  JTextField        _emailAddress;
  JTextField        _fromAddress;
  JTextField        _ccAddress;
  JTextField        _userID;
  JPasswordField    _password;
}
