// Stand-in data: the small product catalog that both the payment server stand-in (GameServer) and the
// Google Play Billing stand-in sell from.
package server;

import java.util.Arrays;
import java.util.List;

public final class Catalog {
    public static final class Item {
        public final String productID, channelProductID, productName, productDescription, currency;
        public final long priceMicros;

        Item(String productID, String channelProductID, String productName, String productDescription,
             long priceMicros, String currency) {
            this.productID = productID;
            this.channelProductID = channelProductID;
            this.productName = productName;
            this.productDescription = productDescription;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }
    }

    public static final List<Item> ITEMS = Arrays.asList(
            new Item("gem_60", "com.solbenor.gem60", "60 Gems", "A pouch of 60 gems", 990000L, "USD"),
            new Item("gem_300", "com.solbenor.gem300", "300 Gems", "A chest of 300 gems", 4990000L, "USD"),
            new Item("month_pass", "com.solbenor.monthpass", "Monthly Pass", "30 days of daily gems", 2990000L, "USD"));

    public static Item byProductID(String id) {
        for (Item item : ITEMS) if (item.productID.equals(id)) return item;
        return null;
    }

    public static Item byChannelProductID(String id) {
        for (Item item : ITEMS) if (item.channelProductID.equals(id)) return item;
        return null;
    }
}
