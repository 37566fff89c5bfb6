/*
 * Holds report lines and joins them into one log text block.
 */
package com.quavovik.ivrenderfix.client.diagnostics;

import java.util.List;

public record InspectionReport(List<String> lines) {
    public String asLogText() {
        return String.join(System.lineSeparator(), lines);
    }
}
