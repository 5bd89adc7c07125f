/*
 * Signals that records were deleted but some audio files await a retried cleanup.
 */
package app.garvimex.privacy

class FileCleanupPending :
    IllegalStateException("记录已删除，但部分录音文件尚未清理，将自动重试。")
