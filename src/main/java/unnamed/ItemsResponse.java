package unnamed;

import java.util.List;

/** The knowledge server's reply to /items. */
public class ItemsResponse {
    public List<Item> data;

    public List<Item> getData() {
        return data;
    }
}
