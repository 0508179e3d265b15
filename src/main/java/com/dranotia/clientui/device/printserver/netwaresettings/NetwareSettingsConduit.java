/*
 * Answers and stores netwareSettings values for the settings rows without a device round trip.
 * getData serves paths under the panel's target netwareSettings subtree from the panel's cached
 * _map, and forwards all other paths, and any path holding ";", to the wrapped conduit. setData
 * writes nothing to the device: it records each value in the panel's _netwareMap or ipx fields and
 * reports success at once. The panel's synchronize sends those values to the devices later.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SetDataListener;

import core.Element;
import core.ObjectStoreException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class NetwareSettingsConduit extends OutputConduitAdapter
    {
private final NetwareSettingsPanel owner;

        NetwareSettingsConduit(NetwareSettingsPanel owner, OutputConduit proxyConduit)
        { super(proxyConduit); this.owner = owner; }
       
        public void getData(Vector utList, DataListener dl)
        {
            // An empty request returns without calling the listener at all.
            if (utList.size() > 0)
            {
	            Hashtable dataTable = new Hashtable(utList.size());
	            Hashtable error = new Hashtable(utList.size());
	            Vector forward = new Vector(utList.size());
	            Enumeration e = utList.elements();
	            String utPath;
	            Element data;
	            while (e.hasMoreElements())
	            {
		            utPath = (String)e.nextElement();
		            // Multi-target paths cannot be looked up in _map, which holds only one
		            // device's tree, so they go to the wrapped conduit.
		            if(utPath.indexOf(";")==-1)
					{	            
		            if (utPath.startsWith(owner._target + ".configuration.netwareSettings."))
		            {
			            // E.g. target "T" and
			            // "T.configuration.netwareSettings.portsEnabled.serialPort1" leave
			            // "portsEnabled.serialPort1", which is then walked child by child from
			            // _map.
			            String path = utPath.substring(
			                    (new String(owner._target + ".configuration.netwareSettings.")).length(),
			                    utPath.length());
			            StringTokenizer st = new StringTokenizer(path, ".");
			            data = owner._map;
                        try
			            {
				            while (st.hasMoreTokens())
				            {
					            data = data.getChild(st.nextToken().toString());
				            }
                            dataTable.put(utPath, data);
			            }
			            catch (ObjectStoreException ose)
			            {
				            // A missing child fails only this path; the rest of the batch is still
				            // answered.
				            error.put(utPath, ose);
			            }
		            }
		            else
		            {
			            forward.addElement(utPath);
		            }
					}
				else
					{
					forward.addElement(utPath);
					}
	            }
	            // Each outcome gets at most one callback, so one request can produce a data
	            // update, a failure and a forwarded request.
	            if (dataTable.size() > 0)
	            {
		            dl.dataUpdate(dataTable);
	            }
	            if (error.size() > 0)
	            {
		            dl.dataRequestFailed(new GetDataException(error));
	            }
	            if (forward.size() > 0)
	            {
		            super.getData(forward, dl);
	            }
            }
        }

        public void setData(Hashtable dataTable, SetDataListener sdl)
        {
            Vector ut = new Vector(dataTable.size(),1);
            for (Enumeration e = dataTable.keys(); e.hasMoreElements(); )
            {
                String t = (String)e.nextElement();
    
                String n = ".configuration.netwareSettings.";
                // The marker is matched anywhere in the key, not against _target, so keys built
                // for any target land in the same _netwareMap.
                if (t.indexOf(n) != -1)
                {
                    String path = t.substring(t.indexOf(n) + n.length(), t.length());
                    owner.addElement(owner._netwareMap,path, (Element)dataTable.get(t));
                }
                else
                {
                    // Any other key is taken as the ipx setting; its value waits in _ipxValue
                    // until the panel sends it.
                    owner._ipxValue = ((Element)dataTable.get(t)).stringValue();
                    owner._ipxChanged = true;
                }
                ut.addElement(t);
            }
            
            // Every key is reported as written, even though it has only been stored locally.
            sdl.setDataSucceeded(ut);
        }    
    }
