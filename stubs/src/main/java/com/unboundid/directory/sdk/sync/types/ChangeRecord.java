// Stand-in for the sync server's SDK: only the members the sync sources call.
// A change at the source: its DN, change type, changed attributes, full entry, time and properties.
package com.unboundid.directory.sdk.sync.types;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.unboundid.ldap.sdk.ChangeType;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;

public final class ChangeRecord {
    private final ChangeType changeType;
    private final DN identifiableInfo;
    private final String[] changedAttributes;
    private final Entry fullEntry;
    private final long changeTime;
    private final Map<Object, Object> properties;

    private ChangeRecord(Builder builder) {
        this.changeType = builder.changeType;
        this.identifiableInfo = builder.identifiableInfo;
        this.changedAttributes = builder.changedAttributes;
        this.fullEntry = builder.fullEntry;
        this.changeTime = builder.changeTime;
        this.properties = Collections.unmodifiableMap(builder.properties);
    }

    public ChangeType getChangeType() { return changeType; }

    public DN getIdentifiableInfo() { return identifiableInfo; }

    public String[] getChangedAttributes() { return changedAttributes; }

    public Entry getFullEntry() { return fullEntry; }

    public long getChangeTime() { return changeTime; }

    public Object getProperty(Object name) { return properties.get(name); }

    public String toString() {
        return "ChangeRecord(" + changeType + " " + identifiableInfo + ")";
    }

    public static final class Builder {
        private final ChangeType changeType;
        private final DN identifiableInfo;
        private String[] changedAttributes;
        private Entry fullEntry;
        private long changeTime;
        private final Map<Object, Object> properties = new LinkedHashMap<>();

        public Builder(ChangeType changeType, String dn) {
            this.changeType = changeType;
            try {
                this.identifiableInfo = new DN(dn);
            } catch (com.unboundid.ldap.sdk.LDAPException e) {
                throw new IllegalArgumentException("Invalid DN " + dn, e);
            }
        }

        public Builder changedAttributes(String[] changedAttributes) {
            this.changedAttributes = changedAttributes;
            return this;
        }

        public Builder fullEntry(Entry fullEntry) {
            this.fullEntry = fullEntry;
            return this;
        }

        public Builder changeTime(long changeTime) {
            this.changeTime = changeTime;
            return this;
        }

        public Builder addProperty(Object name, Object value) {
            properties.put(name, value);
            return this;
        }

        public ChangeRecord build() {
            return new ChangeRecord(this);
        }
    }
}
