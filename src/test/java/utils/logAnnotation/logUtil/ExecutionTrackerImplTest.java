/*
 * Tests the thread-bound tracker on its own. startTrace opens a trace whose root becomes the
 * current node, and each track call adds a child under the current node and runs its supplier
 * inside it, with results, errors and durations filled on that child. The JSON form, the time
 * format and the memory store are covered too, and each test ends by clearing the thread's trace.
 */
package utils.logAnnotation.logUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionNode;
import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionTrace;
import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionTracker;

public class ExecutionTrackerImplTest {

    @After
    public void clearTrace() {
        // The trace stays with the thread after a test; trackWithoutATraceJustRuns needs none
        // present at its start.
        ExecutionTracker.clearTrace();
    }

    @Test
    public void trackWithoutATraceJustRuns() {
        // With no trace started, track only runs the supplier and returns its value, building
        // nothing.
        assertEquals("x", ExecutionTracker.track("untracked", () -> "x"));
        assertNull(ExecutionTracker.getTrace());
    }

    @Test
    public void trackNestsChildrenWithTheirResultsAndDurations() {
        ExecutionTrace trace = ExecutionTracker.startTrace("r", "root");
        // inner runs while outer is current, so it nests under outer; outer's result is inner's 1
        // plus 1, giving 2.
        ExecutionTracker.track("outer", () -> ExecutionTracker.track("inner", () -> 1) + 1);
        // second starts after outer has finished, so it becomes a sibling of outer at root level.
        ExecutionTracker.track("second", () -> "s");

        ExecutionNode root = trace.getRoot();
        assertEquals(2, root.getChildren().size());
        ExecutionNode outer = root.getChildren().get(0);
        assertEquals("outer", outer.getName());
        assertEquals(2, outer.getResult());
        assertTrue(outer.getDuration().endsWith("ms"));
        ExecutionNode inner = outer.getChildren().get(0);
        assertEquals("inner", inner.getName());
        assertEquals(1, inner.getResult());
        assertEquals("s", root.getChildren().get(1).getResult());
    }

    @Test
    public void trackFillsAnAsyncChildWhenItsStageCompletes() {
        ExecutionTrace trace = ExecutionTracker.startTrace("r", "root");
        CompletableFuture<String> pending = new CompletableFuture<>();
        // A stage is handed back as the same object, not wrapped.
        assertSame(pending, ExecutionTracker.track("async", () -> pending));

        ExecutionNode child = trace.getRoot().getChildren().get(0);
        // Duration stays null while the stage is pending, since the node is finished only on
        // completion.
        assertNull(child.getDuration());
        pending.complete("done");
        // Completing on this thread fills result and duration through the stage's callback.
        assertEquals("done", child.getResult());
        assertNotNull(child.getDuration());
    }

    @Test
    public void trackRecordsAFailureOnTheChildAndRethrowsIt() {
        ExecutionTrace trace = ExecutionTracker.startTrace("r", "root");
        IllegalStateException boom = new IllegalStateException("boom");
        // The original exception comes back as is, not wrapped.
        assertSame(boom, assertThrows(IllegalStateException.class,
                () -> ExecutionTracker.track("fails", () -> { throw boom; })));
        ExecutionTracker.track("after", () -> 1);

        ExecutionNode failed = trace.getRoot().getChildren().get(0);
        assertSame(boom, failed.getError());
        assertNotNull(failed.getDuration());
        // The root is the current node again, so the next call is its second child.
        assertEquals("after", trace.getRoot().getChildren().get(1).getName());
    }

    @Test
    public void traceJsonHoldsTheTreeAndKeepsTheFirstEndTime() throws InterruptedException {
        ExecutionTrace trace = ExecutionTracker.startTrace("r1", "root");
        ExecutionTracker.track("a", () -> 1);
        ExecutionTracker.track("b", () -> "two");
        // The root was opened by startTrace, not track, and its duration reads null in the JSON.
        trace.markEndTime();
        JsonNode json = trace.toJson();

        assertEquals("r1", json.get("requestId").asText());
        JsonNode root = json.get("executionTree");
        assertEquals("root", root.get("name").asText());
        assertTrue(root.get("duration").isNull());
        assertEquals("a", root.get("children").get(0).get("name").asText());
        assertEquals(1, root.get("children").get(0).get("result").asInt());
        assertEquals("two", root.get("children").get(1).get("result").asText());

        // The pause makes a second end time measurably later, so an equal duration proves the
        // first mark was kept.
        Thread.sleep(20);
        trace.markEndTime();
        assertEquals(json.get("duration"), trace.toJson().get("duration"));
    }

    @Test
    public void timeFormatterSwitchesToSecondsAtOneSecond() {
        Locale saved = Locale.getDefault();
        // The locale is fixed to US so the decimal separator is a dot; the saved default is
        // restored in finally.
        Locale.setDefault(Locale.US);
        try {
            // 999 stays in milliseconds; 1234 crosses one second and prints as 1.234s with three
            // decimals.
            assertEquals("999ms", ExecutionTrackerImpl.timeFormatter(999));
            assertEquals("1.234s", ExecutionTrackerImpl.timeFormatter(1234));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void memoryServiceKeepsTheLatestTraceOfEachRequestId() {
        ExecutionLogMemoryService service = new ExecutionLogMemoryService();
        // startTrace is called here only to build traces; both share ID r, so the second store
        // replaces the first.
        service.storeLog("r", ExecutionTracker.startTrace("r", "first"));
        service.storeLog("r", ExecutionTracker.startTrace("r", "second"));

        assertEquals("second", service.getLog("r").get("executionTree").get("name").asText());
        // An ID never stored gives null.
        assertNull(service.getLog("other"));
    }
}
