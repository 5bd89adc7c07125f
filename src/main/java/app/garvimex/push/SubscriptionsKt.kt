/*
 * Turns org.json arrays into Kotlin lists by index.
 */
@file:JvmName("SubscriptionsKt")

package app.garvimex.push

import org.json.JSONArray
import org.json.JSONObject

/** 数组各项转成字符串。 */
fun JSONArray.strings(): List<String> = (0 until length()).map { get(it).toString() }

/**
 * Throws if an element isn't a JSON object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
