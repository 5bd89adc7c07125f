/*
 * Converts epoch milliseconds to a calendar date in a given zone, and filters a PushSnapshot down
 * to the event, card and review rows that parse. Each filter runs its checks inside runCatching
 * and rethrows any error outside four exception types. For any other failure it drops the row and,
 * when a trace is active, records it there.
 */
package app.garvimex.push

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException

/**
 * Example: 0 in UTC gives 1970-01-01, while the same instant in a zone behind UTC gives
 * 1969-12-31.
 */
fun day(at: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()

/** Drops rows whose stored JSON or dates can't be read, noting each skipped row on the current trace. */
@Throws(JSONException::class)
fun PushSnapshot.validated() = copy(
    events = events.filter { entity ->
        runCatching {
            // The parsed lists are discarded; the calls only prove that both columns read as JSON
            // string arrays.
            JSONArray(entity.pointsJson).strings()
            JSONArray(entity.peopleJson).strings()
            true
        }.getOrElse { error ->
            if (error !is Exception ||
                (error !is JSONException && error !is IllegalArgumentException && error !is ClassCastException && error !is DateTimeException)
            ) throw error
            // With no active trace the row is still dropped, just not recorded.
            PushTrace.current()?.apply {
                // The type prefix keeps an event and a card with the same id distinct in the
                // skipped list.
                skipped += "event:${entity.id}"
                // This field is overwritten, so only the class name of the last failure survives.
                exception = error::class.java.simpleName
            }
            false
        }
    },
    cards = cards.filter { row ->
        runCatching { row.card(); true }.getOrElse { error ->
            if (error !is Exception ||
                (error !is JSONException && error !is IllegalArgumentException && error !is ClassCastException && error !is DateTimeException)
            ) throw error
            PushTrace.current()?.apply {
                skipped += "card:${row.id}"
                exception = error::class.java.simpleName
            }
            false
        }
    },
    reviews = reviews.filter { entity ->
        runCatching {
            // Dates must be ISO text such as 2020-01-31; a parse failure is a DateTimeException,
            // which is in the caught set.
            LocalDate.parse(entity.startDate)
            LocalDate.parse(entity.endDate)
            // Sections must be an array of objects, unlike the string arrays required of events.
            JSONArray(entity.sectionsJson).objects()
            true
        }.getOrElse { error ->
            if (error !is Exception ||
                (error !is JSONException && error !is IllegalArgumentException && error !is ClassCastException && error !is DateTimeException)
            ) throw error
            PushTrace.current()?.apply {
                skipped += "review:${entity.id}"
                exception = error::class.java.simpleName
            }
            false
        }
    },
)
