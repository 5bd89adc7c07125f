/*
 * Keeps an on-device library of people ("我" is id 0), their voice samples and the speaker written
 * on each transcript line, stored in a Room database with sample clips in a SampleAudioStore named
 * "local-<id>". User edits run on the gate mutex inside database transactions and then bump
 * revision. Recognition passes run on the rounds mutex. Each pass reads a Round snapshot once,
 * builds window features per speaker-turn group from a feature cache or from decoded PCM, and
 * hands them to processSegmentVoiceprints. A pass stops and asks to be rerun once it sees revision
 * move. The state and people flows combine the observed sample rows with the progress counters.
 */
package app.garvimex.voiceprint

import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.data.VoiceprintPersonEntity
import app.garvimex.data.VoiceprintSampleEntity
import app.garvimex.data.VoiceprintSampleRow
import app.garvimex.voiceprint.renamePerson as renamePersonSaved
import app.garvimex.voiceprint.reset as resetSaved
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Builds the [VoiceprintSample] view of a locally stored sample row. */
internal fun sampleView(row: VoiceprintSampleRow, playable: Boolean = false): VoiceprintSample {
    val sample = row.sample
    // The "auto" source maps to Auto and "enroll" to Recorded. Every other source, including
    // "line" and "line-review", shows as Line.
    val origin = when (sample.source) {
        "auto" -> SampleOrigin.Auto
        "enroll" -> SampleOrigin.Recorded
        else -> SampleOrigin.Line
    }
    // The "local:<id>" key is what sampleAudio and deleteSample parse back. A row with no line
    // start falls back to the sample's creation time. Only "line-review" rows show as Failed with
    // a note.
    return VoiceprintSample(
        key = "local:${sample.id}",
        origin = origin,
        lineId = sample.sourceLineId,
        text = row.text,
        at = row.lineStart ?: sample.createdAt,
        millis = sample.durationMillis,
        state = if (sample.source == "line-review") SampleState.Failed else SampleState.Active,
        note = if (sample.source == "line-review") "这段声音不够清晰一致，暂不参与认人" else null,
        playable = playable,
    )
}

/**
 * The on-device voiceprint library: people ("我" is person 0), their samples, and the speaker
 * written onto transcript lines. [gate] serialises edits of people and samples, [rounds] the
 * recognition passes; [revision] advances after each committed edit so a pass that raced an
 * edit reports that it must run again.
 */
class LocalVoiceprintRepository(
    internal val db: CaptureDatabase,
    private val scope: CoroutineScope,
    private val pcm: suspend (File) -> ShortArray,
    private val embedding: () -> SpeakerEmbedding,
    private val rerun: () -> Unit,
    internal val sampleAudioStore: SampleAudioStore = SampleAudioStore(null),
    private val featureCache: VoiceprintFeatureCache = VoiceprintFeatureCache(null),
    internal val now: () -> Long = System::currentTimeMillis,
) : VoiceprintRepository {
    /** A speaker-turn group of one segment's lines, keyed by [VoiceprintAudio.groupKey]. */
    data class Group(val key: String, val lines: List<TranscriptLineEntity>)

    /** What one recognition pass reads once: the named people, every sample and their sources. */
    class Round(
        val people: List<VoiceprintPersonEntity>,
        val samples: List<VoiceprintSampleEntity>,
        val sources: Map<Long, String>,
        val revision: Long,
    )

    /** The groups of a segment that were marked "not me". */
    class SegmentInput(val excluded: Set<String>)

    /**
     * The gate covers edits of people and samples. The rounds mutex covers recognition passes.
     * withPrivacyDeletion takes rounds before gate, so any nesting must follow that order.
     */
    internal val dao = db.voiceprint()
    internal val gate = Mutex()
    internal val rounds = Mutex()
    /**
     * Volatile because process compares it outside the gate while edits increment it under the
     * gate.
     */
    @Volatile internal var revision = 0L

    /** Trims original audio; set by the app once the original-audio store exists. */
    var cleanupOriginalAudio: suspend () -> Unit = {}

    /**
     * Created lazily by model() on first use and reused afterwards.
     */
    private var model: SpeakerEmbedding? = null
    /**
     * Only the segment counts and lastError are kept here; state replaces the sample count,
     * seconds and ready flag.
     */
    private val progress = MutableStateFlow(VoiceprintState(0, 0, false, 0, 0, null))

    /**
     * Eager sharing keeps a current value even with no collectors. Seconds use integer division,
     * so samples of 2,500 ms and 1,800 ms give 4.
     */
    override val state: StateFlow<VoiceprintState> =
        combine(dao.observeAllSamples(), progress) { samples, counts ->
            val mine = WindowedVoiceprint.trusted(samples.filter { it.personId == 0L })
            counts.copy(
                samples = mine.size,
                seconds = (mine.sumOf { it.durationMillis } / 1000L).toInt(),
                ready = mine.isNotEmpty(),
            )
        }.stateIn(scope, SharingStarted.Eagerly, progress.value)

    /**
     * "我" is always listed first with id 0, then the stored people in DAO order. Counts skip
     * "line-review" samples, and ready needs at least one trusted sample.
     */
    override val people: StateFlow<List<VoiceprintPerson>> =
        combine(dao.observePeople(), dao.observeAllSamples()) { rows, samples ->
            (listOf(0L to ME) + rows.map { it.id to it.name }).map { (id, name) ->
                val own = samples.filter { it.personId == id && it.source != "line-review" }
                VoiceprintPerson(
                    id, name, own.size, (own.sumOf { it.durationMillis } / 1000L).toInt(),
                    WindowedVoiceprint.trusted(own).isNotEmpty(),
                )
            }
        }.stateIn(scope, SharingStarted.Eagerly, listOf(VoiceprintPerson(0L, ME, 0, 0, false)))

    override val sampleAudioBytes: StateFlow<Long> = sampleAudioStore.bytes

    /**
     * Failures are swallowed, so the counts stay at zero until the next pass refreshes them.
     */
    init {
        scope.launch { runCatching { refreshProgress(null) } }
    }

    override fun lines(personId: Long): Flow<List<PersonLine>> =
        combine(dao.observePersonLines(personId), dao.observePersonSamples(personId), ::linesOf)

    override fun samples(personId: Long): Flow<List<VoiceprintSample>> =
        dao.observePersonSamples(personId).map { rows ->
            rows.map { row ->
                val stored = sampleAudioStore.exists("local-${row.sample.id}")
                val source = sampleAudioStore.fallbackAllowed() && row.segmentPath?.let { File(it).isFile } == true
                sampleView(row, stored || source)
            }
        }

    /**
     * Enrolling "me" is enrolling person 0.
     */
    override suspend fun enrollPcm(pcm: ShortArray): Result<Unit> = enrollPerson(0L, pcm)

    /**
     * Like every edit(...) call, this returns at once; a failure only shows up as lastError in
     * state.
     */
    override fun reset() = edit {
        gate.withLock {
            db.withTransaction { resetSaved() }
            revision++
        }
    }

    /**
     * The duplicate-name check and the insert share the gate, so two concurrent adds of one name
     * cannot both pass. A failed require becomes a failed Result.
     */
    override suspend fun addPerson(name: String): Result<Long> = runCatching {
        gate.withLock {
            val clean = validName(name)
            require(dao.people().none { it.name == clean })
            dao.insertPerson(VoiceprintPersonEntity(name = clean, createdAt = now()))
        }
    }

    override suspend fun enrollPerson(personId: Long, pcm: ShortArray): Result<Unit> = runCatching {
        // Silence is trimmed first, so only voiced audio counts toward the minimum.
        val speech = VoiceprintAudio.trimSilence(pcm)
        require(speech.size >= VoiceprintAudio.MIN_SAMPLES) { "有效人声不足 1.5 秒" }
        // The embedding is computed before taking the gate, so a slow model does not block other
        // edits.
        val vector = withContext(Dispatchers.Default) { model().unitVector(speech) }
        gate.withLock {
            db.withTransaction { enrollPersonLocked(personId, vector, speech) }
            revision++
        }
    }

    override fun renamePerson(id: Long, name: String) = edit { renamePersonSaved(id, name) }

    override fun deletePerson(id: Long) = edit { deletePersonWithGate(id) }

    override fun deleteSample(key: String) = edit { deleteSampleLocked(key) }

    /** The stored clip, else (while fallback is allowed) the group's audio cut from its segment. */
    override suspend fun sampleAudio(key: String): File? {
        // "local:42" gives 42. Any other prefix or a non-number returns null.
        val id = key.removePrefix("local:").toLongOrNull() ?: return null
        sampleAudioStore.file("local-$id")?.let { return it }
        if (!sampleAudioStore.fallbackAllowed()) return null
        val sample = dao.sample(id) ?: return null
        val segment = sample.segmentId?.let { db.transcribe().segment(it) } ?: return null
        val file = File(segment.path).takeIf { it.isFile } ?: return null
        // Only the lines of the sample's speaker-turn group are cut out.
        val lines = dao.lines(segment.id).filter { VoiceprintAudio.groupKey(it) == sample.groupKey }
        // Decode or write failures give null rather than an error.
        return runCatching { sampleAudioStore.temp(VoiceprintAudio.group(pcm(file), segment.startAt, lines)) }.getOrNull()
    }

    override fun assignPerson(lineId: Long, personId: Long) = edit { assign(lineId, personId) }

    override suspend fun nameAndAssign(lineId: Long, name: String): Result<Unit> = runCatching {
        // addPerson releases the gate before assign takes it; Mutex is not reentrant. A duplicate
        // name fails the whole call and the line stays unassigned.
        assign(lineId, addPerson(name).getOrThrow())
    }

    override fun clearIdentity(lineId: Long) = edit {
        gate.withLock {
            // A missing line returns without touching revision.
            val line = dao.line(lineId) ?: return@withLock
            db.withTransaction { clearIdentityLine(line, VoiceprintAudio.groupKey(line), listOf(line.id)) }
            revision++
        }
    }

    override fun markMe(lineId: Long) = edit { assign(lineId, 0L) }

    override fun markNotMe(lineId: Long) = edit {
        gate.withLock {
            val line = dao.line(lineId) ?: return@withLock
            db.withTransaction { markNotMeLocked(line, VoiceprintAudio.groupKey(line)) }
            revision++
        }
    }

    /**
     * Returns the bytes freed, e.g. 120,000 before and 0 after gives 120,000. Holding the gate
     * keeps assign from saving a clip mid-clear.
     */
    override suspend fun clearSampleAudio(): Result<Long> = runCatching {
        gate.withLock {
            val before = sampleAudioStore.bytes.value
            sampleAudioStore.clear()
            before - sampleAudioStore.bytes.value
        }
    }

    // ---- Recognition ----

    suspend fun hasPending(): Boolean = dao.pending().isNotEmpty()

    /** Recognises every pending segment; true when another attempt is needed. */
    suspend fun run(progress: (Int, Int) -> Unit = { _, _ -> }): Boolean =
        rounds.withLock { process(dao.pending(), progress) }

    /** Re-identifies segments whose transcript a redo replaced. */
    suspend fun recognizeRedo(ids: List<Long>) {
        // Marks the segments for redo first; the pass's retry result is not returned.
        rounds.withLock {
            dao.invalidateSegments(ids)
            process(db.transcribe().exportSegments(ids).map { it.segment })
        }
    }

    /** Runs [block] (the digest) while no recognition pass is changing speakers. */
    suspend fun <T> withStableResults(block: suspend () -> T): T = rounds.withLock { block() }

    /** Runs an original-audio cleanup between passes, naming the segments still to be recognised. */
    suspend fun withAudioCleanup(block: suspend (Set<Long>) -> Unit) {
        // The pending ids are read under rounds, so no pass can mark them processed while block
        // runs.
        rounds.withLock { block(dao.pending().map { it.id }.toSet()) }
    }

    suspend fun cleanupAudio() {
        // A no-op until the app sets the hook.
        cleanupOriginalAudio()
    }

    /** Runs a privacy deletion while neither a pass nor an edit is under way. */
    suspend fun <T> withPrivacyDeletion(block: suspend () -> T): T =
        rounds.withLock { gate.withLock { block() } }

    /** Drops the cached window features of a segment whose audio or lines are going away. */
    fun removeFeatures(segment: SegmentEntity, lines: List<TranscriptLineEntity>) {
        // windowKey gets the segment's full line list, as processSegment passes it, so the removed
        // keys match the ones written there.
        lines.groupBy(VoiceprintAudio::groupKey).values
            .flatMap { WindowedVoiceprint.windows(segment.startAt, segment.endAt, it) }
            .forEach { featureCache.remove(featureCache.windowKey(segment, lines, it)) }
    }

    /** Whether my voice is heard in [samples]; false before I have a usable sample. */
    suspend fun recognizesMeBeforeTranscribe(samples: ShortArray?): Boolean {
        // Null audio returns false, as does having no trusted rows from dao.samples().
        if (samples == null) return false
        val mine = WindowedVoiceprint.trusted(dao.samples())
        if (mine.isEmpty()) return false
        // The decoded sample vectors are merged into one reference voice.
        val reference = VoiceprintMath.representative(mine.map { VoiceprintMath.decode(it.vector) })
        return runCatching {
            // A model or comparison failure counts as "not heard".
            withContext(Dispatchers.Default) { containsReferenceVoice(model(), samples, reference) }
        }.getOrDefault(false)
    }

    internal suspend fun process(
        segments: List<SegmentEntity>,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ): Boolean {
        // People, samples and the sample-to-source map are read once per pass. Inputs without a
        // source id are left out of the map. revision is captured to detect edits.
        val round = Round(
            dao.people(), dao.allSamples(),
            dao.sampleInputs().mapNotNull { input -> input.sourceId?.let { input.sampleId to it } }.toMap(),
            revision,
        )
        var retry = false
        var error: String? = null
        // Segments are handled one by one, so an edit is noticed before the next segment starts.
        for ((index, segment) in segments.withIndex()) {
            // An edit committed during the pass makes its results stale; the next pass redoes them.
            if (revision != round.revision) {
                retry = true
                break
            }
            // A failing segment sets retry and records its message; the loop moves on and the last
            // message wins. Cancellation is rethrown so the pass stops.
            try {
                processSegment(segment, round)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                retry = true
                error = "声纹匹配失败：${failure.message ?: failure.javaClass.simpleName}"
            }
            // Reported after every attempted segment, failed ones included.
            progress(index + 1, segments.size)
        }
        // A clean pass passes null and clears the previous error.
        refreshProgress(error)
        return retry
    }

    private suspend fun processSegment(segment: SegmentEntity, round: Round) {
        // The full line list is kept for cache keys; only lines with no voiceInputJson form
        // groups.
        val all = dao.lines(segment.id)
        val file = File(segment.path)
        val candidates = candidates(round, segment.sourceId)
        val groups = all.filter { it.voiceInputJson == null }
            .groupBy(VoiceprintAudio::groupKey).map { (key, lines) -> Group(key, lines) }
        // Decoded at most once per segment, and only on a cache miss.
        var audio: ShortArray? = null
        // Without audio or anyone to compare with there is nothing to observe; the segment is
        // still marked processed below.
        val features = if (candidates.isEmpty() || !file.isFile) emptyMap() else groups.associateWith { group ->
            WindowedVoiceprint.windows(segment.startAt, segment.endAt, group.lines).map { window ->
                val key = featureCache.windowKey(segment, all, window)
                // Cached features skip both decoding and the model. New ones, short misses
                // included, are written back.
                val feature = featureCache.read(key) ?: run {
                    val source = audio ?: pcm(file).also { audio = it }
                    windowFeature(source, segment.startAt, window).also { featureCache.write(key, it) }
                }
                WindowedVoiceprint.Observation(window, feature)
            }
        }
        // Groups marked "not me" for this segment are passed along with the features.
        val input = SegmentInput(dao.exclusions(segment.id).toSet())
        // All writes for the segment go into one transaction, so a failure leaves none of them.
        db.withTransaction { processSegmentVoiceprints(candidates, true, features, round, segment, input) }
    }

    private suspend fun windowFeature(
        pcm: ShortArray,
        segmentStart: Long,
        window: WindowedVoiceprint.Window,
    ): VoiceprintFeatureCache.Feature {
        // Samples per millisecond, used to turn timestamps into array indices.
        val rate = VoiceprintAudio.RATE / 1000
        // Window times are relative to the segment start and clamped into the array. to is never
        // below from, so copyOfRange never gets a reversed range.
        val from = ((window.start - segmentStart) * rate).coerceIn(0L, pcm.size.toLong()).toInt()
        val to = ((window.end - segmentStart) * rate).coerceIn(from.toLong(), pcm.size.toLong()).toInt()
        val speech = VoiceprintAudio.trimSilence(pcm.copyOfRange(from, to))
        // Durations divide by 16 samples per ms, e.g. 24,000 samples give 1,500 ms. Too little
        // speech still yields a Feature with a null vector, so the miss is cached too.
        if (speech.size < VoiceprintAudio.MIN_SAMPLES) return VoiceprintFeatureCache.Feature(null, speech.size / 16L)
        val vector = withContext(Dispatchers.Default) { model().unitVector(speech) }
        return VoiceprintFeatureCache.Feature(vector, speech.size / 16L)
    }

    /** Me and every named person with trusted samples, preferring samples from the segment's source. */
    private fun candidates(round: Round, sourceId: String): List<SpeakerIdentity.Candidate> =
        (listOf(0L to ME) + round.people.map { it.id to it.name }).mapNotNull { (id, name) ->
            val own = round.samples.filter { it.personId == id }
            // Templates are decoded and scaled to unit length before comparison.
            val templates = WindowedVoiceprint.forInput(own, sourceId, round.sources)
                .map { VoiceprintMath.unit(VoiceprintMath.decode(it.vector)) }
            // A person with no usable templates is not a candidate at all.
            if (templates.isEmpty()) null
            else SpeakerIdentity.Candidate(id, name, VoiceprintMath.representative(templates), templates)
        }

    // ---- Edits ----

    /** Names a line's speaker by hand and learns the line's audio as a sample of that person. */
    private suspend fun assign(lineId: Long, personId: Long) {
        // A missing line or person throws, which edit turns into lastError.
        val line = requireNotNull(dao.line(lineId))
        val name = if (personId == 0L) ME else requireNotNull(dao.people().firstOrNull { it.id == personId }).name
        val key = VoiceprintAudio.groupKey(line)
        // The clip and its feature are computed before the gate, so decoding and the model do not
        // block other edits.
        val clip = lineClip(line)
        gate.withLock {
            db.withTransaction {
                dao.identity(listOf(line.id), personId, name, null, true)
                // Naming the group as me undoes an earlier "not me" on it.
                if (personId == 0L) dao.unexclude(line.segmentId, key)
                // Clips must be deleted before their sample rows, since dropFile finds them
                // through those rows.
                dropFile(line.segmentId, key)
                dao.removeSample(line.segmentId, key)
                // Without audio only the identity is written and no sample is learnt.
                if (clip != null) {
                    val (speech, feature) = clip
                    // Audio whose parts disagree is kept for review and takes no part in recognition.
                    val stored = dao.saveSample(
                        VoiceprintSampleEntity(
                            source = if (feature == null) "line-review" else "line",
                            sourceLineId = line.id,
                            segmentId = line.segmentId,
                            groupKey = key,
                            vector = feature?.vector?.let(VoiceprintMath::encode) ?: ByteArray(0),
                            durationMillis = speech.size / 16L,
                            createdAt = now(),
                            personId = personId,
                        )
                    )
                    // The new row id names the clip. A throw here rolls back this transaction's
                    // database writes.
                    sampleAudioStore.save("local-$stored", speech)
                }
                // Every recognised segment is matched again against the changed samples.
                invalidateRetained()
            }
            revision++
        }
    }

    /** The line's speech and its feature (null when its 3 s slices disagree); null without audio or model. */
    private suspend fun lineClip(line: TranscriptLineEntity): Pair<ShortArray, VoiceprintFeatureCache.Feature?>? {
        // A missing segment or audio file gives null.
        val segment = db.transcribe().segment(line.segmentId) ?: return null
        val file = File(segment.path).takeIf { it.isFile } ?: return null
        return runCatching {
            val speech = VoiceprintAudio.group(pcm(file), segment.startAt, listOf(line))
            // The line's audio is cut into 48,000-sample slices. For 100,000 samples these are
            // 48,000, 48,000 and 4,000. Slices below MIN_SAMPLES are dropped.
            val slices = (speech.indices step 48_000).map { speech.copyOfRange(it, minOf(speech.size, it + 48_000)) }
                .filter { it.size >= VoiceprintAudio.MIN_SAMPLES }
            // With no usable slice the feature is null, and assign stores the clip as
            // "line-review".
            val feature = if (slices.isEmpty()) null else withContext(Dispatchers.Default) { assignFeature(slices, model()) }
            // Any failure, including decoding or the model, yields null for the whole clip.
            speech to feature
        }.getOrNull()
    }

    /**
     * "  Ann " becomes "Ann". Empty names, names over 30 characters and "我" throw
     * IllegalArgumentException.
     */
    internal fun validName(name: String): String {
        val clean = name.trim()
        require(clean.isNotEmpty() && clean.length <= 30 && clean != ME)
        return clean
    }

    /** Deletes the stored clips of the samples taken from one group of a segment. */
    internal suspend fun dropFile(segmentId: Long, slot: String) {
        // Matches every sample row of that segment and group, whatever its person.
        dao.allSamples().filter { it.segmentId == segmentId && it.groupKey == slot }
            .forEach { sampleAudioStore.delete("local-${it.id}") }
    }

    /** After the samples changed, every recognised segment is matched again. */
    internal suspend fun invalidateRetained() {
        // Clears the stored results, then the rerun callback starts a new pass.
        dao.invalidate()
        rerun()
    }

    private suspend fun refreshProgress(error: String?) {
        // The processed count includes only done segments carrying a voiceprintProcessedAt time.
        val done = dao.doneSegments()
        val pending = dao.pending().size
        progress.value = progress.value.copy(
            processedSegments = done.count { it.voiceprintProcessedAt != null },
            pendingSegments = pending,
            lastError = error,
        )
    }

    /**
     * Synchronized so concurrent callers on Dispatchers.Default build the embedding only once.
     */
    @Synchronized
    private fun model(): SpeakerEmbedding = model ?: embedding().also { model = it }

    /**
     * Runs block in the repository scope without waiting. Cancellation is rethrown; other failures
     * become a lastError message.
     */
    private fun edit(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                progress.value = progress.value.copy(lastError = "没保存成功：${failure.message ?: failure.javaClass.simpleName}")
            }
        }
    }

    companion object {
        /**
         * The reserved name of person 0; validName rejects it for new people.
         */
        const val ME = "我"
    }
}
