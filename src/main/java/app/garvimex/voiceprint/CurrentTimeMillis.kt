/*
 * Private clock reading System.currentTimeMillis, usable only inside this file.
 */
package app.garvimex.voiceprint

private val currentTimeMillis: () -> Long = System::currentTimeMillis
