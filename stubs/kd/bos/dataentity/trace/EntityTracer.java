// Stand-in for the host platform: opens a trace span; nothing is recorded here.
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
