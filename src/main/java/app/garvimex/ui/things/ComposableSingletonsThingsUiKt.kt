/*
 * Holds two fixed composable lambdas for lazy-list items as properties of an object. Each property
 * is created once, so every caller shares the same instance instead of building a new lambda on
 * each use.
 */
package app.garvimex.ui.things

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.garvimex.ui.items.Empty
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType

object ComposableSingletonsThingsUiKt {
    /**
     * A caption-style text item in the tertiary text color, padded 4 dp on all four sides, showing
     * one fixed literal string.
     */
    internal val tidyNote: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "\u7269\u54C1\u8BB0\u5F55\u968F\u65F6\u95F4\u7EBF\u6574\u7406\u66F4\u65B0\uff1b\u6025\u7528\u65F6\u53EF\u70B9\u201C\u73B0\u5728\u6574\u7406\u201D\uff0C\u4E5F\u53EF\u4EE5\u624B\u52A8\u8BB0\u4E0B\u3002",
                modifier =
                    Modifier.padding(
                        horizontal = 4.dp,
                        vertical = 4.dp,
                    ),
                color = Rs.colors.textTertiary,
                style = RsType.caption,
            )
        }

    /**
     * An item that renders Empty with one fixed message string and no other arguments.
     */
    internal val placedEmpty: @Composable LazyItemScope.() -> Unit =
        {
            Empty(
                "\u73B0\u5728\u6CA1\u6709\u653E\u7740\u7684\u4E1C\u897F\uff0C\u501F\u51FA\u53BB\u7684\u5728\u201C\u501F\u51FA\u53BB\u7684\u201D\u91CC",
            )
        }
}
