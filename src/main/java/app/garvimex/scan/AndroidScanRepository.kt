package app.garvimex.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.garvimex.data.MemoryDao
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.digest.DigestPrompt
import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.allowsEmptyKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * key 每次识别由 [credentials] 现取，本类不落盘。
 * [onSaved] 在写入完成后调用。
 */
class AndroidScanRepository(
    private val client: LlmClient,
    private val credentials: () -> Pair<LlmPreset, String>,
    private val dao: MemoryDao,
    private val onSaved: () -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) : ScanRepository {

    override suspend fun recognize(image: File): ScanRecognizeResult = withContext(Dispatchers.IO) {
        if (!image.isFile || image.length() == 0L) {
            return@withContext ScanRecognizeResult.Failed("图片读取失败，请重新选择")
        }
        // Credentials are read on every call, so a key changed in settings applies to the next
        // scan.
        val (preset, key) = credentials()
        if (key.isBlank() && !preset.allowsEmptyKey()) {
            // 识图只能走大模型，没密钥没有本地兜底可给
            return@withContext ScanRecognizeResult.Failed("还没填写大模型密钥，请到设置 → 整理模型填写后再扫描")
        }
        val dataUrl = try {
            jpegDataUrl(image)
        } catch (e: Exception) {
            return@withContext ScanRecognizeResult.Failed("图片读取失败，请换一张图片重试")
        }
        val now = LocalDate.now()
        val reply = try {
            client.chatVisionJson(
                preset, key,
                system = ScanPrompt.system(now, LocalTime.now()),
                user = "请识别这张图片并按要求输出 JSON。",
                imageDataUrl = dataUrl,
            )
        } catch (e: LlmException) {
            return@withContext llmFailure(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext ScanRecognizeResult.Failed("识别失败，请重试或手动填写")
        }
        val result = try {
            // Any parse exception lands in the visualUnsupported branch, including a well-formed
            // reply that simply misses the expected shape.
            ScanPrompt.parse(reply.content)
        } catch (e: Exception) {
            // 回复不是约定的 JSON，按服务商不支持视觉处理
            return@withContext ScanRecognizeResult.Failed(UNSUPPORTED, visualUnsupported = true)
        }
        // The model the service reports it actually used is preferred over the configured preset
        // model.
        ScanRecognizeResult.Done(result, reply.actualModel ?: preset.model)
    }

    /**
     * 状态码 400/404/415/422 或格式错误按底模不支持视觉入参处理；
     * 其余按错误类型（密钥/额度/网络/限流）给出文案。
     */
    private fun llmFailure(e: LlmException): ScanRecognizeResult.Failed {
        // Only these unsupported cases are marked visualUnsupported, here and in the reply-parse
        // failure.
        val unsupported = e.status in setOf(400, 404, 415, 422) || e.type == LlmError.Format
        val message = when {
            unsupported -> UNSUPPORTED
            e.type == LlmError.Auth -> "大模型密钥无效，请到设置 → 整理模型检查"
            e.type == LlmError.Quota -> "大模型余额不足或额度已用完，请充值后重试"
            e.type == LlmError.Network -> "网络连接失败，请检查网络后重试"
            e.type == LlmError.RateLimit -> "请求太频繁，请稍后再试"
            else -> "识别失败：${e.detail}"
        }
        return ScanRecognizeResult.Failed(message, visualUnsupported = unsupported)
    }

    override suspend fun save(
        result: ScanResult, saveMemory: Boolean, addTodos: Boolean,
        image: File, model: String,
    ): Int = withContext(Dispatchers.IO) {
        // With neither option chosen, nothing is written and onSaved is not called.
        if (!saveMemory && !addTodos) return@withContext 0
        val ts = now()
        val zone = ZoneId.systemDefault()
        val imagePath = image.absolutePath
        // 扫描得到的待办直接以 Accepted 写入，截止日期在这里解析
        val todos = result.todos.map { td ->
            MemoryItemEntity(
                eventId = null, category = "待办", kind = "我要做", content = td.text.trim(),
                dueText = td.due, dueAt = td.due?.let { DigestPrompt.parseDue(it, zone) }, who = null, lineId = null,
                status = "Accepted", createdAt = ts, statusChangedAt = ts, origin = "scan",
            )
        }
        val event = if (saveMemory) MemoryEventEntity(
            startAt = ts, endAt = ts, scene = "扫描",
            title = result.title.ifBlank { "扫描记录" }, summary = result.summary,
            pointsJson = JSONArray(result.tags).toString(), peopleJson = "[]", place = null, emotion = null,
            intensity = null, important = false, createdAt = ts, model = model, sourceKind = "scan", sourcePath = imagePath,
        ) else null
        // onSaved runs only after the dao call returns; if it throws, the callback is skipped.
        val saved = dao.saveScanned(event, if (addTodos) todos else emptyList())
        onSaved()
        saved
    }

    /**
     * 一次解码、一次编码：先读尺寸选采样率，边长仍超 1600 就再缩。
     * 重编码同时剥掉 EXIF 定位。
     */
    private fun jpegDataUrl(file: File): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the bounds decode fails, outWidth and outHeight are -1, so sample stays 1 and the
        // full decode below returns null, which raises the error caught in recognize.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Sample doubles until both sides fit, e.g. 4000x3000 tries 1 and 2 (2000 > 1600), then
        // stops at 4 (1000x750).
        while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
        var bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: error("decode failed")
        val longEdge = maxOf(bitmap.width, bitmap.height)
        // The decoded size can still exceed 1600 when the sampled edge rounds up, so a final exact
        // scale pass follows.
        if (longEdge > 1600) {
            // Example: 1700x1000 gives f ≈ 0.941, producing 1600x941 while keeping the aspect
            // ratio.
            val f = 1600f / longEdge
            val scaled = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * f).toInt().coerceAtLeast(1),
                (bitmap.height * f).toInt().coerceAtLeast(1), true,
            )
            // createScaledBitmap can return the same instance, and recycling it then would destroy
            // the bitmap still in use.
            if (scaled !== bitmap) bitmap.recycle()
            bitmap = scaled
        }
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            bitmap.recycle()
            out.toByteArray()
        }
        val b64 = Base64.getEncoder().encodeToString(bytes)
        return "data:image/jpeg;base64,$b64"
    }

    companion object {
        /**
         * Shared by llmFailure and the reply-parse failure so both unsupported paths show the same
         * text.
         */
        const val UNSUPPORTED = "当前服务商不支持图片识别，请换用支持视觉的模型"
    }
}
