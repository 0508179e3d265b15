package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDTextField;

import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Edits the comma-separated list of assigned file servers for one or more targets, separated by
 * ";", with a light that shows whether the text is acceptable.
 */
public class AssignedFileServersPanel extends MVPanel implements DataListener, DocumentListener{
  String _target;
  JPanel _assignedFileServersPanel;
  IndicatorLight indicatorLight;
  MDTextField _assignedFS; //the "AssignedFS..." text field
  String _fileServers; //the assignedFileServers data as a comma separated String

  String syntacticRegex; //the syntactic Regular Expression read from configuration.netwareSettings.regex
  String semanticRegex; //the semantic Regular Expression read from configuration.netwareSettings.regex
  Pattern syntacticRegexPattern;
  Pattern semanticRegexPattern;
  Pattern delimiterPattern;
  Matcher syntacticRegexMatcher;
  Matcher semanticRegexMatcher;

  //Document that only accepts inserted text matching the syntactic regex.
  static class EvilDocument extends PlainDocument {
    private final AssignedFileServersPanel outer;

    //only insertions are checked; removals are not
    public void insertString(int offset, String str, AttributeSet a)
	    throws BadLocationException {
      // Each inserted chunk, whether typed or pasted, is matched against the syntactic pattern on
      // its own; a chunk that does not match is dropped whole.
      outer.syntacticRegexMatcher = outer.syntacticRegexPattern.matcher(str);
      if (outer.syntacticRegexMatcher.matches())
        super.insertString(offset, str, a);
    }
    EvilDocument(AssignedFileServersPanel outer) {
      this.outer = outer;
    }
  }

  //insert, remove and changed updates all mark the field as changed and check the semantics
  public void changedUpdate(DocumentEvent e){
    // Any non-null "Changed" property marks the field as edited, so synchronize will write it.
    _assignedFS.putClientProperty("Changed", new Object());
    validateSemantics();
    eventOccurred(this, new String(), 2);
  }

  public void insertUpdate(DocumentEvent e){
    changedUpdate(e);
  }

  public void removeUpdate(DocumentEvent e){
    changedUpdate(e);
  }

  // method for the DataListener interface. This gets called when a component wants to notify this panel that a piece of data
  // that this panel needs has been updated
  public void dataUpdate(Hashtable data){
    //if there was newly retrieved assignedFileServers data, put it in a String variable
    if(data.containsKey(_target + ".configuration.netwareSettings.pserverMode.assignedFileServers")){
      // Server names are joined with "," so that, for example, the list [a, b] becomes "a,b".
      ListElem fileServers = (ListElem)data.get(_target + ".configuration.netwareSettings.pserverMode.assignedFileServers");
      _fileServers = new String("");

      ElementIterator iterator = fileServers.iterator();
      while(iterator.hasNext()){
        _fileServers = _fileServers + iterator.next().stringValue() + ",";
      }
      if (!_fileServers.equals("")){//get rid of the last "," in the fileServers String
        _fileServers = _fileServers.substring(0, _fileServers.length() - 1);
      }
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          // The listener is detached while the text is set, so loading data does not mark the
          // field as changed or send event 2.
          _assignedFS.removeDocumentListener(AssignedFileServersPanel.this);
          _assignedFS.setText(_fileServers);
          _assignedFS.addDocumentListener(AssignedFileServersPanel.this);
          invalidate();
          revalidate();
          repaint();
        }
      });
    }
  }

  // method for the DataListener interface. This gets called when a data request is not successfull.
  public void dataRequestFailed(GetDataException e){

  }

  public void synchronize(SynchronizationListener listener){
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

    //if the user has made any changes to _assignedfileServers (e.g. _assignedFS has a "Changed" ClientProperty),
    //write out the data and clear the "Changed" ClientProperty
    if(_assignedFS.getClientProperty("Changed") != null){
      _assignedFS.putClientProperty("Changed", null);
      ListElem fileServers = new ListElem();
      String pathNamesStr = _assignedFS.getText();

      String aServer = new String("");
      //add tokenized strings to a List
      for(StringTokenizer tokenz = new StringTokenizer(pathNamesStr, ","); tokenz.hasMoreTokens();){
        aServer = tokenz.nextToken().toString().trim();
        fileServers.add(new StringElem(aServer));
      }
      //write out List of File Servers data
      StringTokenizer targetTokenz = new StringTokenizer(_target, ";");
      // The same list is written to every target in the ";"-separated target string.
      Hashtable componentData = new Hashtable(targetTokenz.countTokens());
      while(targetTokenz.hasMoreTokens()){
        componentData.put((targetTokenz.nextToken()) + ".configuration.netwareSettings.pserverMode.assignedFileServers", fileServers);
      }
      // The monitor is told how many replies to expect before the data is sent.
      monitor.incrementCalls(componentData.size());
      _conduit.setData(componentData, monitor);
    }
    monitor.finalCall();
    eventOccurred(this, new String(), 3);
  }

  //gets called by changedUpdate, insertUpdate, removeUpdate.
  private void validateSemantics() {
    String currString = _assignedFS.getText();
    semanticRegexMatcher = semanticRegexPattern.matcher(currString);

    // The light is green only when the semantic pattern does not match and no name is longer than
    // 47 characters.
    if(!semanticRegexMatcher.matches()){ //if there is a regex mismatch, turn indicator light green
      boolean fileServersTooLong = false;
      // split drops trailing empty strings, so a trailing comma adds no empty name.
      String[] fileServers = delimiterPattern.split(_assignedFS.getText());
      for(int i =0; i < fileServers.length; i++){//loop through the fileServers and if any of them are greater than 47 characters, indicator light is red
        if(fileServers[i].length() > 47){
          fileServersTooLong = true;
          break;
        }
      }
      if(fileServersTooLong){ //if file servers are too long, indicator light is red
        indicatorLight.setColor(Color.red);
      }else{ //else indicator light is green
        indicatorLight.setColor(Color.green);
      }
    } else{ //else indicator light is red
      indicatorLight.setColor(Color.red);
    }
  }

  public AssignedFileServersPanel(OutputConduit conduit, Hashtable controlList){
    super(conduit);
    _target = (String)controlList.get("Target");

    setLayout(new BorderLayout());

    delimiterPattern = Pattern.compile(",");

    //get regular expressions from configuration.netwareSettings.regex
    String target = null;
    // With several targets, the patterns are read from the last one, for example "a;b;c" uses "c".
    if (_target.indexOf(";") != -1) { //several targets: use the last one
      target = _target.substring(_target.lastIndexOf(';') + 1, _target.length());
    } else {//print server
      target = _target;
    }
    try{
      MapElem regexHash = (MapElem) _conduit.getData(target + "." + "configuration.netwareSettings.regex");
      // If either pattern is missing or fails to compile, the pattern fields stay null and the
      // first insert or edit throws NullPointerException.
      if (regexHash.hasChild("assignedFileServersSyntacticRegex") && regexHash.hasChild("assignedFileServersSemanticRegex")) {
        try{
          syntacticRegex = ((StringElem)regexHash.getChild("assignedFileServersSyntacticRegex")).stringValue();
          semanticRegex = ((StringElem)regexHash.getChild("assignedFileServersSemanticRegex")). stringValue();
          syntacticRegexPattern = Pattern.compile(syntacticRegex);
          semanticRegexPattern = Pattern.compile(semanticRegex);
        } catch (PatternSyntaxException pse) {
          pse.printStackTrace();
        }
      }
    } catch (GetDataException e) {e.getMessage();}

    //If this thing is dealing with only one device, perform a getData on assignedFileServers
    //so when the assignedFileServers data comes in we can update the panel and tell it how to
    //parse the comma delimited String.
    if (_target.indexOf(";") == -1) {
      //create the text field for the assigned file servers
      _assignedFS = new MDTextField(null, 20);
      // The filtered document must be set before text arrives, so loaded data is also checked by
      // the syntactic pattern.
      _assignedFS.setDocument(new EvilDocument(this));

      //refresh the assigned file servers data from the server
      _conduit.getData(_target  + ".configuration.netwareSettings.pserverMode.assignedFileServers", this);
    } else { //If it's dealing with more than one device, don't do a getData.
      _assignedFS = new MDTextField(20);
      _assignedFS.setDocument(new EvilDocument(this));
    }
    // Added after setDocument, so the listener is attached to the filtered document.
    _assignedFS.addDocumentListener(this);

    //create a panel to hold the text field and the indicator light
    _assignedFileServersPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
    _assignedFileServersPanel.setBackground(Color.white);

    //add the text field to the panel
    _assignedFileServersPanel.add(_assignedFS);
    _assignedFileServersPanel.add(Box.createHorizontalStrut(10));

    //create an indicator light, initialize it green
    indicatorLight = new IndicatorLight(Color.green);
    indicatorLight.setBackground(Color.white);

    //put the indicator light in the panel
    _assignedFileServersPanel.add(indicatorLight);

    //add the assigned file servers panel to the overall window
    add(_assignedFileServersPanel, BorderLayout.CENTER);
  }
}
