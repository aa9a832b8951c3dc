/*
 * Admin action that returns the saved data holder configuration JSON as text. A missing file or a
 * parse failure is reported as a message string instead of being thrown.
 */
package com.teltatec.tt.cdr.data.in.pf.action;

import com.teltatec.tt.cdr.data.in.pf.Constants;
import com.teltatec.tt.cdr.data.in.pf.utils.SimpleFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.Scanner;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class ActionDownloadClientConfiguration implements ActionDescriptor.Action {
    private static final long serialVersionUID = 1L;

    public String actionInvoked(Configuration configuration) {
        try {
            return convertFileToString();
        } catch (FileNotFoundException e) {
            return "FileNotFoundException, " + e.getMessage();
        } catch (ParseException e) {
            return "ParseException, " + e.getMessage();
        }
    }

    private String convertFileToString() throws FileNotFoundException, ParseException {
        Scanner scanner = new Scanner(new File(SimpleFileUtil.findDataHolderConfigFileNameWithPath(Constants.FILENAME_DATA_HOLDER_CONFIG_JSON)));
        // The end-of-input delimiter makes the whole file a single token; an empty file yields an
        // empty string.
        String jsonString = scanner.useDelimiter("\\Z").hasNext() ? scanner.next() : "";
        scanner.close();
        return jsonString;
    }
}
