package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <code>URLLauncher</code> takes a URL and processes it for launch.
 * A file URL that cannot be read locally is loaded from the
 * conduit's server instead.
 */
public class URLLauncher {
    /**
     * Launches the URL through the <code>AppLaunchConduit.LaunchURL</code> rule.
     * A <code>file://</code> URL is used as a local file if that file is readable;
     * otherwise, or if resolving the file fails, it is loaded over HTTP from
     * port 9180 of the conduit host under <code>/markvision/</code>.
     * Failures are reported to the given <code>VisualProxy</code>.
     */
    public void launchURL(OutputConduit conduit, String url, final VisualProxy proxy) {
        try {
            URL user;
            if (url.startsWith("file://")) {
                String fileName = url.substring(url.indexOf("://") + 3);
                
                // Use the local file if readable, else load it from the server
                File f = new File(fileName);
                if (f.canRead()) {
                    try {
                        // On Mac OS the absolute path is used with a localhost host; elsewhere the
                        // canonical path, which can throw IOException.
                        if(System.getProperty("os.name").startsWith("Mac OS")) {
                            user = new URL("file://localhost" + f.getAbsolutePath());
                        } else {
                            user = new URL("file", "", f.getCanonicalPath());
                        }
                    } catch (IOException ioe) {
                        // If the path cannot be resolved, the same relative name is loaded from
                        // the server, as for an unreadable file.
                        user = new URL("http://" + conduit.getConduitHost() + ":9180/markvision/" + fileName);
                    }
                } else {
                    user = new URL("http://" + conduit.getConduitHost() + ":9180/markvision/" + fileName);
                }
            } else {
                user = new URL(url);
            }

            // A final copy is needed for the anonymous listener's error message.
            final URL finalURL = user;
            conduit.callRule(
                "AppLaunchConduit.LaunchURL",
                new ListElem().add(user),
                new RuleListener() {
                    public void ruleSucceeded(
                        String ruleId,
                        ListElem ruleParams,
                        Element returnValue) {
                        }

                    public void ruleFailed(RuleException re) {
                        // Only a failed launch is reported; success needs no action. The message
                        // shows the rewritten URL, not the input.
                        proxy.eventOccurred(URLLauncher.this, LabelResourceManager.getLabelResource("Label").getString("ErrorLoadingURL") + ": " + finalURL.toExternalForm(), 5);
                    }
                });
        } catch (MalformedURLException mue) {
            proxy.eventOccurred(this, LabelResourceManager.getLabelResource("Label").getString("ErrorLoadingURL") + ": " + url, 5);
        }
    }
}
