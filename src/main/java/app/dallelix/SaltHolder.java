package app.dallelix;

import si.l_2;

final public class SaltHolder {

    @l_2
    public static final SaltHolder INSTANCE = new SaltHolder();

    /**
     * Static, so the value is shared across the whole process. Empty means it has not been
     * computed yet.
     */
    @l_2
    public static String salt = "";

    @l_2
    public final String getSalt() {
        return salt;
    }

    public final void setSalt(@l_2 String str) {
        salt = str;
    }

}
