// Stand-in for the sync server's SDK: only the members the sync sources call.
// One change on its way to the destination: the source's record and the destination entry as it was.
package com.unboundid.directory.sdk.sync.types;

import com.unboundid.ldap.sdk.Entry;

public class SyncOperation {
    private final ChangeRecord changeRecord;
    private final Entry destinationEntryBeforeChange;

    public SyncOperation(ChangeRecord changeRecord, Entry destinationEntryBeforeChange) {
        this.changeRecord = changeRecord;
        this.destinationEntryBeforeChange = destinationEntryBeforeChange;
    }

    public ChangeRecord getChangeRecord() {
        return changeRecord;
    }

    public Entry getDestinationEntryBeforeChange() {
        return destinationEntryBeforeChange;
    }

    public String toString() {
        return "SyncOperation(" + changeRecord + ")";
    }
}
