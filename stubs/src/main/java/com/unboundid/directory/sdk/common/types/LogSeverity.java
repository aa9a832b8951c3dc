// Stand-in for the sync server's SDK: only the members the sync sources call.
package com.unboundid.directory.sdk.common.types;

public enum LogSeverity {
    DEBUG, INFO, MILD_WARNING, SEVERE_WARNING, MILD_ERROR, SEVERE_ERROR, FATAL_ERROR
}
