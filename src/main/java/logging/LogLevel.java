package logging;

import levels.InternalLevel;

/**
 * Public levels, each mapped one-to-one onto an InternalLevel constant.
 */
public enum LogLevel {
    TRACE(InternalLevel.TRACE),
    DEBUG(InternalLevel.DEBUG),
    INFO(InternalLevel.INFO),
    WARN(InternalLevel.WARN),
    ERROR(InternalLevel.ERROR);

    private final InternalLevel internalLevel;

    LogLevel(InternalLevel internalLevel) {
        this.internalLevel = internalLevel;
    }

    public InternalLevel toInternalLevel() {
        return internalLevel;
    }
}
