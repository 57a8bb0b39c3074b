/*
 * Holds the process-wide cached salt in one static field, which starts empty and is read and
 * written through INSTANCE.
 */
package app.dallelix;

import org.jetbrains.annotations.NotNull;

final public class SaltHolder {

    @NotNull
    public static final SaltHolder INSTANCE = new SaltHolder();

    @NotNull
    public static String salt = "";

    @NotNull
    public final String getSalt() {
        return salt;
    }

    public final void setSalt(@NotNull String value) {
        salt = value;
    }

}
