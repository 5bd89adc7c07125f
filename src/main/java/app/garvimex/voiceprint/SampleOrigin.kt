/*
 * Where a sample came from; sampleView maps stored source strings here.
 */
package app.garvimex.voiceprint

enum class SampleOrigin { Line, Recorded, Auto }
