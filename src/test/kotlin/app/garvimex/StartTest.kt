package app.garvimex

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = GarvimexApp::class)
class StartTest {
    @Test fun theAppBuildsItsGraph() {
        assertTrue(AppGraph.isReady && AppGraph.isMemoryReady && AppGraph.isTranscribeReady && AppGraph.isBackupReady)
    }
}
