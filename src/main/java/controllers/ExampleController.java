/*
 * Answers a greeting built from two service calls and returns stored JSON traces by request ID.
 * The greeting action carries Debuggable and TrackExecution, so a debug request records it with
 * its nested service calls, and trace reads that record back from the shared memory service.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;

import javax.inject.Inject;

import play.mvc.Controller;
import play.mvc.Result;
import utils.logAnnotation.debugTools.Debuggable;
import utils.logAnnotation.logUtil.ExecutionLogMemoryService;
import utils.logAnnotation.logUtil.TrackExecution;

public class ExampleController extends Controller {
    private final ExampleService service;
    private final ExecutionLogMemoryService logs;

    @Inject
    public ExampleController(ExampleService service, ExecutionLogMemoryService logs) {
        this.service = service;
        this.logs = logs;
    }

    @Debuggable
    @TrackExecution
    public Result hello(String name) {
        String shout = service.shout(name);
        // join does not block here, since countLetters hands back an already completed future
        // holding the name's length, so "ada" gives 3.
        int letters = service.countLetters(name).toCompletableFuture().join();
        return ok("Hello " + shout + " (" + letters + " letters)");
    }

    /**
     * The stored trace of requestId, or 404 when none is held.
     */
    public Result trace(String requestId) {
        JsonNode log = logs.getLog(requestId);
        return log == null ? notFound() : ok(log);
    }
}
