package app.garvimex.digest

import app.garvimex.transcribe.AsrError
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun writeTodoWav(file: File, samples: ShortArray) {
    // Two bytes per 16-bit sample.
    val dataSize = samples.size * 2
    // 44-byte PCM WAV header: mono, 16 kHz, 16-bit
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize)
        .put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16000).putInt(32000)
        .putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
        .array()
    file.outputStream().buffered().use { output ->
        output.write(header)
        samples.forEach { sample ->
            output.write(sample.toInt() and 0xff)
            output.write(sample.toInt() shr 8 and 0xff)
        }
    }
}

internal fun voiceFailure(error: AsrError): String = when (error) {
    AsrError.Network -> "网络不通，没能识别"
    AsrError.ModelMissing -> "还没下载本机转写模型"
    AsrError.Auth -> "密钥无效或未开通，没能识别"
    AsrError.Timeout -> "识别超时，没能完成"
    AsrError.Server -> "识别服务暂时不可用"
    AsrError.Audio -> "没能读取这次录音"
    AsrError.Storage -> "没能保存临时录音"
    AsrError.Protocol -> "没能读懂识别结果"
    AsrError.LocalEngine -> "本机识别失败"
    // Speaker errors share the generic local-engine message.
    AsrError.Speakers -> "本机识别失败"
    AsrError.Interrupted -> "语音识别已中断"
}
