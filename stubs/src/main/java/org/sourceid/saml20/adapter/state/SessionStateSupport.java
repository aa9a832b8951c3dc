// Stand-in for the federation server's SDK: only the members the adapter calls.
// Keeps attributes in the HTTP session.
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionStateSupport {
    public void setAttribute(String name, Object value, HttpServletRequest req, HttpServletResponse resp, boolean applicationScope) {
        req.getSession(true).setAttribute(name, value);
    }

    public Object getAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        return req.getSession(true).getAttribute(name);
    }

    public void removeAttribute(String name, HttpServletRequest req, HttpServletResponse resp) {
        req.getSession(true).removeAttribute(name);
    }
}
