package app.dallelix;

import android.content.Context;

import g.p0_2;

import hg.l0_2;

import qe.k_2;
import qe.l_2;

public final class DalleLixPlugin implements ge.a_2, l_2.c_2 {

    public l_2 channel;

    public Context context;

    @Override
    public void onAttachedToEngine(@p0_2 @si.l_2 ge.a_2.b_2 binding) {
        context = binding.a();
        // The other side of the channel must use this same name.
        channel = new l_2(binding.b(), "app_sign_salt");
        channel.f(this);
    }

    @Override
    public void onDetachedFromEngine(@p0_2 @si.l_2 ge.a_2.b_2 binding) {
        channel.f(null);
    }

    @Override
    public void onMethodCall(@p0_2 @si.l_2 k_2 call, @p0_2 @si.l_2 l_2.d_2 result) {
        // Only this method name gets a value; every other name goes to result.c().
        if (l0_2.g(call.a, "getAppDalleLix")) {
            Md5Utils md5Utils = new Md5Utils();
            result.a(md5Utils.getDalleLix(context));
            return;
        }
        result.c();
    }
}
