/*
 * Lists the named stages of transcription work, each with a short title; the Env-prefixed stages
 * come first.
 */
package app.garvimex.transcribe

enum class AsrPart(val title: String) {
    EnvDecode("环境解码"),
    EnvLoad("环境加载"),
    EnvInfer("环境推理"),
    EnvPrepare("环境采样"),
    EnvIdentity("环境本人保护"),
    Prepare("音频准备"),
    Connect("建连"),
    Upload("上传"),
    Wait("等结果"),
    Diarize("分人"),
    ModelLoad("识别加载"),
    Recognize("识别"),
    Voiceprint("声纹"),
}
