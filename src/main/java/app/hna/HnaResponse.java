/*
 * Wraps a result in an immutable envelope holding a success flag, error fields, a timestamp and an
 * optional payload, and turns it into JSON with one shared Gson. Each companion builder calls the
 * flags constructor, whose bit mask chooses which arguments are replaced by defaults, and then
 * serializes the result. The class's static methods forward to the single COMPANION instance.
 * Equality, hash code and toString cover all nine fields, and the ordering inherited from
 * ComparableBase is built on this equals and hashCode.
 */
package app.hna;

import com.google.gson.Gson;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field is public and final, so a response never changes after it is built, and copy is the
 * way to get a changed version. D is the type of the optional payload.
 */
public final class HnaResponse<D> extends ComparableBase {
    public final boolean success;
    @Nullable
    public final String errorCode;

    @Nullable
    public final String errorType;

    @Nullable
    public final String message;

    @Nullable
    public final String errorMessage;

    @Nullable
    public final String status;

    @Nullable
    public final String dataSource;
    /**
     * Holds milliseconds since the epoch whenever the response is built with flag bit 7 (128) set,
     * which every companion builder does. Otherwise it holds whatever value the caller passed.
     */
    public final long systime;
    @Nullable
    public final D data;

    // ==================== COMPANION OBJECT FUNCTIONS ====================

    public static final class Companion {

        public Companion() {}

        // An empty error code is used when bit 0 of flags is set
        public static String errorJsonWithCode$default(Companion companion, String errorCode, String errorMessage, int flags, Object marker) {
            // Bit 0 is the only bit of flags that is checked. Because errorJson passes 1, the null
            // errorCode it hands in never reaches the JSON.
            return companion.errorJsonWithCode((flags & 1) != 0 ? "" : errorCode, errorMessage);
        }

        // An empty error code is used when bit 0 of flags is set
        public static String errorJsonWithCodeAndData$default(Companion companion, String errorCode, String errorMessage, Object data, int flags, Object marker) {
            return companion.errorJsonWithCodeAndData((flags & 1) != 0 ? "" : errorCode, errorMessage, data);
        }

        /**
         * Forwards to the static getFactory, so both routes return the same Gson.
         */
        @NotNull
        public final Gson getFactory() {
            return HnaResponse.getFactory();
        }

        @NotNull
        public final String defaultErrorJson(@NotNull String errorMessage) {
            // The fixed code "CDV0001" goes into errorCode, and the rest of the JSON is built as
            // traced in errorJsonWithCode.
            return errorJsonWithCode("CDV0001", errorMessage);
        }

        @NotNull
        public final <D> String successJson(D data) {
            // Flags 254 is 2+4+8+16+32+64+128. Bit 0 is clear, so success stays true, and bit 8 is
            // clear, so data is kept. errorCode becomes "0000", systime becomes the current time,
            // and the other fields become null.
            HnaResponse response = new HnaResponse(true, null, null, null, null, null, null, 0L, data, 254, null);
            // By default Gson leaves out null fields, so the output holds success, errorCode
            // "0000" and systime, plus data when it is not null.
            return HnaResponse.COMPANION.getFactory().toJson(response);
        }

        @NotNull
        public final String errorJson(@NotNull String errorMessage) {
            // Flags 1 replaces the null code with "", so the JSON carries errorCode "" rather than
            // the "0000" that the constructor default would give.
            return errorJsonWithCode$default(this, null, errorMessage, 1, null);
        }

        @NotNull
        public final <D> String errorJsonWithData(@NotNull String errorMessage, D data) {
            // As in errorJson, flags 1 makes errorCode "", while errorMessage and data go through
            // as given.
            return errorJsonWithCodeAndData$default(this, null, errorMessage, data, 1, null);
        }

        @NotNull
        public final String errorJsonWithCode(@NotNull String errorCode, @NotNull String errorMessage) {
            // Flags 493 is 1+4+8+32+64+128+256. Bits 1 and 4 are clear, so errorCode and
            // errorMessage are kept, and systime becomes the current time. success becomes false,
            // and every other field, data included, becomes null.
            HnaResponse response = new HnaResponse(false, errorCode, null, null, errorMessage, null, null, 0L, null, 493, null);
            return HnaResponse.COMPANION.getFactory().toJson(response);
        }

        @NotNull
        public final <D> String errorJsonWithCodeAndData(@NotNull String errorCode, @NotNull String errorMessage, D data) {
            // Flags 237 is 493 without bit 8 (256), so data is kept as passed while everything
            // else matches errorJsonWithCode.
            HnaResponse response = new HnaResponse(false, errorCode, null, null, errorMessage, null, null, 0L, data, 237, null);
            return HnaResponse.COMPANION.getFactory().toJson(response);
        }
    }

    @NotNull
    public static final Gson getFactory() {
        return FACTORY;
    }

    /**
     * These static methods forward unchanged to COMPANION, so the static and companion routes give
     * identical JSON.
     */
    @NotNull
    public static final String defaultErrorJson(@NotNull String errorMessage) {
        return COMPANION.defaultErrorJson(errorMessage);
    }

    @NotNull
    public static final <D> String successJson(D data) {
        return COMPANION.successJson(data);
    }

    @NotNull
    public static final String errorJson(@NotNull String errorMessage) {
        return COMPANION.errorJson(errorMessage);
    }

    @NotNull
    public static final <D> String errorJsonWithData(@NotNull String errorMessage, D data) {
        return COMPANION.errorJsonWithData(errorMessage, data);
    }

    @NotNull
    public static final String errorJsonWithCode(@NotNull String errorCode, @NotNull String errorMessage) {
        return COMPANION.errorJsonWithCode(errorCode, errorMessage);
    }

    @NotNull
    public static final <D> String errorJsonWithCodeAndData(@NotNull String errorCode, @NotNull String errorMessage, D data) {
        return COMPANION.errorJsonWithCodeAndData(errorCode, errorMessage, data);
    }

    @Nullable
    public final String getStatus() {
        return this.status;
    }

    @Override
    @NotNull
    public String toString() {
        return "HnaResponse(success=" + this.success + ", errorCode=" + this.errorCode + ", errorType=" + this.errorType + ", message=" + this.message + ", errorMessage=" + this.errorMessage + ", sta=" + this.status + ", dataSource=" + this.dataSource + ", systime=" + this.systime + ", data=" + this.data + ")";
    }

    public final boolean isSuccess() {
        return this.success;
    }

    @Nullable
    public final String getErrorCode() {
        return this.errorCode;
    }

    @Nullable
    public final String getErrorType() {
        return this.errorType;
    }

    @Nullable
    public final String getMessage() {
        return this.message;
    }

    @Nullable
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    @Nullable
    public final String getStatusField() {
        return this.status;
    }

    @Nullable
    public final String getDataSource() {
        return this.dataSource;
    }

    public final long getSystime() {
        return this.systime;
    }

    public final long getSystimeValue() {
        return this.systime;
    }

    @Nullable
    public final D getDataValue() {
        return this.data;
    }

    /**
     * Stores each argument exactly as given, with no defaults and no checks. Every other
     * constructor ends up here.
     */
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

    /**
     * Flags 511 sets all nine bits, which gives success false, errorCode "0000", systime the
     * current time and null in every other field.
     */
    public HnaResponse() {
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
            DefaultConstructorMarker defaultConstructorMarker
    ) {
        // Bit n matches parameter n counting from 0: 1 is success, 2 is errorCode, 4 is errorType,
        // and so on up to 256 for data. The defaults are false, "0000", the current time for
        // systime and null elsewhere. For example, flags 130 (2+128) replaces only errorCode and
        // systime.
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

    @Nullable
    public final String getErrorCodeText() {
        return this.errorCode;
    }

    public final boolean isSuccessful() {
        return success;
    }

    @Nullable
    public final D getData() {
        return this.data;
    }

    @Nullable
    public final String getDataSourceValue() {
        return this.dataSource;
    }

    @Nullable
    public final String getErrorMessageText() {
        return this.errorMessage;
    }

    @Nullable
    public final String getErrorTypeText() {
        return this.errorType;
    }

    @Nullable
    public final String getMessageText() {
        return this.message;
    }


    @NotNull
    public final HnaResponse<D> copy(boolean success, @Nullable String errorCode, @Nullable String errorType,
                                     @Nullable String message, @Nullable String errorMessage, @Nullable String sta,
                                     @Nullable String dataSource, long systime, @Nullable D data) {
        // Builds a new response from the nine arguments. systime is taken as passed and is not
        // refreshed, because this constructor applies no defaults.
        return new HnaResponse(success, errorCode, errorType, message, errorMessage, sta, dataSource, systime, data);
    }

    // Each bit set in flags keeps the matching value of response
    public static HnaResponse copy$default(HnaResponse response, boolean success, String errorCode, String errorType,
                                           String message, String errorMessage, String sta, String dataSource,
                                           long systime, Object data, int flags, Object marker) {
        // For example, flags 510 sets every bit except bit 0, so only success comes from the
        // argument and the other eight fields are kept from response.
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
        // Folds the fields in declaration order with multiplier 31, counting null fields as 0. It
        // uses exactly the nine fields that equals compares, so equal responses get equal hashes.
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
        // dataSource is added first, then systime through Long.hashCode, and the running value is
        // multiplied by 31 once more before the data hash is added.
        hash = ((hash + (value == null ? 0 : value.hashCode())) * 31 + Long.hashCode(this.systime)) * 31;
        Object dataValue = this.data;
        if (dataValue != null) {
            dataHash = dataValue.hashCode();
        }

        return hash + dataHash;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Fields are checked in declaration order and the first mismatch returns false. systime is
        // included, so two builds that differ only in their millisecond timestamp are not equal.
        if (this == other) {
            return true;
        } else if (!(other instanceof HnaResponse)) {
            return false;
        } else {
            HnaResponse that = (HnaResponse)other;
            if (this.success != that.success) {
                return false;
            } else if (!Objects.equals(this.errorCode, that.errorCode)) {
                return false;
            } else if (!Objects.equals(this.errorType, that.errorType)) {
                return false;
            } else if (!Objects.equals(this.message, that.message)) {
                return false;
            } else if (!Objects.equals(this.errorMessage, that.errorMessage)) {
                return false;
            } else if (!Objects.equals(this.status, that.status)) {
                return false;
            } else if (!Objects.equals(this.dataSource, that.dataSource)) {
                return false;
            } else if (this.systime != that.systime) {
                return false;
            } else {
                return Objects.equals(this.data, that.data);
            }
        }
    }
    /**
     * One Gson shared by every JSON builder here through getFactory.
     */
    @NotNull
    public static final Gson FACTORY = new Gson();

    /**
     * The instance that every static builder method forwards to.
     */
    @NotNull
    public static final Companion COMPANION = new Companion();
}
