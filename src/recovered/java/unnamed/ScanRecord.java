/*
 * Abstract value type describing a scan with a code, name, source, state, start and end times and
 * an item list. Instances are built through the nested Builder; builder() returns a new ma.b.
 */
package unnamed;

import java.util.List;

public abstract class ScanRecord {

    public abstract static class Builder {
        public abstract ScanRecord build();

        public abstract Builder setCodeValue(Integer code);

        public abstract Builder setEndTime(long endTime);

        public abstract Builder setItems(List items);

        public abstract Builder setNameValue(String name);

        public abstract Builder setSource(sj source);

        public abstract Builder setStartTime(long startTime);

        public abstract Builder setState(pt1 state);

        /**
         * Convenience overloads: setCode boxes the int and setName forwards unchanged, so a
         * subclass only has to implement setCodeValue and setNameValue.
         */
        public Builder setCode(int code) {
            return setCodeValue(Integer.valueOf(code));
        }

        public Builder setName(String name) {
            return setNameValue(name);
        }
    }

    public static ScanRecord.Builder builder() {
        return new ma.b();
    }

    public abstract Integer getCode();

    public abstract String getName();

    public abstract sj getSource();

    public abstract pt1 getState();

    public abstract long getStartTime();

    public abstract long getEndTime();

    public abstract List getItems();
}
