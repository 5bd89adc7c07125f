/*
 * Counts from one sync pass.
 */
package app.garvimex.push

data class SyncBatch(val updated: Int, val deleted: Int, val more: Boolean) {
  /**
   * The deletion clause appears only when deleted > 0.
   */
  val description: String
    get() = "更新 $updated 个文件" + if (deleted > 0) "，删除 $deleted 个文件" else ""
}
