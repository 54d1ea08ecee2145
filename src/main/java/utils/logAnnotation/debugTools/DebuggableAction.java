package utils.logAnnotation.debugTools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.Logger;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

/**
 * Wraps the annotated action. With debug=true in the query string, a non-empty requestId is
 * required, and the debug context is enabled before the delegate runs.
 */
public class DebuggableAction extends Action<Debuggable> {

    @Override
    public CompletionStage<Result> call(Http.Request req) {
        System.out.println("############### call ##############");
        System.out.flush();
        Logger.of("application").debug("############### call log ##############");

        // Check for debug=true in query string
        if ("true".equalsIgnoreCase(req.getQueryString("debug"))) {
            String requestId = req.getQueryString("requestId");
            // An absent or empty requestId answers 400, and the delegate is never called.
            if (requestId == null || requestId.isEmpty()) {
                return CompletableFuture.completedFuture(
                        Results.badRequest("Missing request ID when debug = true")
                );
            }
            DebugContext.enable(requestId);
        }

        // The context is held per thread, so it is cleared in the completion callback and again on
        // this thread when the delegate returns or throws.
        try {
            return delegate.call(req).thenApply(res -> {
                // Clear debug context after request finishes
                DebugContext.clear();
                return res;
            });
        } finally {
            DebugContext.clear();
        }
    }

}
