package app.garvimex.recordings

import app.garvimex.push.PushFailure
import java.io.File

/**
 * 录音的远端上传：音频文件与文本内容。
 */
interface RecordingRemote {
    /** 上传音频文件；失败时抛出 [PushFailure]。 */
    @Throws(PushFailure::class)
    suspend fun audio(path: String, file: File)

    /** 上传文本内容；失败时抛出 [PushFailure]。 */
    @Throws(PushFailure::class)
    suspend fun text(path: String, content: String)
}
