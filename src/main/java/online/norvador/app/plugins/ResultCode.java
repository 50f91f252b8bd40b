/*
 * Result holder with an integer code and an optional string. The string-only constructor sets code
 * 0, and the byte-array constructor requires a non-null payload, discards it, and sets code 1 with
 * a null value.
 */
package online.norvador.app.plugins;

import java.util.Objects;

public final class ResultCode {
    public final int code;
    public final String value;

    public ResultCode(int code, String value) {
        this.value = value;
        this.code = code;
    }

    public ResultCode(String value) {
        this.value = value;
        this.code = 0;
    }

    public ResultCode(byte[] payload) {
        Objects.requireNonNull(payload);
        this.value = null;
        this.code = 1;
    }
}
