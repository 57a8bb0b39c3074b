/*
 * Declares the entry point that mini-program plugin calls reach, answered either at once as a
 * string or later through a callback.
 */
package app.router

import com.melrefen.app.uniapp.IUniAppCallback

/**
 * A plugin the mini-programs call through the UniAppPlugin module; args is the call's JSON
 * ({"plugin", "invoke", "params"}).
 */
interface UniPlugin {
    fun invokeAsync(args: String?, callback: IUniAppCallback?)

    fun invoke(args: String?): String
}
