/*
 * Builds a per-request tree of timed calls and turns it into JSON. ExecutionTracker keeps, per
 * thread, the trace being built and the node under which new calls attach. startTrace installs a
 * trace and its root, and track pushes a child node, runs the work, records its result, time or
 * failure, then restores the parent; clearTrace drops both. ExecutionNode holds one call's data
 * and children, and ExecutionTrace wraps the root with the request id and overall timing. track
 * only attaches nodes to the trace held by the calling thread.
 */
package utils.logAnnotation.logUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import play.libs.Json;

public interface ExecutionTrackerImpl {

    /**
     * Under 1000 the span stays in whole milliseconds, so 999 gives "999ms"; from 1000 up it
     * becomes seconds with three decimals, so 1500 gives "1.500s", with the decimal mark taken
     * from the default locale.
     */
    static String timeFormatter(long durationMs) {
        if (durationMs < 1000) {
            return durationMs + "ms";
        } else {
            double seconds = durationMs / 1000.0;
            return String.format("%.3f", seconds) + "s";
        }
    }

    class ExecutionTracker {
        /**
         * Both thread-locals are set together by startTrace and removed together by clearTrace; a
         * later startTrace on the same thread replaces whatever was left.
         */
        private static final ThreadLocal<ExecutionTrace> currentTrace = new ThreadLocal<>();
        private static final ThreadLocal<ExecutionNode> currentNode = new ThreadLocal<>();

        /**
         * The root is also made the current node, so the first track call on this thread becomes
         * its child.
         */
        public static ExecutionTrace startTrace(String requestId, String rootName) {
            ExecutionTrace trace = new ExecutionTrace(requestId);
            currentTrace.set(trace);
            ExecutionNode root = new ExecutionNode(rootName, null);
            trace.setRoot(root);
            currentNode.set(root);
            return trace;
        }

        public static ExecutionTrace getTrace() {
            return currentTrace.get();
        }

        public static ExecutionNode getCurrentNode() {
            return currentNode.get();
        }

        public static void clearTrace() {
            currentTrace.remove();
            currentNode.remove();
        }

        /**
         * Without a trace on this thread the work runs with no node. Otherwise the child goes
         * under the current node, or replaces the trace's root when there is none. It is current
         * only while execution.get() runs here. A returned CompletionStage is handed back
         * unchanged, and its node is finished when it completes, possibly after the parent has
         * been restored.
         */
        public static <T> T track(String name, Supplier<T> execution) {
            System.out.println("########################## result invoked method  ##########################" + Json.toJson(name));
            ExecutionTrace trace = getTrace();
            if (trace == null) return execution.get();

            ExecutionNode parent = currentNode.get();
            ExecutionNode child = new ExecutionNode(name, parent);
            if (parent != null) parent.addChild(child);
            else trace.setRoot(child);
            currentNode.set(child);

            try {
                T result = execution.get();

                // For an async result, a failure records error and duration, and a success records
                // the value and then the time; both are measured from the node's creation, not
                // from when execution returned.
                if (result instanceof CompletionStage<?>) {
                    CompletionStage<?> stage = (CompletionStage<?>) result;

                    // When the CompletionStage is completed
                    stage.whenComplete((res, throwable) -> {
                        try {
                            System.out.println("########################## result invoked  ##########################" + Json.toJson(res));
                        } catch (RuntimeException e) {
                            // A result that cannot be serialized is not printed; recordResult skips it
                        }

                        if (throwable != null) {
                            child.recordFailure(throwable);
                        } else {
                            child.recordResult(res);
                            child.recordTime();  // Record time after result is available
                        }
                    });

                } else {
                    // Synchronous result handling
                    child.recordResult(result);
                    child.recordTime();  // Record time for synchronous operations
                }

                return result;
            } catch (Throwable t) {
                child.recordFailure(t);
                throw t;
            } finally {
                // Always restore parent node back after trace is complete
                currentNode.set(parent);
            }
        }

    }

    /**
     * Start time is fixed at construction; duration, result and error stay null until recordTime,
     * recordResult or recordFailure fill them, and children keep addChild order.
     */
    class ExecutionNode {
        private final String name;
        private final long startTimeMs;
        private final ExecutionNode parent;
        private final List<ExecutionNode> children;
        private String duration;
        private Map<String, Object> arguments;
        private Object result;
        private Throwable error;

        public ExecutionNode(String name, ExecutionNode parent) {
            this.name = name;
            this.startTimeMs = System.currentTimeMillis();
            this.children = new ArrayList<>();
            this.parent = parent;
        }

        public void addChild(ExecutionNode child) {
            children.add(child);
        }

        // Record time after the result is available (either sync or async)
        public void recordTime() {
            long endTime = System.currentTimeMillis();
            this.duration = timeFormatter(endTime - startTimeMs);  // Use timeFormatter helper to format duration
        }

        /**
         * A value is stored only if Json.toJson accepts it; a rejected value leaves any earlier
         * result, such as a placeholder, in place.
         */
        public void recordResult(Object result) {
            // A CompletionStage is only printed, never stored
            if (result instanceof CompletionStage<?>) {
                try {
                    System.out.println("########################## result   ##########################" + Json.toJson(result));
                    return;
                } catch (RuntimeException e) {
                    return;
                }
            }
            // Synchronous result handling; results that cannot be serialized are not stored
            try {
                System.out.println("########################## result II  ##########################" + Json.toJson(result));
            } catch (RuntimeException e) {
                return;
            }

            this.result = result;
        }


        /**
         * Unlike recordTime, this also keeps the throwable; any stored result is left as it was.
         */
        public void recordFailure(Throwable t) {
            long endTime = System.currentTimeMillis();
            this.duration = timeFormatter(endTime - startTimeMs);  // Record duration on failure
            this.error = t;
        }

        /**
         * Recurses over children in order. Name and duration are always written, duration as null
         * when no time was recorded; arguments, result, error (as its toString) and children
         * appear only when present.
         */
        public ObjectNode toJson(ObjectMapper mapper) {
            ObjectNode node = mapper.createObjectNode();
            node.put("name", name);
            node.put("duration", this.duration);
            if (arguments != null) node.set("arguments", mapper.valueToTree(arguments));
            if (result != null ) node.set("result", mapper.valueToTree(result));
            if (error != null) node.put("error", error.toString());
            if (!children.isEmpty()) {
                node.set("children", mapper.valueToTree(
                        children.stream().map(c -> c.toJson(mapper)).collect(Collectors.toList())
                ));
            }
            return node;
        }

        public String getName() {
            return name;
        }

        public long getStartTimeMs() {
            return startTimeMs;
        }

        public String getDuration() {
            return duration;
        }

        public Map<String, Object> getArguments() {
            return arguments;
        }

        public Object getResult() {
            return result;
        }

        public Throwable getError() {
            return error;
        }

        public ExecutionNode getParent() {
            return parent;
        }

        public List<ExecutionNode> getChildren() {
            return children;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public void setArguments(Map<String, Object> arguments) {
            this.arguments = arguments;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public void setError(Throwable error) {
            this.error = error;
        }
    }

    class ExecutionTrace {
        private final String requestId;
        private ExecutionNode root;
        private final long startTime;
        /**
         * -1 means not ended; markEndTime sets the value at most once, so the first call wins.
         */
        private long endTime = -1;

        public ExecutionTrace(String requestId) {
            this.requestId = requestId;
            this.startTime = System.currentTimeMillis();
        }

        public void setRoot(ExecutionNode root) {
            this.root = root;
        }

        public ExecutionNode getRoot() {
            return root;
        }

        public void markEndTime() {
            if (endTime == -1) endTime = System.currentTimeMillis();
        }

        /**
         * A fresh mapper with FAIL_ON_EMPTY_BEANS off turns objects without serializable
         * properties into empty objects instead of failing. Before markEndTime the duration runs
         * to now, so a trace started 2500 ms ago reads "2.500s".
         */
        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            ObjectNode node = mapper.createObjectNode();
            node.put("requestId", requestId);
            long totalTime = (endTime != -1 ? endTime : System.currentTimeMillis()) - startTime;
            node.put("duration", timeFormatter(totalTime));
            if (root != null) node.set("executionTree", root.toJson(mapper));
            return node;
        }
    }
}
