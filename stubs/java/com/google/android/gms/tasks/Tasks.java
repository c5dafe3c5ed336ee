// Stand-in for Google Play services Tasks: factories for finished tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <T> Task<T> forResult(T result) { return new Done<>(result, null); }

    public static <T> Task<T> forException(Exception e) { return new Done<>(null, e); }

    private static final class Done<T> extends Task<T> {
        private final T result;
        private final Exception exception;

        Done(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override public boolean isSuccessful() { return exception == null; }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
            // The real Task wraps other failures in RuntimeExecutionException, not
            // IllegalStateException.
            if (exception != null) throw new IllegalStateException(exception);
            return result;
        }
    }
}
