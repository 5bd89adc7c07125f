/*
 * Argument error whose fixed message asks the user to split an overlong single transcript segment.
 */
package app.garvimex.digest

class DigestBatchLimitException : IllegalArgumentException("单段转写内容过长，请拆分后再整理")
