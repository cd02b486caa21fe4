// Stand-in for the host platform: a trace span that rethrows the exception handed to it.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    public void throwException(Throwable exc) {
        if (exc instanceof RuntimeException) {
            throw (RuntimeException) exc;
        }
        if (exc instanceof Error) {
            throw (Error) exc;
        }
        throw new RuntimeException(exc);
    }

    @Override
    public void close() {
    }
}
