package app.garvimex.digest

/** 语音加待办用的麦克风：16 kHz 单声道 16 位 PCM。 */
interface TodoMicrophone {
    fun open()

    /** 读出最多 [count] 个采样到 [target] 的 [offset] 处，返回实际读到的个数。 */
    fun read(target: ShortArray, offset: Int, count: Int): Int

    fun close()
}
