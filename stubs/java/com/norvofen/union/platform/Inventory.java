/* Stand-in for the Google Play in-app billing helper (not rebuilt here): the inventory holds no purchase. */
package com.norvofen.union.platform;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
