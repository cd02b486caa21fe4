package kd.bos.nocode.ext.property;

/**
 * The range of a field's value; for a multiple reference, the most ids it may hold.
 */
public class DataRange {

    private final String max;

    public DataRange(String max) {
        this.max = max;
    }

    public String getMax() {
        return max;
    }
}
