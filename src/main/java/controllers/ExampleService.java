package controllers;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import utils.logAnnotation.logUtil.TrackExecution;

/**
 * The tracked calls of the example.
 */
public class ExampleService {

    @TrackExecution
    public String shout(String name) {
        return name.toUpperCase();
    }

    /**
     * Completed on the calling thread, where the trace is held.
     */
    @TrackExecution
    public CompletionStage<Integer> countLetters(String name) {
        return CompletableFuture.completedFuture(name.length());
    }
}
