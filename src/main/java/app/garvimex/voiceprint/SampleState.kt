/*
 * Sample status; sampleView only ever yields Active or Failed.
 */
package app.garvimex.voiceprint

enum class SampleState { Active, Pending, Failed }
