/*
 * Carries optional at and uploadedBytes values; either may be null.
 */
package app.garvimex.ui.settings

data class BackupSuccess(val at: Long?, val uploadedBytes: Long?)
