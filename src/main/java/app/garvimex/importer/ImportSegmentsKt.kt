@file:JvmName("ImportSegmentsKt")

package app.garvimex.importer

// Converts a 16 kHz sample position to milliseconds after the epoch.
fun importStartAt(epoch: Long, sample: Long): Long = epoch + sample * 1000 / 16000
