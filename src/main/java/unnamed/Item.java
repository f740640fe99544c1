package unnamed;

/**
 * One Delta Force market item as the knowledge server lists it (/items).
 */
public class Item {
    public String name;
    public String nameEn;
    public long price;
    public double priceChange;
    public int quality;
    public String category;
    public String categoryName;
    public String description;
    public int gridWidth;
    public int gridHeight;

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public long getPrice() {
        return price;
    }

    public double getPriceChange() {
        return priceChange;
    }

    public int getQuality() {
        return quality;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getDescription() {
        return description;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    /** The key of this item in the English alias table, which is keyed by the item name. */
    public String getAliasKey() {
        return name == null ? null : name.trim();
    }
}
