/*
 * Plugs into the NIST SIP stack as both its stack logger and its server logger, and drops
 * everything but errors, fatal errors and exceptions. Those go to standard error with the tag in
 * front. The SIP message hooks and the debug, info, warning and trace methods do nothing, so no
 * SIP traffic is recorded. isLoggingEnabled() reports false, while the level-taking overload
 * admits error levels, so the stack's level checks pass only for errors.
 */
package ph.privivex.nce.sip;

import java.util.Properties;

import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;
import gov.nist.javax.sip.message.SIPMessage;

/**
 * The SIP stack's own logging: errors only, to standard error, so the stack needs no logging
 * library of its own.
 */
public class SipStackLogger implements StackLogger, ServerLogger {
    private static final String TAG = "SipStack";

    public SipStackLogger() {
    }

    public void logStackTrace() {
    }

    public void logStackTrace(int traceLevel) {
    }

    public int getLineCount() {
        // Always 0, since nothing is written to a log file.
        return 0;
    }

    public void logException(Throwable ex) {
        System.err.println(TAG + ": " + ex);
    }

    public void logDebug(String message) {
    }

    public void logDebug(String message, Exception ex) {
    }

    public void logTrace(String message) {
    }

    public void logFatalError(String message) {
        System.err.println(TAG + ": " + message);
    }

    public void logError(String message) {
        System.err.println(TAG + ": " + message);
    }

    public boolean isLoggingEnabled() {
        // Stack code that checks this form skips its logging, unlike code that checks the level
        // overload below.
        return false;
    }

    public boolean isLoggingEnabled(int logLevel) {
        // Admits TRACE_ERROR and every level with a smaller value.
        return logLevel <= TRACE_ERROR;
    }

    public void logError(String message, Exception ex) {
        // the stack names a bad packet by all its bytes: the start says enough
        String shown = message != null && message.length() > 200 ? message.substring(0, 200) + "..." : message;
        // A 250-character message prints as its first 200 characters plus "...", then the
        // exception's toString; a null message prints as "null".
        System.err.println(TAG + ": " + shown + " " + ex);
    }

    public void logWarning(String message) {
    }

    public void logInfo(String message) {
    }

    public void disableLogging() {
    }

    public void enableLogging() {
    }

    public void setBuildTimeStamp(String buildTimeStamp) {
    }

    public void setStackProperties(Properties stackProperties) {
    }

    public String getLoggerName() {
        return TAG;
    }

    public void closeLogFile() {
    }

    public void logMessage(SIPMessage message, String from, String to, boolean sender, long time) {
    }

    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender, long time) {
    }

    public void logMessage(SIPMessage message, String from, String to, String status, boolean sender) {
    }

    public void logException(Exception ex) {
        // Same output as the Throwable overload.
        System.err.println(TAG + ": " + ex);
    }

    public void setSipStack(javax.sip.SipStack sipStack) {
    }
}
