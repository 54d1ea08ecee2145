/*
 * Records a call tree for methods marked with TrackExecution while the current thread has
 * debugging on. The first marked call on a thread starts a trace and becomes its root, and marked
 * calls made inside it go through ExecutionTracker.track as nested nodes. When the root call ends,
 * or its CompletionStage completes, the trace gets its end time and is stored in
 * ExecutionLogMemoryService under the debug request id. The thread's trace state is then cleared.
 */
package utils.logAnnotation.logUtil;

import com.google.inject.Provider;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import utils.logAnnotation.debugTools.DebugContext;
import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionNode;
import utils.logAnnotation.logUtil.ExecutionTrackerImpl.ExecutionTracker;

public class TrackExecutionInterceptor implements MethodInterceptor {

    /**
     * get() is called only in completeTrace, so the service is looked up only when a trace
     * finishes.
     */
    private final Provider<ExecutionLogMemoryService> serviceProvider;

    public TrackExecutionInterceptor(Provider<ExecutionLogMemoryService> serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        System.out.println("########################## TrackExecutionInterceptor invoked for method: ##########################" + method.getDeclaringClass().getSimpleName() + "." + method.getName());
        TrackExecution annotation = method.getAnnotation(TrackExecution.class);

        // Unmarked methods, and any call while debugging is off, run with no node and no trace.
        if (annotation == null || !DebugContext.isEnabled()) {
            return invocation.proceed();
        }

        String requestId = DebugContext.getRequestId();
        boolean isNewTrace = false;

        // Get or start a trace
        ExecutionTrackerImpl.ExecutionTrace trace = ExecutionTracker.getTrace();
        String nodeName = getMethodName(method, annotation);
        Object result;

        // No trace yet, so this call becomes the root: its arguments are taken before it runs, and
        // a synchronous throw stores the trace at once with only the error and duration.
        if (trace == null) {
            trace = ExecutionTracker.startTrace(requestId, nodeName);
            isNewTrace = true;
            ExecutionNode rootNode = trace.getRoot();

            // Capture arguments only for the new root
            if (annotation.trackArgs()) {
                rootNode.setArguments(getParameterMap(method, invocation.getArguments()));
            }

            try {
                result = invocation.proceed();
            } catch (Throwable t) {
                rootNode.recordFailure(t);
                completeTrace(requestId, trace);
                throw t;
            }
        } else {
            // Nested execution: track records the child's result, time and failure itself
            return ExecutionTracker.track(nodeName, () -> {
                // Inside track the current node is this call's child, which takes its arguments.
                ExecutionNode node = ExecutionTracker.getCurrentNode();
                // Only trackArgs is consulted for nested calls; track records their result and
                // time whatever trackResult and trackTime say.
                if (annotation.trackArgs()) {
                    node.setArguments(getParameterMap(method, invocation.getArguments()));
                }
                try {
                    return invocation.proceed();
                } catch (Throwable t) {
                    node.recordFailure(t);
                    // Supplier cannot declare checked exceptions; rethrow passes the original on
                    // unchanged.
                    throw rethrow(t);
                }
            });
        }

        // Result and time below are recorded on the root.
        if (result instanceof CompletionStage<?>) {
            // The returned stage is the one whenComplete produces, so code chained on it runs only
            // after the root is recorded and the trace is stored.
            CompletionStage<?> stage = handleAsyncResult((CompletionStage<?>) result, trace, annotation, isNewTrace, requestId);
            // The root's call has ended here, so this thread is cleared even if the stage completes
            // later, on this thread or another.
            if (isNewTrace) ExecutionTracker.clearTrace();
            return stage;
        } else {
            if (annotation.trackResult()) {
                trace.getRoot().recordResult(result);
            }
            if (annotation.trackTime()) {
                trace.getRoot().recordTime();
            }

            if (isNewTrace) {
                completeTrace(requestId, trace);
            }

            return result;
        }
    }

    private <T> CompletionStage<T> handleAsyncResult(
            CompletionStage<T> result,
            ExecutionTrackerImpl.ExecutionTrace trace,
            TrackExecution annotation,
            boolean isNewTrace,
            String requestId
    ) {
        ExecutionNode rootNode = trace.getRoot();

        if (annotation.trackResult()) {
            // The stored string stays beside the error on failure, and on success it is replaced
            // by the real value if that value serializes.
            rootNode.recordResult("Async operation (CompletionStage)"); // Placeholder until result available
        }

        return result.whenComplete((res, throwable) -> {
            System.out.println(
                    "##################### CompletionStage completed! Result ##################### " + res + ", Error: " + throwable);

            if (throwable != null) {
                rootNode.recordFailure(throwable);
            } else {
                if (annotation.trackResult()) {
                    rootNode.recordResult(res);
                }
            }

            if (annotation.trackTime()) {
                rootNode.recordTime();
            }

            if (isNewTrace) {
                completeTrace(requestId, trace);
            }
        });
    }


    private void completeTrace(
            String requestId,
            ExecutionTrackerImpl.ExecutionTrace trace
    ) {
        // The end time is fixed before storing, and the thread-locals are cleared last, only on
        // the thread that holds this trace: an async callback may run on a thread with its own.
        trace.markEndTime();
        serviceProvider.get().storeLog(requestId, trace);
        if (ExecutionTracker.getTrace() == trace) ExecutionTracker.clearTrace();
    }

    /**
     * An empty name falls back to the declaring class's simple name and the method name, such as
     * Orders.list.
     */
    private String getMethodName(Method method, TrackExecution annotation) {
        return annotation.name().isEmpty()
                ? method.getDeclaringClass().getSimpleName() + "." + method.getName()
                : annotation.name();
    }

    /**
     * Parameters are paired with arguments in declaration order; names are the compiled ones,
     * arg0, arg1 and so on unless the classes were built with -parameters.
     */
    private Map<String, Object> getParameterMap(Method method, Object[] args) {
        Parameter[] parameters = method.getParameters();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i++) {
            map.put(parameters[i].getName(), args[i]);
        }
        return map;
    }

    /**
     * The cast to E is erased, so any Throwable, checked or not, leaves unwrapped; the
     * RuntimeException return type lets callers write throw rethrow(t) to end the branch.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
