package unnamed;

/** One product row of the knowledge server's /manufacture list. */
public class ManufactureProfit {
}
