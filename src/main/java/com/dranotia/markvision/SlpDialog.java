/*
 * A modal dialog that finds servers by sending an SLP service request over UDP to a configured
 * address and port, repeating every few seconds, and lists each server that answers in a sortable
 * table. A background SLPQuery thread owns the socket and parses the replies. Rows are created and
 * updated only on the Swing event thread, through one RowRenderer per server key, and
 * _serversVersion and _renderers keep each server to a single row. The constructor blocks in
 * setVisible until the dialog is disposed. After that, callers read okPressed and getServer, and
 * dispose also stops the query loop.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

class SlpDialog extends MVPDialog
{
    private static final LabelResource  LABELS           = LabelResourceManager.getLabelResource("Label");

    /**
     * Function ID written into the second header byte of every outgoing request.
     */
    private static final int            SLP_SERVICE_REQUEST    = 1;

    private static final int            SLP_SERVICE_REPLY      = 2;

    private static final int            SLP_MONOLINGUAL_BIT    = 0x40;

    private static final String         SLP_SERVICE_TYPE       = "MVServer.Dranotia//(VERSION==0.0)/";

    private static final String         FREE_MEMORY            = "FreeMemory";

    private static final String         TOTAL_MEMORY           = "TotalMemory";

    private static final String         THREAD_COUNT           = "ThreadCount";

    private static final String         CONNECTION_COUNT       = "ConnectedUserCount";

    /**
     * Resolves to "[FreeMemory][TotalMemory][ThreadCount][ConnectedUserCount]", 58 characters, and
     * readPerfmonData parses replies in the same bracketed form.
     */
    private static final String         QUERY                  = "[" + FREE_MEMORY + "][" + TOTAL_MEMORY + "][" +
            THREAD_COUNT + "][" + CONNECTION_COUNT + "]";

    /**
     * Column indexes used as RowRenderer value keys; paintServersToTable writes the literals 1 to
     * 4 in the same order.
     */
    private static final int            COLUMN_SERVER          = 0;

    private static final int            COLUMN_VERSION         = 1;

    private static final int            COLUMN_MEMORY_LOAD     = 2;

    private static final int            COLUMN_THREAD_COUNT    = 3;

    private static final int            COLUMN_USER_COUNT      = 4;

    /**
     * SLPQuery multiplies this by 1000, so a round starts every 5000 ms.
     */
    private static final int            INTERVAL               = 5;                                   // in
                                                                                                       // seconds

    private SortedTable                 _table;

    /**
     * Maps each server key to the version from the first reply naming it; a key's presence here
     * marks it as already seen. The query thread writes it and the event thread reads it.
     */
    private Hashtable<String, String>   _serversVersion        = new Hashtable<String, String>(10);

    /**
     * Header labels in model-index order; repaintTable finds view columns by these labels, so they
     * must stay unique.
     */
    private String                      _columns[];

    private Hashtable<String, Integer>  _columnsWidth         = new Hashtable<String, Integer>(3);

    /**
     * One row per server key, so repeated replies update an existing row instead of adding
     * another.
     */
    private Hashtable<String, RowRenderer> _renderers            = new Hashtable<String, RowRenderer>(20);

    /**
     * Cleared by dispose; both the query thread's loop and the receive loop stop when they next
     * test it.
     */
    private boolean                     _active               = true;

    private boolean                     _okPressed            = false;

    /**
     * Parsed when the dialog is built, so a missing or non-numeric SLP.Port throws
     * NumberFormatException from the constructor.
     */
    private int                         _slpPort              = Integer.parseInt(ConfigResourceManager
                                                                      .getConfigResource("Core").getValue(
                                                                              "SLP.Port"));

    /** Where the query goes: the SLP group, or one host that answers it. */
    private String                      _slpAddress           = ConfigResourceManager.getConfigResource("Core")
                                                                      .getValue("SLP.Address");

    /**
     * True only during the first query round; it controls whether attributes are requested and
     * whether old renderers are cleared.
     */
    private boolean                     _firstTime            = true;

    private MVPButton                   _detailButton;

    /**
     * Starts true to match the initial "HideDetails" label and the five columns added by the
     * constructor.
     */
    private boolean                     _displayDetails       = true;

    public void dispose()
    {
        // Dispose runs first, then the flag is cleared; a query thread that is sleeping or blocked
        // in receive notices only after it wakes or the 500 ms timeout expires.
        super.dispose();
        _active = false;
    }

    /**
     * Returns the Server cell of the selected row, found by its header label so that column hiding
     * or reordering does not matter. Call it only after okPressed is true, because with no
     * selection the row index is -1.
     */
    protected String getServer()
    {
        return (String) _table.getValueAt(_table.getSelectedRow(), _table.getColumnModel().getColumnIndex(
                LABELS.getString("Server")));
    }

    protected boolean okPressed()
    {
        return _okPressed;
    }

    protected void onDialogClose()
    {
        dispose();
    }

    /**
     * Runs one query round: sends one request and then handles replies until receive throws,
     * normally the SocketTimeoutException that comes 500 ms after the last packet, or until the
     * dialog closes.
     */
    private void populateServerList(MulticastSocket multicastSocket) {

        // Clears any rows the model holds from elsewhere before this dialog's first results
        // arrive.
        if (_firstTime) {
            ((SortedTableModel) _table.getModel()).removeAllRenderers();
        }
        DatagramPacket response = null;

        try {
            multicastSocket.send(constructSLPQueryPacket());

            // A fresh buffer for each packet, because processSLPResponsePacket parses the whole
            // array that getData returns.
            while (_active) {
                byte[] buffer = new byte[1000];

                response = new DatagramPacket(buffer, buffer.length);
                // Each reply that arrives restarts the 500 ms wait, so a steady stream of replies
                // keeps the round going.
                multicastSocket.receive(response);
                processSLPResponsePacket(response);
            }
        }
        catch (IOException ioe) {}

        // Restore the hourglass cursor to its default state.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setCursor(Cursor.getDefaultCursor());
            }
        });

        // Later rounds send requests with an empty attribute list, as constructSLPQueryPacket
        // shows.
        _firstTime = false;
    } // end of method populateServerList

    /**
     * Returns the used share of memory as a percentage string, truncated to two decimals, or null
     * when either value is null or not an int, which the renderer shows as "--".
     */
    private String calculateLoad(String freeMemory, String totalMemory) {
        String load = null;

        try {
            int freeMem = new Integer(freeMemory).intValue();
            int totalMem = new Integer(totalMemory).intValue();

            // The numerator is cast to float, so the division is not integer division. For
            // example, free 250 and total 1000 give 750/1000 = 0.75.
            float loadPercentage = (float) (totalMem - freeMem) / totalMem;

            // 0.75 becomes 7500 after scaling, and 7500/100f is 75.0, giving "75.0". A load of
            // 0.66667 truncates to 6666, giving "66.66".
            load = new Float((int) (loadPercentage * 10000.0F) / 100f).toString();
        }
        catch (NumberFormatException nfe) {}

        return load;
    }

    /**
     * Toggles the four detail columns on the event thread; the Server column (index 0) is never
     * removed.
     */
    private void repaintTable()
    {
        // Toggle between showing and hiding the detail columns.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (_displayDetails) {
                    _displayDetails = false;
                    _detailButton.setText("ShowDetails");
                } else {
                    _displayDetails = true;
                    _detailButton.setText("HideDetails");
                }
                
                // Re-added columns are appended after any columns still shown and keep their
                // original model indexes, so their cells still read the right values.
                for (int i = 1; i < _columns.length; i++) {
                    if (_displayDetails) {
                        TableColumn tableColumn = new TableColumn(i);
                        tableColumn.setHeaderValue(_columns[i]);
                        _table.addColumn(tableColumn);
                    }
                    else {
                        // getColumnIndex searches by header value, which is why the labels in
                        // _columns must match the headers exactly.
                        int index = _table.getColumnModel().getColumnIndex(_columns[i]);
                        TableColumn column = _table.getColumnModel().getColumn(index);
                        _table.removeColumn(column);
                    }
                }
            }
        });
    }

    /**
     * Builds the request as one big-endian byte array. The length field is filled in afterwards,
     * once the total size is known.
     */
    private DatagramPacket constructSLPQueryPacket()
            throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

        dos.writeByte(1); // SLP version
        dos.writeByte(SLP_SERVICE_REQUEST);

        // This placeholder occupies bytes 2 and 3, which are overwritten below.
        dos.writeShort(0); // Length: We'll fill it in later.

        // required header information
        dos.writeByte(SLP_MONOLINGUAL_BIT); // Mono-Lingual bit flag
        dos.writeByte(0);
        dos.writeBytes("en"); // All communications are in English

        // request body
        dos.writeShort(3);
        // These shorts sit where processSLPResponsePacket reads the character encoding and XID in
        // a reply, and are followed by a zero field; their order must stay fixed for the request
        // to match that layout.
        dos.writeShort(1);
        dos.writeShort(0);

        // service:type
        dos.writeShort(SLP_SERVICE_TYPE.length());
        dos.writeBytes(SLP_SERVICE_TYPE);

        String attributes = "";
        if (_firstTime == true) // only query for available memory on the first SLP attempt
            attributes = QUERY;

        // writeBytes emits one byte per character, so the character count equals the byte count
        // only while the strings stay ASCII.
        dos.writeShort(attributes.length());
        dos.writeBytes(attributes);

        byte pktData[] = byteArrayOutputStream.toByteArray();

        // The first request is 52 bytes plus the 58-byte attribute query, or 110, so byte 2
        // becomes 0 and byte 3 becomes 110; later requests are 52 bytes.
        short len = (short) pktData.length;

        // cast to short and put it in the packet
        pktData[2] = (byte) ((len >> 8) & 0xff);
        pktData[3] = (byte) (len & 0xff);

        // Resolved on every round, so changes to name resolution are picked up without reopening
        // the dialog.
        InetAddress inetGroup = InetAddress.getByName(_slpAddress);
        DatagramPacket pkt = new DatagramPacket(pktData, pktData.length, inetGroup, _slpPort);

        return pkt;
    } // end of method constructSLPQueryPacket

    /***************************************************************************
     * readPerfmonData()
     * 
     * Purpose: This method reads the Perfmon information from the SLP response.
     * 
     * Parameters: DataInputStream in - the response packet data stream
     * 
     * Returns: A hash table containing the lists of the various Perfmon
     * attributes and their values.
     * 
     * Throws: IOException
     * 
     **************************************************************************/
    private Hashtable<String, String> readPerfmonData(DataInputStream in)
            throws IOException
    {
        // Reads a two-byte length and then that many bytes of attribute text into a map. A zero
        // length gives an empty map, and a stream that ends first throws, which the caller
        // catches.
        String attribute = "";
        String attributesStr = "";
        byte byteArray[];
        Hashtable<String, String> hash = new Hashtable<String, String>(2);

        // Get the attributes data
        int attributesLength = in.readUnsignedShort();
        byteArray = new byte[attributesLength];

        // Parse the attributes into the hash table.
        if (byteArray.length > 0) {
            // A single read call fills the array from the in-memory stream.
            in.read(byteArray);
            attributesStr = new String(byteArray);

            // Break the attributes and tags up into individual Strings
            StringTokenizer st = new StringTokenizer(attributesStr, "]", false);

            // Compile the entire Perfmon element attributes into the hash table
            while (st.hasMoreTokens()) {
                // For "[FreeMemory=250][TotalMemory=1000]", the tokens "[FreeMemory=250" and
                // "[TotalMemory=1000" lose their leading bracket and map FreeMemory to 250 and
                // TotalMemory to 1000. Tokens without "=" are skipped, and a repeated name keeps
                // its last value.
                attribute = st.nextToken().substring(1);
                int index = attribute.indexOf("=");
                if (index == -1)
                    continue;
                hash.put(attribute.substring(0, index), attribute.substring(index + 1));
            }
            return hash;
        }
        return hash;
    }

    /**
     * Parses one reply: the header, then the URL entries, then the attribute block, and queues a
     * table update. Any read or name-resolution failure drops the rest of the packet silently.
     */
    private void processSLPResponsePacket(DatagramPacket packet)
    {
        // Initialize constants for parsing
        byte serviceReplyByte = 0x02;
        // The data is the full receive buffer, not only the packet's length, so reading past the
        // reply yields the buffer's unused bytes instead of ending the stream.
        byte[] data = packet.getData();

        // Create a DataInputStream with the packet data
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length + 1));

        try {
            // The version byte is skipped; only the function byte is checked, and anything other
            // than a reply (2) is ignored.
            in.readUnsignedByte();
            if (in.readUnsignedByte() == serviceReplyByte) {
                // Header information may be ignored
                in.readUnsignedShort(); // length
                in.readByte(); // flags
                in.readByte(); // dialect
                in.readByte(); // language
                in.readByte();
                in.readShort(); // char encoding
                in.readUnsignedShort(); // XID
                in.readUnsignedShort(); // error code

                // Get the number of URLs (servers).
                int urlCount = in.readUnsignedShort();

                // Keys of every URL in this packet, in order, including keys already seen; all of
                // them receive this packet's attribute values.
                Vector<String> servers = new Vector<String>();

                boolean newServerFound = false;

                for (int i = 0; i < urlCount; i++) {
                    // Advance the input stream past
                    // the lifetime info, we aren't interested in it.
                    in.readUnsignedShort();

                    // Length of the URL string that follows.
                    int len = in.readUnsignedShort();
                    byte[] buf = new byte[len];

                    in.read(buf);
                    String urlData = new String(buf);

                    // Takes the text after the first "//"; if there is none, indexOf gives -1, so
                    // the text starts at index 1.
                    String tempVal = urlData.substring(Math.min(urlData.indexOf("//") + 2, urlData.length()));

                    String addr = (tempVal.indexOf(":") == -1) ? tempVal : tempVal.substring(0, tempVal
                            .indexOf(":"));
                    String port = (tempVal.indexOf(":") == -1) ? "" : tempVal.substring(tempVal.indexOf(":"));

                    String version = "";
                    
                    // For example, "+2.1" immediately followed by the suffix searched for on the
                    // next line yields version "2.1".
                    int versionStart = urlData.indexOf("+");
                    int versionEnd = urlData.indexOf(".Dranotia");
                    // The version is the text between the first "+" and ".Dranotia"; it stays empty
                    // if either is missing or out of order.
                    if (versionStart != -1 && versionEnd > versionStart)
                        version = urlData.substring(versionStart + 1, versionEnd);

                    String key;
                    
                    // A server that reports the loopback address is keyed by the address the
                    // datagram actually came from, so loopback entries from different hosts stay
                    // distinct.
                    if (addr.equals("127.0.0.1")) {
                        key = packet.getAddress().getHostAddress();
                    }
                    else {
                        // This performs a reverse lookup, so the key is a host name when one
                        // resolves, or the address text otherwise. An unknown host throws and
                        // drops the packet.
                        String temp = InetAddress.getByName(addr).getHostName();
                        if (temp.equals("localhost.127.in-addr.arpa"))
                            temp = InetAddress.getLocalHost().getHostAddress();
                        key = temp;
                    }
                    
                    // The default port 9188 is left out of the server key.
                    if (port.equals(":9188")) {
                        port = "";
                    }
                    // Gives keys such as "host:9190", or just "host" on the default port; rows are
                    // matched by this string alone.
                    key = key + "" + port;

                    // Check to determine that we haven't already been notified
                    // about this server.
                    if (!_serversVersion.containsKey(key)) {
                        // Only the first version reported for a key is kept; later replies never
                        // change it.
                        _serversVersion.put(key, version);
                        newServerFound = true;
                    }
                    servers.add(key);
                } // end of for loop

                // Read the Perfmon attributes that follow the URL entries.
                Hashtable<String, String> hashTable = readPerfmonData(in);
                // Repaint when metrics are present or a server is new, so repeated bare replies
                // from known servers cause no table work.
                boolean filer = hashTable.size() > 0;

                if (filer || newServerFound)
                    paintServersToTable(servers, hashTable);
            } // end of if loop

        }
        catch (IOException ioe) {} // end of try-catch block
        finally {
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Runs on the event thread. It creates missing rows, then overwrites columns 2 to 4 for every
     * listed server with the same attribute values, and a missing attribute shows as "--".
     */
    private void paintServersToTable(final Vector<String> servers, final Hashtable<String, String> hashTable)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                for (Enumeration<String> enumeration = servers.elements(); enumeration.hasMoreElements();) {
                    String server = enumeration.nextElement();
                    String freeMemory = hashTable.get(FREE_MEMORY);
                    String totalMemory = hashTable.get(TOTAL_MEMORY);
                    String threadCount = hashTable.get(THREAD_COUNT);
                    String userCount = hashTable.get(CONNECTION_COUNT);
                    String memoryLoad = calculateLoad(freeMemory, totalMemory);

                    // The renderer map is only touched here on the event thread, so the lookup and
                    // insert cannot race with each other.
                    RowRenderer _renderer = _renderers.get(server);

                    if (_renderer == null) {
                        String version = _serversVersion.get(server);
                        _renderer = new RowRenderer(server);
                        // The version is set only when the row is created, which matches
                        // _serversVersion keeping the first version seen.
                        _renderer.setValue(1, version);
                        ((SortedTableModel) _table.getModel()).addRenderer(_renderer);
                        _renderers.put(server, _renderer);
                    }
                    // An empty attribute map makes all three metric cells "--", even for rows that
                    // previously showed numbers.
                    _renderer.setValue(2, memoryLoad);
                    _renderer.setValue(3, threadCount);
                    _renderer.setValue(4, userCount);

                    _table.repaint();
                } // end of inner for loop
            }
        });
    }

    /**
     * Builds the table and buttons, starts the query thread, then shows the dialog modally, so
     * this constructor returns only after the dialog is disposed.
     */
    protected SlpDialog(JFrame f)
    {
        super(f);

        setTitle(LABELS.getString("Servers"));

        // Setup the content pane
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new java.awt.BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        _table = new SortedTable();
        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The label order here must match the COLUMN_ indexes, because each TableColumn takes its
        // model index from its position in this array.
        _columns = new String[] {
                LABELS.getString("Server"),
                LABELS.getString("Version"),
                LABELS.getString("MemoryLoad"),
                LABELS.getString("ThreadCount"),
                LABELS.getString("ConnectionCount")
        };

        // table columns and column width definition
        _columnsWidth.put("default", new Integer(50));

        for (int i = 0; i < _columns.length; i++) {
            TableColumn tableColumn = new TableColumn(i);
            tableColumn.setHeaderValue(_columns[i]);
            _table.addColumn(tableColumn);
        } // end of for loop

        // Setup a container for the elements in the detail dialog
        contentPane.add(new MVPLabel("SelectServer", _table), "North");

        InnerScrollPane scrollPane = new InnerScrollPane(_table, true);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        scrollPane.getViewport().setBackground(Color.white);
        contentPane.add(scrollPane, "Center");

        // Setup the buttons and their listeners
        JPanel buttonContainer = new JPanel();
        buttonContainer.setLayout(new FlowLayout(FlowLayout.RIGHT));

        final MVPButton okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
        // Enabled by the selection listener only while a row is selected, so getServer has a row
        // to read after OK.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _okPressed = true;
                dispose();
            }
        });

        // Attach a ListSelectionListener to the table
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Waiting until the selection stops adjusting means the button state is updated
                // once per selection change.
                if (!e.getValueIsAdjusting()) {
                    okButton.setEnabled(_table.getSelectedRow() != -1);
                }
            }
        });

        // Attach a double-click listener to the table
        _table.setDoubleClickAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Going through doClick means a double-click does nothing while OK is disabled.
                okButton.doClick();
            }
        });

        MVPButton cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        _detailButton = new MVPButton("HideDetails");
        _detailButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                repaintTable();
            }
        });
        
        buttonContainer.add(_detailButton);
        buttonContainer.add(okButton);
        buttonContainer.add(cancelButton);

        contentPane.add(buttonContainer, "South");

        // Set the dialog's size and make it visible
        contentPane.setPreferredSize(new Dimension(400, 300));

        // Shows the hourglass until the first query round ends and populateServerList restores the
        // default cursor.
        setCursor(CursorManager.ARROWHOURGLASS_CURSOR);

        // Start the SLP querying thread.
        new Thread(new SLPQuery()).start();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(true);
        // The thread is started before this modal call blocks, so servers appear while the dialog
        // is on screen.
        setModal(true);
        pack();
        setLocationRelativeTo(f);
        setVisible(true);

    } // end of constructor

    /**
     * Drives the query rounds on a fixed schedule until _active is cleared. Each round gets a new
     * socket that is closed afterwards.
     */
    class SLPQuery
            implements Runnable
    {
        public void run()
        {
            MulticastSocket multicastSocket = null;

            try {
                // The schedule advances from this starting time in fixed 5000 ms steps. Starting
                // at t=0, a round that ends at t=600 is followed by a 4400 ms sleep; a round that
                // runs past the next start time is followed at once by another round.
                long nextQueryTime = System.currentTimeMillis();
                long currentTime;

                while (_active) {
                    currentTime = System.currentTimeMillis();

                    if (nextQueryTime <= currentTime) {
                        nextQueryTime += INTERVAL * 1000;

                        // A new unbound socket per round uses a fresh local port, and replies come
                        // back to that port.
                        multicastSocket = new MulticastSocket();
                        multicastSocket.setTimeToLive(255);
                        // only a group address can be joined
                        if (InetAddress.getByName(_slpAddress).isMulticastAddress())
                            multicastSocket.joinGroup(InetAddress.getByName(_slpAddress));
                        // This timeout is what ends populateServerList's receive loop when replies
                        // stop.
                        multicastSocket.setSoTimeout(500);

                        populateServerList(multicastSocket);
                        multicastSocket.close();
                    }

                    // The sleep ignores _active, so after dispose the thread can take up to one
                    // interval to stop.
                    if ((nextQueryTime - currentTime) > 0) {
                        Thread.sleep(nextQueryTime - currentTime);
                    }
                }
            }
            catch (InterruptedException ie) {
            }
            catch (IOException ioe) {
                // A socket or resolution failure here ends all further querying; the dialog stays
                // open with whatever rows it already has.
                System.err.println("Error initiating query for browsing available MarkVision servers: "
                        + ioe.getMessage());
            }
            finally {
                try {
                    if (multicastSocket != null)
                        multicastSocket.close();
                }
                catch (Exception ex) {}
            }
        }
    } // end of SLPQuery class definition

    /**
     * Holds one table row as strings keyed by column index; column 0 is the server key that
     * getServer returns.
     */
    class RowRenderer
            implements SortedTableRenderer
    {
        private static final String   NULL_VALUE   = "--";

        /**
         * Capacity 5 matches the five columns.
         */
        private Map<String, String>   _valueMap    = new HashMap<String, String>(5);

        /***********************************************************************
         * setValue
         *
         * Purpose: Stores the value of a column, or "--" if it is empty.
         *
         * Parameters: int col Object val
         *
         * Returns: void
         *
         **********************************************************************/
        public void setValue(int col, Object val)
        {
            // Null, empty or whitespace-only values are stored as "--", so every set cell displays
            // something.
            String value = NULL_VALUE;
            if (val != null && !val.toString().trim().equals(""))
                value = val.toString();

            _valueMap.put(Integer.toString(col), value);
        }

        /***********************************************************************
         * getColumnClass
         *
         * Purpose: All columns hold strings.
         **********************************************************************/
        public Class getColumnClass(int col)
        {
            return String.class;
        }

        /***********************************************************************
         * getValue
         *
         * Purpose: Returns the value of a column, or "--" if none is set.
         *
         * @return Object
         * @param col
         *            int
         **********************************************************************/
        public Object getValue(int col)
        {
            // A column that has never been set, such as the metrics before any attributes arrive,
            // reads as "--".
            String result = _valueMap.get(Integer.toString(col));
            return result == null ? NULL_VALUE : result;
        }

        /***********************************************************************
         * isEditable
         *
         * @return boolean
         * @param col
         *            int
         **********************************************************************/
        public boolean isEditable(int col)
        {
            return false;
        }

        /***********************************************************************
         * Creates a row for the given server key.
         **********************************************************************/
        protected RowRenderer(String _key)
        {
            // Only the server key is stored; paintServersToTable fills the other columns right
            // after.
            _valueMap.put(Integer.toString(COLUMN_SERVER), _key);
        }

        /***********************************************************************
         * Creates a row backed by the given value map.
         **********************************************************************/
        protected RowRenderer(Map<String, String> map)
        {
            // The given map is used as it is, with its keys expected to be column indexes as
            // strings.
            _valueMap = map;
        }
    }
}
