package com.prirarix.calendar.asr;

/**
 * The phrases one recognition returned, best match first.
 */
public class AsrResultEvent {

    /**
     * Never empty, because AsrErrorEvent posts an error instead of an empty result.
     */
    public final String[] results;

    public AsrResultEvent(String[] results) {
        this.results = results;
    }
}
