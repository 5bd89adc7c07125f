@file:JvmName("ReviewInputBudgetKt")

package app.garvimex.review

/** 生成失败时的统一文案。 */
const val REVIEW_FAILURE = "生成失败，请稍后重试"
