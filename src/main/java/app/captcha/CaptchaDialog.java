/*
 * Shows a dimmed, translucent dialog that hosts a DX captcha view inside a rounded CardView and
 * reports each captcha event to a caller-supplied listener. The constructor does all of the setup.
 * It styles the window, wires cancel handling, builds and initialises the captcha view, sizes the
 * window, and then starts loading. Events arrive through DXCaptchaListener and are forwarded as
 * event text plus the event map. A cancel goes to onCancelled, and the captcha view is destroyed
 * when the dialog leaves its window.
 */
package app.captcha;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.cardview.widget.CardView;

import com.dx.mobile.captcha.DXCaptchaEvent;
import com.dx.mobile.captcha.DXCaptchaListener;
import com.dx.mobile.captcha.DXCaptchaView;
import com.dx.mobile.captcha.DXCaptchaViewV5;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 风控验证码对话框
 */
public final class CaptchaDialog extends Dialog {

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    public static final String TAG = "CaptchaDialog";

    @NotNull
    public static final String appId = "YOUR_DX_CAPTCHA_APP_ID";

    @NotNull
    public final DXCaptchaView captchaView;

    @NotNull
    public final CaptchaListener listener;

    /**
     * Callbacks the owner implements. Both receive this dialog, so the owner can dismiss it.
     */
    public interface CaptchaListener {
        void onCancelled(@NotNull Dialog dialog);

        void onEvent(@NotNull Dialog dialog, @Nullable String event, @NotNull Map<String, String> map);
    }

    public static final class Companion {
        public Companion() {
        }
    }

    public CaptchaDialog(@NotNull Context context, @NotNull CaptchaListener listener) {
        // The translucent, title-less theme lets the CardView's rounded corners show against the
        // dimmed background.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;
        Window window = getWindow();
        if (window != null) {
            // The dim amount set next only takes effect with FLAG_DIM_BEHIND.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
        }
        // Cancelling by back press or outside touch reaches the listener through dispatchCancel.
        setOnCancelListener(dialogInterface -> dispatchCancel(this, dialogInterface));
        DXCaptchaView view = new DXCaptchaViewV5(context);
        // The view must be initialised with the app id before startToLoad is called below.
        view.init(appId);
        this.captchaView = view;
        CardView cardView = new CardView(context);
        cardView.setRadius(dpToPx(12));
        cardView.addView(view);
        setContentView(cardView);
        if (window != null) {
            // The window is fixed to 362×335 dp. At density 2.75 that is 995×921 px, because
            // dpToPx truncates 995.5 and 921.25.
            window.setLayout(dpToPx(362), dpToPx(335));
        }
        view.startToLoad(new DXCaptchaListener() {
            @Override
            public void handleEvent(@NotNull WebView webView, @NotNull DXCaptchaEvent event, @NotNull Map<String, String> map) {
                Log.i("CaptchaDialog", "===风控拦截, dxCaptchaEvent:" + event);
                // Only the event's text is passed on, not the DXCaptchaEvent object. The map from
                // the captcha view is handed over as received.
                CaptchaDialog.this.listener.onEvent(CaptchaDialog.this, event.getEventText(), map);
            }
        });
    }

    /**
     * The DialogInterface argument is ignored, and the listener always receives this dialog.
     */
    public static final void dispatchCancel(CaptchaDialog captchaDialog, DialogInterface dialogInterface) {
        captchaDialog.listener.onCancelled(captchaDialog);
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 12 dp at density
     * 1.5 gives 18 px.
     */
    public final int dpToPx(Number number) {
        return (int) (number.floatValue() * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the captcha view's resources once the dialog is detached, which ties its
        // lifetime to this dialog.
        this.captchaView.destroy();
    }
}
