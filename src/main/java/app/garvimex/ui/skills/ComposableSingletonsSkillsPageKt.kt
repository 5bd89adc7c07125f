/*
 * Holds three composable group-title lambdas as single shared object values, so every use passes
 * the same lambda instance instead of building a new one.
 */
package app.garvimex.ui.skills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSkillsPageKt {
    val basicsGroupTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("基础")
    }

    val skillsGroupTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("技能")
    }

    val myVersionsGroupTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("我的版本")
    }
}
