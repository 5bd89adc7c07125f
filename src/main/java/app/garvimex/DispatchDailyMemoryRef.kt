/*
 * Exposes the push channels' daily-memory dispatch as a suspend function that takes a date.
 */
package app.garvimex

import app.garvimex.push.AndroidPushChannels

import java.time.LocalDate

fun dispatchDailyMemoryRef(channels: AndroidPushChannels): suspend (LocalDate) -> Unit = channels::dispatchDailyMemory
