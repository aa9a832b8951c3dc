// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
package com.teltatec.pa.sdk.ui;

public enum ConfigurationType {
    TEXT, TEXTAREA, CONCEALED, CHECKBOX, SELECT, LIST
}
