// Stand-in for the React Native host's module types, with only the members that this project
// calls. The host's own package needs its native runtime.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/**
 * The app's context, with [jsModule] as the JavaScript side that [getJSModule] returns.
 */
class ReactApplicationContext(context: Context, private val jsModule: Any?) : ContextWrapper(context) {
    /**
     * Any interface yields this one jsModule, unlike the host's per-interface lookup.
     */
    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsModule)
}

interface NativeModule {
    fun getName(): String
    fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule
