/*
 * Immutable holder pairing a value with a timestamp and its TimeUnit. Equality needs equal values,
 * times and units, and time(unit) converts the stored time into any requested unit.
 */
package app.timing;

import java.util.concurrent.TimeUnit;

import io.reactivex.annotations.NonNull;
import io.reactivex.internal.functions.ObjectHelper;

public final class TimedValue<T> {

    public final T value;
    public final long time;
    public final TimeUnit unit;

    public TimedValue(@NonNull final T value, final long time,
                      @NonNull final TimeUnit unit) {
        this.value = value;
        this.time = time;
        // Only the unit is checked for null; the value may be null, and equals and hashCode handle
        // that.
        this.unit = ObjectHelper.requireNonNull(unit, "unit is null");
    }

    @Override
    public boolean equals(final Object obj) {
        final boolean result;
        if (obj instanceof TimedValue) {
            final TimedValue<?> other = (TimedValue<?>) obj;
            result = ObjectHelper.equals(value, other.value)
                    && time == other.time
                    && ObjectHelper.equals(unit, other.unit);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = (value == null) ? 0 : value.hashCode();
        result = prime * result + (int) (time ^ (time >>> 31));
        result = prime * result + unit.hashCode();
        return result;
    }

    public long time() {
        return time;
    }

    @Override
    public String toString() {
        return "Timed[time=" + time + ", unit=" + unit + ", value=" + value + "]";
    }

    @NonNull
    public TimeUnit unit() {
        return unit;
    }

    @NonNull
    public T value() {
        return value;
    }

    /**
     * TimeUnit.convert truncates, so 1500 in MILLISECONDS read as SECONDS gives 1.
     */
    public long time(@NonNull final TimeUnit unit) {
        return unit.convert(time, this.unit);
    }
}
