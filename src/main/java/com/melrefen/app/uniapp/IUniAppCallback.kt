/*
 * A fun interface, so a Kotlin lambda taking a code and a result can stand for it.
 */
package com.melrefen.app.uniapp

/**
 * The answer of a mini-program plugin call: a result code and the reply text.
 */
fun interface IUniAppCallback {
    fun onResult(code: Int, result: String)
}
