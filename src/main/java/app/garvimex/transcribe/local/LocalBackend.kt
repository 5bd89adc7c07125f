package app.garvimex.transcribe.local

/** Which accelerator runs the local model. */
enum class LocalBackend(val title: String) {
    /**
     * NPU runs through QNN. CPU is the fallback whenever the NPU is skipped or fails.
     */
    Npu("NPU 识别"),
    Cpu("CPU 识别"),
}
