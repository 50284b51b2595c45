/*
 * Immutable holder for a recording file URI string, set once in the constructor.
 */
package com.ralvalor.poc.sdk.event;

public class RecordEvent {
    String recordFileUri;

    public RecordEvent(String recordFileUri) {
        this.recordFileUri = recordFileUri;
    }

    public String getRecordFileUri() {
        return recordFileUri;
    }
}
