/*
 * Runs the example controller end to end in a Play application. A debug request with an ID stores
 * a trace that /traces/{id} reads back, a request without debug stores none, debug with an empty
 * ID is refused with 400, and a debug action that throws must not leave the thread's debug context
 * set.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.BAD_REQUEST;
import static play.test.Helpers.GET;
import static play.test.Helpers.OK;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.route;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.CompletionStage;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.test.WithApplication;
import utils.logAnnotation.debugTools.DebugContext;
import utils.logAnnotation.debugTools.DebuggableAction;
import utils.logAnnotation.logUtil.ExecutionLogMemoryService;

public class ExampleControllerTest extends WithApplication {

    /**
     * Reads straight from the application's singleton memory service rather than through the
     * read-back route.
     */
    private JsonNode storedLog(String requestId) {
        return app.injector().instanceOf(ExecutionLogMemoryService.class).getLog(requestId);
    }

    @Test
    public void aDebugRequestStoresItsTraceForReadBack() {
        // debug=true together with requestId=r1 makes the request tracked, and name=ada feeds the
        // greeting.
        assertEquals(OK, route(app, fakeRequest(GET, "/hello?name=ada&debug=true&requestId=r1")).status());

        Result readBack = route(app, fakeRequest(GET, "/traces/r1"));
        assertEquals(OK, readBack.status());
        JsonNode trace = Json.parse(contentAsString(readBack));
        assertEquals("r1", trace.get("requestId").asText());
        JsonNode root = trace.get("executionTree");
        assertEquals("ExampleController.hello", root.get("name").asText());
        // Arguments are keyed by position, so the single name argument shows as arg0.
        assertEquals("{\"arg0\":\"ada\"}", root.get("arguments").toString());
        assertTrue(root.get("duration").asText().endsWith("ms"));
        // Children follow call order: hello calls shout before countLetters, so shout is index 0.
        JsonNode shout = root.get("children").get(0);
        assertEquals("ExampleService.shout", shout.get("name").asText());
        assertEquals("{\"arg0\":\"ada\"}", shout.get("arguments").toString());
        assertEquals("ADA", shout.get("result").asText());
        JsonNode count = root.get("children").get(1);
        assertEquals("ExampleService.countLetters", count.get("name").asText());
        // The async countLetters node already holds its result because its future was complete
        // when returned; "ada" has 3 letters.
        assertEquals(3, count.get("result").asInt());
        assertTrue(count.get("duration").asText().endsWith("ms"));
    }

    @Test
    public void aDebugActionThatThrowsLeavesNoDebugContext() {
        DebuggableAction action = new DebuggableAction();
        // The delegate throws synchronously, so the chained action never returns a stage and
        // cleanup has to happen on the throwing path.
        action.delegate = new Action.Simple() {
            @Override
            public CompletionStage<Result> call(Http.Request req) {
                throw new IllegalStateException("boom");
            }
        };
        assertThrows(IllegalStateException.class,
                () -> action.call(fakeRequest(GET, "/hello?debug=true&requestId=r3").build()));
        // The check runs on the test thread, the same one call used, so a context left set here
        // would still count as enabled for later work.
        assertFalse(DebugContext.isEnabled());
    }

    @Test
    public void debugWithAnEmptyRequestIdAnswers400AndStoresNothing() {
        Result result = route(app, fakeRequest(GET, "/hello?name=ada&debug=true&requestId="));
        assertEquals(BAD_REQUEST, result.status());
        assertEquals("Missing request ID when debug = true", contentAsString(result));
        // Checked straight in the store, where an empty key would land if anything had been stored
        // for it.
        assertNull(storedLog(""));
    }

    @Test
    public void aRequestWithoutDebugStoresNothing() {
        assertEquals(OK, route(app, fakeRequest(GET, "/hello?name=ada&requestId=r2")).status());
        // The 404 comes from trace finding no log for r2, even though the request carried a
        // requestId.
        assertEquals(404, route(app, fakeRequest(GET, "/traces/r2")).status());
    }
}
