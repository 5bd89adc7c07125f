/*
 * Plain JUnit checks, with no Robolectric, of the pure rules behind an import: ImportKindPolicy's
 * kind suggestion, speaker rules and batching, ImportChunks.split, StreamingResampler,
 * StereoEvidence, suggestedStart and ImportSpeakerGroups.channelNames. Each test feeds small
 * hand-built inputs and compares the exact outputs.
 */
package app.garvimex.importer

import app.garvimex.data.TranscriptLineEntity
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules an import rests on: its kind, how files join one recording, chunking and the audio it reads. */
class ImportRulesTest {
    @Test
    fun kindSuggestionPutsContentBeforeChannelsAndTheLastKind() {
        // A call-recording folder in the URI, written with backslashes, wins over a last kind of
        // Training.
        val callFolder = ImportKindPolicy.suggest("a.m4a", "content://x/MIUI\\sound_recorder\\call_rec/a.m4a", false, ImportKind.Training)
        assertEquals(KindSuggestion(ImportKind.Call, KindReason.CallFolder), callFolder)
        // A file name of this digit pattern is enough to suggest Call.
        assertEquals(ImportKind.Call, ImportKindPolicy.suggest("13812345678_0501.mp3", "", false, null).kind)
        // Two distinct channels also win over the last kind.
        assertEquals(KindSuggestion(ImportKind.Call, KindReason.DualChannel), ImportKindPolicy.suggest("a", "", true, ImportKind.Training))
        assertEquals(KindSuggestion(ImportKind.Training, KindReason.LastUsed), ImportKindPolicy.suggest("a", "", false, ImportKind.Training))
        assertEquals(KindSuggestion(ImportKind.Meeting, KindReason.Default), ImportKindPolicy.suggest("a", "", false, null))
        // Training never separates speakers; a call kept on one channel holds two.
        assertFalse(ImportKindPolicy.separate(ImportKind.Training, false))
        assertEquals(0, ImportKindPolicy.speakers(ImportKind.Training, true))
        assertEquals(2, ImportKindPolicy.speakers(ImportKind.Call, false))
        // A call with the flag set gives a null count rather than a number.
        assertNull(ImportKindPolicy.speakers(ImportKind.Call, true))
    }

    @Test
    fun filesWithinFiveMinutesJoinOneRecording() {
        val min = 60_000L
        val files = listOf(
            ImportKindPolicy.BatchFile("a", 0, 10 * min, true),
            // Without a recorded start a file follows the one before it.
            ImportKindPolicy.BatchFile("b", 999 * min, 10 * min, false),
            ImportKindPolicy.BatchFile("c", 25 * min, min, true),
            ImportKindPolicy.BatchFile("d", 31 * min + 1, min, true),
        )
        // Traced: a covers 0 to 10 min. b has no recorded start, so it starts at 10 min and ends
        // at 20 min. c starts at 25 min, a gap of exactly 5 min, so it joins. c ends at 26 min,
        // and d starts 5 min plus 1 ms later, so d opens a new group.
        val merged = ImportKindPolicy.batch(files, merge = true)
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d")), merged.map { group -> group.map { it.id } })
        // b's 999-minute start is replaced by the end of a.
        assertEquals(10 * min, merged[0][1].start)
        // Without merging, each file forms its own group.
        assertEquals(4, ImportKindPolicy.batch(files, merge = false).size)
    }

    @Test
    fun chunksCloseAfterTwentyFiveMinutesOrTheCharacterBudget() {
        // Each helper line lasts 1 ms in segment 1, with text of `chars` characters.
        fun line(id: Long, at: Long, chars: Int) = TranscriptLineEntity(id, 1, at, at + 1, "字".repeat(chars), null)
        // The lines are given out of order and sorted by start. The line at MILLIS - 1 still fits
        // the first chunk, and the one at MILLIS opens the second.
        val byTime = ImportChunks.split(listOf(line(2, ImportChunks.MILLIS, 1), line(1, 0, 1), line(3, ImportChunks.MILLIS - 1, 1)))
        assertEquals(listOf(listOf(1L, 3L), listOf(2L)), byTime.map { chunk -> chunk.map { it.id } })
        // Thirty lines of 500 characters (15_000) fit in one chunk; the thirty-first, reaching
        // 15_500, opens another.
        val bySize = ImportChunks.split((1..31L).map { line(it, it, 500) })
        assertEquals(listOf(30, 1), bySize.map { it.size })
    }

    @Test
    fun audioIsDownmixedOrSplitAndResampledTo16k() {
        // 48 kHz stereo: every third frame survives, as the mean of both channels or one channel.
        val stereo = ShortArray(12) { if (it % 2 == 0) 300 else 100 }
        // Six frames at 48 kHz become two at 16 kHz, each the mean (300 + 100) / 2 = 200.
        assertArrayEquals(shortArrayOf(200, 200), StreamingResampler(48_000, 2).accept(stereo))
        assertArrayEquals(shortArrayOf(100, 100), StreamingResampler(48_000, 2, selectedChannel = 1).accept(stereo))
        // 8 kHz is doubled by interpolation, and finish pads out the last frame.
        val up = StreamingResampler(8_000, 1)
        // Two input frames give three outputs, with 50 halfway between 0 and 100; the fourth waits
        // for finish.
        assertArrayEquals(shortArrayOf(0, 50, 100), up.accept(shortArrayOf(0, 100)))
        assertArrayEquals(shortArrayOf(100), up.finish())
    }

    @Test
    fun twoChannelsCountAsTwoSidesOnlyWhenTheyDiffer() {
        val distinct = StereoEvidence()
        val same = StereoEvidence()
        // A fixed seed keeps the samples, and so the verdicts, the same on every run.
        val random = java.util.Random(7)
        repeat(20_000) {
            val a = (random.nextGaussian() * 2_000).toInt().toShort()
            val b = (random.nextGaussian() * 2_000).toInt().toShort()
            distinct.accept(shortArrayOf(a, b), 2)
            // Identical channels are fed the same number of frames as the independent pair.
            same.accept(shortArrayOf(a, a), 2)
        }
        assertTrue(distinct.distinct())
        assertFalse(same.distinct())
    }

    @Test
    fun theStartComesFromTheRecordingOrElseFromTheFileTime() {
        // A parseable recorded date wins, and the file time is ignored.
        assertEquals(Instant.parse("2024-05-01T08:00:00Z").toEpochMilli(), suggestedStart("20240501T080000.000Z", 5_000_000L, 60_000L))
        // An unparseable date falls back to the file time minus the length: 1_000_000 - 60_000 =
        // 940_000.
        assertEquals(940_000L, suggestedStart("not a date", 1_000_000L, 60_000L))
        assertNull(suggestedStart(null, null, 60_000L))
    }

    @Test
    fun channelLinesAreNamedForTheSideTheOwnerSpokeOn() {
        fun line(id: Long, tag: String, name: String? = null) = TranscriptLineEntity(id, 1, id, id + 1, "话", tag, speakerName = name, speakerScore = 0.9f)
        // The owner is heard on channel 1, so every channel 1 line takes the owner's name and
        // person id 0, while channel 0 lines get the other side's label, even where a name was
        // given.
        val named = ImportSpeakerGroups.channelNames(listOf(line(1, "channel:1", "我"), line(2, "channel:0", "张三"), line(3, "channel:1")))
        assertEquals(listOf("我", "对方", "我"), named.map { it.speakerName })
        assertEquals(listOf(0L, null, 0L), named.map { it.speakerPersonId })
        // With no owner's line present, each channel gets its own side label.
        assertEquals(listOf("左声道", "右声道"), ImportSpeakerGroups.channelNames(listOf(line(1, "channel:0"), line(2, "channel:1"))).map { it.speakerName })
    }
}
