// Stand-in for the federation server's SDK: only the members the adapter calls.
// An admin action: its name, description, optional download content type and file name.
package org.sourceid.saml20.adapter.gui;

import java.io.Serializable;

import org.sourceid.saml20.adapter.conf.Configuration;

public class ActionDescriptor {
    public interface Action extends Serializable {
        String actionInvoked(Configuration configuration);
    }

    private final String name;
    private final String description;
    private final String downloadContentType;
    private final String downloadFilename;
    private final Action action;

    public ActionDescriptor(String name, String description, Action action) {
        this(name, description, null, null, action);
    }

    public ActionDescriptor(String name, String description, String downloadContentType, String downloadFilename, Action action) {
        this.name = name;
        this.description = description;
        this.downloadContentType = downloadContentType;
        this.downloadFilename = downloadFilename;
        this.action = action;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getDownloadContentType() { return downloadContentType; }

    public String getDownloadFilename() { return downloadFilename; }

    public Action getAction() { return action; }
}
