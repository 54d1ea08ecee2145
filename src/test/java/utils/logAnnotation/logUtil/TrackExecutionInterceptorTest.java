/*
 * Tests the Guice interceptor on a class built by an injector with TrackExecutionModule, with the
 * debug context enabled as r before each test and cleared after. A tracked call made while no
 * trace exists becomes the root, and the trace is stored under r once that root finishes, which
 * for a stage means once it completes. Failures are recorded on their node and rethrown unchanged.
 */
package utils.logAnnotation.logUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import utils.logAnnotation.debugTools.DebugContext;
import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionTracker;

public class TrackExecutionInterceptorTest {

    /**
     * Public and static so Guice can build and subclass it; only calls made through the injector's
     * instance are intercepted.
     */
    public static class Tracked {
        final CompletableFuture<String> pending = new CompletableFuture<>();

        @TrackExecution
        public CompletionStage<String> later() {
            return pending;
        }

        @TrackExecution
        public String fails(RuntimeException e) {
            throw e;
        }

        /**
         * trackResult is off here; it calls later and then fails, giving the root two children.
         */
        @TrackExecution(trackResult = false)
        public String outer(RuntimeException e) {
            // A call on this goes through the subclass Guice makes, so it is still intercepted as
            // a child of outer.
            later();
            return fails(e);
        }
    }

    /**
     * JUnit builds a fresh test instance per test, so each test gets its own injector and an empty
     * singleton memory service.
     */
    private final Injector injector = Guice.createInjector(new TrackExecutionModule());
    private final Tracked tracked = injector.getInstance(Tracked.class);
    private final ExecutionLogMemoryService logs = injector.getInstance(ExecutionLogMemoryService.class);

    @Before
    public void enableDebug() {
        DebugContext.enable("r");
    }

    @After
    public void clearDebug() {
        DebugContext.clear();
    }

    @Test
    public void anAsyncRootIsStoredOnlyOnceItCompletes() {
        CompletionStage<String> stage = tracked.later();
        // While the root stage is pending, nothing is stored and no trace stays on the thread.
        assertNull(logs.getLog("r"));
        assertNull(ExecutionTracker.getTrace());

        // Completed on another thread, which keeps a trace of its own.
        assertTrue(CompletableFuture.supplyAsync(() -> {
            ExecutionTracker.startTrace("other", "Other.work");
            tracked.pending.complete("done");
            boolean kept = ExecutionTracker.getTrace() != null;
            ExecutionTracker.clearTrace();
            return kept;
        }).join());
        assertEquals("done", stage.toCompletableFuture().join());
        // The stored root's result is the stage's completed value.
        assertEquals("done", logs.getLog("r").get("executionTree").get("result").asText());
    }

    @Test
    public void aFailingRootRecordsTheErrorAndPassesItOnUnchanged() {
        IllegalStateException boom = new IllegalStateException("boom");
        assertSame(boom, assertThrows(IllegalStateException.class, () -> tracked.fails(boom)));
        // The error is stored as the exception's toString.
        assertEquals(boom.toString(), logs.getLog("r").get("executionTree").get("error").asText());

        IllegalArgumentException late = new IllegalArgumentException("late");
        CompletionStage<String> stage = tracked.later();
        // A second root under the same ID replaces the first stored trace once its stage fails.
        tracked.pending.completeExceptionally(late);
        // join wraps the failure in CompletionException, but its cause is the very exception
        // passed in.
        assertSame(late, assertThrows(CompletionException.class, () -> stage.toCompletableFuture().join()).getCause());
        JsonNode root = logs.getLog("r").get("executionTree");
        assertEquals("Tracked.later", root.get("name").asText());
        assertEquals(late.toString(), root.get("error").asText());
    }

    @Test
    public void aNestedCallFillsItsOwnNodeAndPassesItsFailureOnUnchanged() {
        IllegalStateException boom = new IllegalStateException("boom");
        assertSame(boom, assertThrows(IllegalStateException.class, () -> tracked.outer(boom)));
        JsonNode root = logs.getLog("r").get("executionTree");
        // outer failed, so its node has no result; its error is the one thrown by the nested fails
        // call.
        assertNull(root.get("result"));
        assertEquals(boom.toString(), root.get("error").asText());
        // Index 1 is fails, after later at index 0, and the same exception is recorded at both
        // levels.
        assertEquals(boom.toString(), root.get("children").get(1).get("error").asText());
    }
}
