package app.garvimex.yuban

import android.content.Context
import app.garvimex.ui.markdown.copyText

internal fun Context.copyToClipboard(label: String, text: String) = copyText(this, label, text)
