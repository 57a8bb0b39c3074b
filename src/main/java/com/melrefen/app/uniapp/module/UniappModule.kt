/*
 * Exposes two weex JS methods that choose a plugin from the call's JSON and pass the raw args text
 * on unchanged. Each of the three plugins is created lazily, once. They share one main-thread
 * scope whose SupervisorJob keeps a failed child from cancelling the others.
 */
package com.melrefen.app.uniapp.module

import app.router.AuthPlugin
import app.router.BridgePlugin
import app.router.RouterPlugin
import app.router.UniPlugin
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.common.WXModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject

/**
 * The weex module "UniAppPlugin" the mini-programs call. Each call goes to the plugin its "plugin"
 * names: AuthPlugin, RouterPlugin, or BridgePlugin for every other plugin.
 */
class UniappModule : WXModule() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val authPlugin by lazy { AuthPlugin(scope) }
    private val routerPlugin by lazy { RouterPlugin(scope) }
    private val bridgePlugin by lazy { BridgePlugin(scope) }

    private fun plugin(args: String?): UniPlugin =
        when (if (args.isNullOrEmpty()) null else JSONObject(args).optString("plugin")) {
            AuthPlugin.PLUGIN_NAME -> authPlugin
            RouterPlugin.PLUGIN_NAME -> routerPlugin
            else -> bridgePlugin
        }

    /** The mini-program's callback gets {"code", "data"}: the plugin's result code and reply. */
    @JSMethod(uiThread = true)
    fun invokeAsync(args: String?, callback: JSCallback?) {
        plugin(args).invokeAsync(args) { code, result ->
            callback?.invoke(mapOf("code" to code, "data" to result))
        }
    }

    @JSMethod(uiThread = false)
    fun invoke(args: String?): String = plugin(args).invoke(args)
}
