package utils.logAnnotation.logUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Keeps the JSON of each finished trace in memory under its request ID; a later trace under the
 * same ID replaces it.
 */
@Singleton
public class ExecutionLogMemoryService {
    private final Map<String, JsonNode> logs = new ConcurrentHashMap<>();

    public void storeLog(String requestId, ExecutionTrackerImpl.ExecutionTrace trace) {
        logs.put(requestId, trace.toJson());
    }

    /**
     * Null when no trace is held for requestId.
     */
    public JsonNode getLog(String requestId) {
        return logs.get(requestId);
    }
}
