// Stand-in for the sync server's SDK: only the members the sync sources call.
package com.unboundid.directory.sdk.sync.types;

public class EndpointException extends Exception {
    public EndpointException(PostStepResult postStepResult, String message) {
        super(message);
    }
}
