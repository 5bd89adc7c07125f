/*
 * Statuses a thing record can hold; search reports Pending and Accepted records.
 */
package app.garvimex.things

enum class RecordStatus { Pending, Accepted, Ignored }
