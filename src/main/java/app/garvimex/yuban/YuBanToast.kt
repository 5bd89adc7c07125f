/*
 * Shows a short Toast through the application context; toastIn is the same call as a plain
 * function for Java callers.
 */
package app.garvimex.yuban

import android.content.Context
import android.widget.Toast

/** 短提示。 */
internal fun Context.toast(text: String) {
    Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
}

@JvmName("toastIn")
internal fun toast(context: Context, text: String) = context.toast(text)
