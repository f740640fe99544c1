package unnamed;

import java.util.List;

/** The knowledge server's reply to /keys: the area-key rows of the day. */
public class KeysResponse {
    public List<Object> data;

    public List<Object> getData() {
        return data;
    }
}
