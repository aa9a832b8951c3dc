// Stand-in for the sync server's SDK: only the members the sync sources call.
package com.unboundid.directory.sdk.sync.types;

public enum PostStepResult {
    RETRY_OPERATION_LIMITED
}
