package unnamed;

import java.util.List;

/** The knowledge server's reply to /keys: the area-key rows of the day. */
public class KeysResponse {
    public List<KeyRow> data;

    public List<KeyRow> getData() {
        return data;
    }

    /** One row: an area key that refills at the given hour of the day. */
    public static class KeyRow {
        public Integer hour;
        public String keyword;
    }
}
