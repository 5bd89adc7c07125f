/*
 * Holds a task event whose title is required and whose detail, time text and status are nullable
 * strings.
 */
package app.garvimex.yuban

data class TaskEvent(val title: String, val detail: String?, val at: String?, val status: String?)
