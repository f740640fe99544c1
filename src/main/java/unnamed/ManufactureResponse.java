package unnamed;

import java.util.List;

/** The knowledge server's reply to /manufacture: the products of one facility type. */
public class ManufactureResponse {
    public List<ManufactureProfit> data;

    public List<ManufactureProfit> getData() {
        return data;
    }
}
