package app.hna;

import eb.f_2;

import lf.j_2;
import lf.n_2;

import nf.l0_2;
import nf.w_2;

import xh.l_2;
import xh.m_2;

/**
 * Response envelope turned into JSON by the Companion helpers. hashCode, equals, toString and both
 * copy paths cover the same nine fields, so keep them in step.
 */
public final class HnaResponse<D> extends ComparableBase {
    public final boolean success;
    @m_2
    public final String errorCode;

    @m_2
    public final String errorType;

    @m_2
    public final String message;

    @m_2
    public final String errorMessage;

    @m_2
    public final String status;

    @m_2
    public final String dataSource;
    public final long systime;
    @m_2
    public final D data;

    // ==================== COMPANION OBJECT FUNCTIONS ====================

    public static final class Companion {

        /**
         * The marker argument is ignored; it only gives this overload a distinct signature.
         */
        public Companion(w_2 defaultConstructorMarker) {
            this();
        }

        public Companion() {}

        // An empty error code is used when bit 0 of flags is set
        public static String errorJsonWithCode$default(Companion companion, String errorCode, String errorMessage, int flags, Object marker) {
            return companion.errorJsonWithCode((flags & 1) != 0 ? "" : errorCode, errorMessage);
        }

        // An empty error code is used when bit 0 of flags is set
        public static String errorJsonWithCodeAndData$default(Companion companion, String errorCode, String errorMessage, Object data, int flags, Object marker) {
            return companion.errorJsonWithCodeAndData((flags & 1) != 0 ? "" : errorCode, errorMessage, data);
        }

        @l_2
        public final f_2 getFactory() {
            return HnaResponse.getFactory();
        }

        @n_2
        @l_2
        public final String defaultErrorJson(@l_2 String errorMessage) {
            l0_2.p(errorMessage, "errorMessage");
            // Uses the fixed code CDV0001; otherwise the same as errorJsonWithCode.
            return errorJsonWithCode("CDV0001", errorMessage);
        }

        @n_2
        @l_2
        public final <D> String successJson(D data) {
            // Flags 254 (bits 1-7) default everything except success and data: errorCode becomes
            // "0000", the five text fields become null, and systime becomes the current time.
            HnaResponse response = new HnaResponse(true, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 0L, data, 254, (w_2) null);
            // systime comes from the clock, so two calls with the same data can give different
            // JSON.
            String json = HnaResponse.COMPANION.getFactory().z(response);
            l0_2.o(json, "toJson(...)");
            return json;
        }

        @n_2
        @j_2
        @l_2
        public final String errorJson(@l_2 String errorMessage) {
            l0_2.p(errorMessage, "errorMessage");
            // Bit 0 makes the error code "", not the constructor's "0000", so the errorCode of
            // errorJson output differs from errorJsonWithCode output.
            return errorJsonWithCode$default(this, null, errorMessage, 1, null);
        }

        @n_2
        @j_2
        @l_2
        public final <D> String errorJsonWithData(@l_2 String errorMessage, D data) {
            l0_2.p(errorMessage, "errorMessage");
            // As in errorJson, the error code is "", and data passes through.
            return errorJsonWithCodeAndData$default(this, null, errorMessage, data, 1, null);
        }

        @n_2
        @j_2
        @l_2
        public final String errorJsonWithCode(@l_2 String errorCode, @l_2 String errorMessage) {
            l0_2.p(errorCode, "errorCode");
            l0_2.p(errorMessage, "errorMessage");
            // Flags 493 = 1+4+8+32+64+128+256 give success false, null errorType, message, status,
            // dataSource and data, and the current systime. Only errorCode and errorMessage are
            // kept.
            HnaResponse response = new HnaResponse(false,  errorCode, (String) null, (String) null, errorMessage, (String) null, (String) null, 0L, (Object) null, 493, (w_2) null);
            String json = HnaResponse.COMPANION.getFactory().z(response);
            l0_2.o(json, "toJson(...)");
            return json;
        }

        @n_2
        @j_2
        @l_2
        public final <D> String errorJsonWithCodeAndData(@l_2 String errorCode, @l_2 String errorMessage, D data) {
            l0_2.p(errorCode, "errorCode");
            l0_2.p(errorMessage, "errorMessage");
            // Flags 237 = 493 minus 256, so data is kept alongside errorCode and errorMessage.
            HnaResponse response = new HnaResponse(false, (String) errorCode, (String) null, (String) null, errorMessage, (String) null, (String) null, 0L, data, 237, (w_2) null);
            String json = HnaResponse.COMPANION.getFactory().z(response);
            l0_2.o(json, "toJson(...)");
            return json;
        }
    }

    @l_2
    public static final f_2 getFactory() {
        return FACTORY;
    }

    @n_2
    @l_2
    public static final String defaultErrorJson(@l_2 String errorMessage) {
        return COMPANION.defaultErrorJson(errorMessage);
    }

    @n_2
    @l_2
    public static final <D> String successJson(D data) {
        return COMPANION.successJson(data);
    }

    @n_2
    @j_2
    @l_2
    public static final String errorJson(@l_2 String errorMessage) {
        return COMPANION.errorJson(errorMessage);
    }

    @n_2
    @j_2
    @l_2
    public static final <D> String errorJsonWithData(@l_2 String errorMessage, D data) {
        return COMPANION.errorJsonWithData(errorMessage, data);
    }

    @n_2
    @j_2
    @l_2
    public static final String errorJsonWithCode(@l_2 String errorCode, @l_2 String errorMessage) {
        return COMPANION.errorJsonWithCode(errorCode, errorMessage);
    }

    @n_2
    @j_2
    @l_2
    public static final <D> String errorJsonWithCodeAndData(@l_2 String errorCode, @l_2 String errorMessage, D data) {
        return COMPANION.errorJsonWithCodeAndData(errorCode, errorMessage, data);
    }

    /**
     * getStatus and getStatusField both return status.
     */
    @m_2
    public final String getStatus() {
        return this.status;
    }

    @Override
    @l_2
    public String toString() {
        // status is printed under the label "sta".
        return "HnaResponse(success=" + this.success + ", errorCode=" + this.errorCode + ", errorType=" + this.errorType + ", message=" + this.message + ", errorMessage=" + this.errorMessage + ", sta=" + this.status + ", dataSource=" + this.dataSource + ", systime=" + this.systime + ", data=" + this.data + ")";
    }

    public final boolean isSuccess() {
        return this.success;
    }

    @m_2
    public final String getErrorCode() {
        return this.errorCode;
    }

    @m_2
    public final String getErrorType() {
        return this.errorType;
    }

    @m_2
    public final String getMessage() {
        return this.message;
    }

    @m_2
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @m_2
    public final String getStatusField() {
        return this.status;
    }

    @m_2
    public final String getDataSource() {
        return this.dataSource;
    }

    public final long getSystime() {
        return this.systime;
    }

    public final long getSystimeValue() {
        return this.systime;
    }

    @m_2
    public final D getDataValue() {
        return this.data;
    }

    public HnaResponse(boolean success, String errorCode, String errorType, String message, String errorMessage, String status, String dataSource, long systime, D data) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.message = message;
        this.errorMessage = errorMessage;
        this.status = status;
        this.dataSource = dataSource;
        this.systime = systime;
        this.data = data;
    }

    public HnaResponse() {
        // Bits 0-8 add up to 511.
        this(false, null, null, null, null, null, null, 0L, null, 511, null);  // every parameter takes its default value
    }

    // Each bit set in flags replaces the matching argument with its default value
    public HnaResponse(
            boolean success,
            String errorCode,
            String errorType,
            String message,
            String errorMessage,
            String status,
            String dataSource,
            long systime,
            D data,
            int flags,
            w_2 defaultConstructorMarker
    ) {
        // Bit n controls the nth parameter. Defaults are success false, errorCode "0000", systime
        // now, and null for the rest. For example, 254 keeps only success and data.
        this(
                (flags & 1) != 0 ? false : success,
                (flags & 2) != 0 ? "0000" : errorCode,
                (flags & 4) != 0 ? null : errorType,
                (flags & 8) != 0 ? null : message,
                (flags & 16) != 0 ? null : errorMessage,
                (flags & 32) != 0 ? null : status,
                (flags & 64) != 0 ? null : dataSource,
                (flags & 128) != 0 ? System.currentTimeMillis() : systime,
                (flags & 256) != 0 ? null : data
        );

    }

    @m_2
    public final String getErrorCodeText() {
        return this.errorCode;
    }

    public final boolean isSuccessful() {
        return success;
    }

    @m_2
    public final D getData() {
        return this.data;
    }

    @m_2
    public final String getDataSourceValue() {
        return this.dataSource;
    }

    @m_2
    public final String getErrorMessageText() {
        return this.errorMessage;
    }

    @m_2
    public final String getErrorTypeText() {
        return this.errorType;
    }

    @m_2
    public final String getMessageText() {
        return this.message;
    }


    /**
     * Takes every field explicitly; copy$default keeps selected fields instead.
     */
    @l_2
    public final HnaResponse<D> copy(boolean success, @m_2 String errorCode, @m_2 String errorType,
                                     @m_2 String message, @m_2 String errorMessage, @m_2 String sta,
                                     @m_2 String dataSource, long systime, @m_2 D data) {
        return new HnaResponse(success, errorCode, errorType, message, errorMessage, sta, dataSource, systime, data);
    }

    // Each bit set in flags keeps the matching value of response
    public static HnaResponse copy$default(HnaResponse response, boolean success, String errorCode, String errorType,
                                           String message, String errorMessage, String sta, String dataSource,
                                           long systime, Object data, int flags, Object marker) {
        // Same bit layout as the defaulting constructor, but a set bit keeps the current value
        // instead of a default. Flags 0 takes every argument.
        return response.copy((flags & 1) != 0 ? response.success : success,
                (flags & 2) != 0 ? response.errorCode : errorCode,
                (flags & 4) != 0 ? response.errorType : errorType,
                (flags & 8) != 0 ? response.message : message,
                (flags & 16) != 0 ? response.errorMessage : errorMessage,
                (flags & 32) != 0 ? response.status : sta,
                (flags & 64) != 0 ? response.dataSource : dataSource,
                (flags & 128) != 0 ? response.systime : systime,
                (flags & 256) != 0 ? response.data : data);
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields that equals compares, multiplying by 31 at each step; a null
        // field adds 0.
        int result = Boolean.hashCode(this.success) * 31;
        String value = this.errorCode;
        int dataHash = 0;
        int hash = (result + (value == null ? 0 : value.hashCode())) * 31;
        value = this.errorType;
        hash = (hash + (value == null ? 0 : value.hashCode())) * 31;
        value = this.message;
        hash = (hash + (value == null ? 0 : value.hashCode())) * 31;
        value = this.errorMessage;
        hash = (hash + (value == null ? 0 : value.hashCode())) * 31;
        value = this.status;
        hash = (hash + (value == null ? 0 : value.hashCode())) * 31;
        value = this.dataSource;
        // systime enters through Long.hashCode, between dataSource and data.
        hash = ((hash + (value == null ? 0 : value.hashCode())) * 31 + Long.hashCode(this.systime)) * 31;
        Object dataValue = this.data;
        if (dataValue != null) {
            dataHash = dataValue.hashCode();
        }

        return hash + dataHash;
    }

    @Override
    public boolean equals(@m_2 Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof HnaResponse)) {
            return false;
        } else {
            HnaResponse that = (HnaResponse)other;
            // systime is compared too, so otherwise identical responses built in different
            // milliseconds are unequal.
            if (this.success != that.success) {
                return false;
            } else if (!l0_2.g(this.errorCode, that.errorCode)) {
                return false;
            } else if (!l0_2.g(this.errorType, that.errorType)) {
                return false;
            } else if (!l0_2.g(this.message, that.message)) {
                return false;
            } else if (!l0_2.g(this.errorMessage, that.errorMessage)) {
                return false;
            } else if (!l0_2.g(this.status, that.status)) {
                return false;
            } else if (!l0_2.g(this.dataSource, that.dataSource)) {
                return false;
            } else if (this.systime != that.systime) {
                return false;
            } else {
                return l0_2.g(this.data, that.data);
            }
        }
    }
    @l_2
    public static final f_2 FACTORY = new f_2();

    @l_2
    public static final Companion COMPANION = new Companion((w_2)null);
}
