/*
 * Adds one throwable to another's suppressed list through reflection and hands out a
 * thread-local-backed Random. The reflective lookup lives in a nested holder whose static block
 * runs on first access. It scans Throwable's public methods once and caches what it finds, and
 * addSuppressed reuses that cached Method on every call.
 */
package support.throwable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

import java.lang.reflect.Method;

public class ThrowableSuppressor {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            // Null arguments fail here before any reflection, and the catch below rethrows that
            // failure like any other.
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");

            final Method addSuppressed = SuppressionMethods.addSuppressedMethod;
            // When no matching method was found, the call does nothing rather than fail.
            if(addSuppressed != null) {
                addSuppressed.invoke(cause, exception);
            }
        } catch(Throwable thrown) {
            // Errors from invoke leave as they are, not wrapped, even though the method declares
            // none.
            throw sneakyThrow(thrown);
        }
    }

    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressionMethods {

        public static final SuppressionMethods instance = new SuppressionMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            final Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

            Method foundAddSuppressed = null;
            for(Method it : throwableMethods) {
                boolean isMatch = false;
                if(Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                    final Class<?>[] parameterTypes = it.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // singleOrNull yields null unless there is exactly one parameter, so only the
                    // one-argument overload taking Throwable matches.
                    isMatch = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                }

                if(isMatch) {
                    foundAddSuppressed = it;
                    break;
                }
            }
            Method foundGetSuppressed = null;
            for(Method it : throwableMethods) {
                // Matched by name alone, taking the first hit.
                if(Intrinsics.areEqual(it.getName(), "getSuppressed")) {
                    foundGetSuppressed = it;
                    break;
                }
            }

            addSuppressedMethod = foundAddSuppressed;
            getSuppressedMethod = foundGetSuppressed;
        }
    }
}
