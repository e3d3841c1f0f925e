/*
 * Holds a snapshot of one ad failure: state, type name, code and a free-text log. The fields are
 * filled only through AdErrorBuilder, which keeps the first value of each field and records any
 * later attempt to change it in the log. The builder is not reset by build(); clearBuilder() must
 * be called before reusing it for a new error.
 */
package com.king.googlead;

import com.king.adprovider.AdProviderStateMachineWrapper;

public class AdError {

    private final AdProviderStateMachineWrapper.State mErrorState;
    private final String mErrorTypeName;
    private final int mErrorCode;
    private final String mErrorLog;

    public AdProviderStateMachineWrapper.State getErrorState() {
        return mErrorState;
    }

    public String getErrorTypeName() {
        return mErrorTypeName;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorLog() {
        return mErrorLog;
    }

    public static AdErrorBuilder newBuilder() {
        return new AdErrorBuilder();
    }

    private AdError(AdErrorBuilder adErrorBuilder) {
        this.mErrorState = adErrorBuilder.mErrorState;
        this.mErrorTypeName = adErrorBuilder.mErrorTypeName;
        this.mErrorCode = adErrorBuilder.mErrorCode;
        this.mErrorLog = adErrorBuilder.mErrorLog;
    }

    public static class AdErrorBuilder {

        /**
         * Marks an unset code, so passing -1 to setErrorCode leaves the code still settable by a
         * later call.
         */
        private final int DEFAULT_INVALID_CODE = -1;
        private AdProviderStateMachineWrapper.State mErrorState = null;
        private String mErrorTypeName = "";
        private int mErrorCode = DEFAULT_INVALID_CODE;
        private String mErrorLog = "";

        private AdErrorBuilder() {
        }

        /**
         * First value wins: a second call keeps the old state and only appends a
         * setErrorStateError entry to the log.
         */
        public AdErrorBuilder setErrorState(AdProviderStateMachineWrapper.State errorState) {
            if(this.mErrorState == null) {
                this.mErrorState = errorState;
            } else {
                addToErrorLog("setErrorStateError", "Multiple errors were fired. Trying to override error state "+mErrorState+" with "+errorState);
            }
            return this;
        }

        public AdErrorBuilder setErrorTypeName(String errorTypeName) {
            if(this.mErrorTypeName.isEmpty()) {
                this.mErrorTypeName = errorTypeName;
            } else {
                addToErrorLog("setErrorTypeNameError", "Multiple errors were fired. Trying to override error type name "+mErrorTypeName+" with "+errorTypeName);
            }
            return this;
        }

        /**
         * Example: setErrorCode(3) then setErrorCode(5) keeps 3 and appends " setErrorCodeError:
         * ... override error code 3 with 5;".
         */
        public AdErrorBuilder setErrorCode(int errorCode) {
            if(this.mErrorCode == DEFAULT_INVALID_CODE) {
                this.mErrorCode = errorCode;
            } else {
                addToErrorLog("setErrorCodeError", "Multiple errors were fired. Trying to override error code "+mErrorCode+" with "+errorCode);
            }
            return this;
        }

        public AdErrorBuilder addToErrorLog(String title, String message) {
            // Each entry is prefixed with a space and ends with ';', so the log always starts with
            // a space once anything is added.
            this.mErrorLog = mErrorLog + " " + title+": "+message+";";
            return this;
        }

        public AdErrorBuilder clearBuilder() {
            this.mErrorState = null;
            this.mErrorTypeName = "";
            this.mErrorCode = DEFAULT_INVALID_CODE;
            this.mErrorLog = "";
            return this;
        }

        /**
         * An error built without any log entry always counts as invalid here, because an empty log
         * fails isInvalidAdError.
         */
        public AdError build() {
            if(isInvalidAdError()) {
                addToErrorLog("InvalidAdError", "At least one of the AdError variables were zero or empty");
            }
            // The constructor copies the builder's current values, so later builder calls do not
            // change this AdError.
            return new AdError(this);
        }

        private boolean isInvalidAdError() {
            return this.mErrorState == null || this.mErrorTypeName.isEmpty() || this.mErrorCode == DEFAULT_INVALID_CODE || this.mErrorLog.isEmpty();
        }
    }
}
