/*
 * Carries one yes-or-no install result. DefaultImpls lets a caller leave out success by setting
 * bit 0 of flags; marker is never read.
 */
package app.uniapp;

/**
 * Told whether a bundled mini-program was installed. Called without an argument, onResult reports
 * success: the SDK reported the release.
 */
public interface InstallCallback {
    void onResult(boolean success);

    final class DefaultImpls {
        // success defaults to true when bit 0 of flags is set
        public static void onResult$default(InstallCallback callback, boolean success, int flags, Object marker) {
            callback.onResult((flags & 1) != 0 ? true : success);
        }
    }
}
