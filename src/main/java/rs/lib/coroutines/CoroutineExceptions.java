/*
 * Provides one shared CoroutineExceptionHandler, created in the static initializer, that a
 * coroutine context can include so uncaught failures are reported through the logger.
 */
package rs.lib.coroutines;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import rs.core.MpLoggerKt;

public final class CoroutineExceptions {

    public static final CoroutineExceptions INSTANCE;
    public static final CoroutineExceptionHandler handler;

    static {
        CoroutineExceptions coroutineExceptions = new CoroutineExceptions();
        INSTANCE = coroutineExceptions;
        handler = new LoggingExceptionHandler(CoroutineExceptionHandler.Key);
    }

    private CoroutineExceptions() {
    }

    /* Logs an uncaught coroutine exception and rethrows it. */
    public static final class LoggingExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
        public LoggingExceptionHandler(CoroutineExceptionHandler.Key key) {
            // Passing CoroutineExceptionHandler.Key to the superclass lets a coroutine context
            // find this element as its exception handler.
            super(key);
        }

        @Override
        public void handleException(CoroutineContext context, Throwable th) {
            MpLoggerKt.severe(th);
            // Wrapping the error in RuntimeException keeps the failure propagating after logging
            // instead of being swallowed.
            throw new RuntimeException(th);
        }
    }

}
