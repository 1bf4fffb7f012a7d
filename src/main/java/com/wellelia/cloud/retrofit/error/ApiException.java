/*
 * Carries a failed request's category, the server's own code and its handling flags from where
 * BaseRequest builds it to ErrorHandler, which reads shouldReport, and to BaseCallback, which
 * reads shouldShowToast. Every field is set after construction through a setter. A new instance
 * therefore has code, subCode and flags of 0 and no display message until they are filled in.
 */
package com.wellelia.cloud.retrofit.error;

/**
 * A failed request, in the form every request stream hands on.
 * <p>
 * code: 1 unknown host, 2 timeout, 3 reply cut off, 4 any other transport or decoding error, 5 a
 * reply whose code is a login error; subCode is then the reply's code. flags is a bit set:
 * {@link #FLAG_SHOW_TOAST} (2) the message may be shown to the user, {@link #FLAG_REPORT} (4) the
 * error is reported to the log server and the request may be tried again. The converters set 6 for
 * an empty reply and 2 for one that does not decode; transport errors get 6.
 */
public class ApiException extends RuntimeException {

    public static final int FLAG_SHOW_TOAST = 2;
    public static final int FLAG_REPORT = 4;

    private int code;
    private int subCode;
    private int flags;
    private String displayMessage;

    public ApiException(String message) {
        super(message);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The details kept for the log: the raw and decoded reply, or the transport error's text.
     */
    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    /**
     * With flags 6 (2 | 4) both this and shouldShowToast are true. A login error built with flags
     * 2 is shown but not reported.
     */
    public boolean shouldReport() {
        return (flags & FLAG_REPORT) != 0;
    }

    public boolean shouldShowToast() {
        return (flags & FLAG_SHOW_TOAST) != 0;
    }
}
