package app.garvimex

import android.content.Context

/** The app's name as the launcher shows it (the application label). */
fun getAppName(context: Context): String =
    context.applicationInfo.loadLabel(context.packageManager).toString()

/** The app's name for texts and prompts; [GarvimexApp.onCreate] sets it in every process. */
lateinit var appDisplayName: String
