// Stand-in for the sync server's SDK: only the members the sync sources call.
// A sync source the sync server polls for changes.
package com.unboundid.directory.sdk.sync.api;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.unboundid.directory.sdk.sync.config.SyncSourceConfig;
import com.unboundid.directory.sdk.sync.types.ChangeRecord;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.SetStartpointOptions;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;

public abstract class SyncSource {
    public abstract String getExtensionName();

    public abstract String[] getExtensionDescription();

    public void defineConfigArguments(ArgumentParser parser) throws ArgumentException {
    }

    public void initializeSyncSource(SyncServerContext serverContext, SyncSourceConfig config, ArgumentParser parser) throws EndpointException {
    }

    public void finalizeSyncSource() {
    }

    public abstract String getCurrentEndpointURL();

    public abstract List<ChangeRecord> getNextBatchOfChanges(int maxChanges, AtomicLong numStillPending) throws EndpointException;

    public abstract Entry fetchEntry(SyncOperation operation) throws EndpointException;

    public abstract void acknowledgeCompletedOps(LinkedList<SyncOperation> completedOps) throws EndpointException;

    public abstract void setStartpoint(SetStartpointOptions options) throws EndpointException;

    public abstract Serializable getStartpoint();
}
