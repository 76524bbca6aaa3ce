/*
 * Gives callers five levels of their own and maps each one to Netty's internal logger level on
 * demand.
 */
package logging;

import io.netty.util.internal.logging.InternalLogLevel;

/**
 * Public levels, each mapped one-to-one onto an InternalLogLevel constant.
 */
public enum LogLevel {
    TRACE(InternalLogLevel.TRACE),
    DEBUG(InternalLogLevel.DEBUG),
    INFO(InternalLogLevel.INFO),
    WARN(InternalLogLevel.WARN),
    ERROR(InternalLogLevel.ERROR);

    private final InternalLogLevel internalLevel;

    LogLevel(InternalLogLevel internalLevel) {
        this.internalLevel = internalLevel;
    }

    /**
     * Returns the constant fixed at declaration; no lookup or conversion happens here.
     */
    public InternalLogLevel toInternalLogLevel() {
        return internalLevel;
    }
}
