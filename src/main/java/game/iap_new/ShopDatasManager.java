/*
 * Loads the consumable and non-consumable product ids from app config once, when the singleton is
 * built. It also keeps a product id to price map filled from billing query results, and an empty
 * map triggers a new query through IAPNewManager.
 */
package game.iap_new;

import com.tormerio.commons.config.AppConfig;
import com.tormerio.iap.workflow.model.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopDatasManager {
    private ArrayList<String> consumableProductIds = new ArrayList<>();
    private ArrayList<String> noconsumableProductIds = new ArrayList<>();
    private Map<String, String> skuDetailsMap = new HashMap<>();
    ShopDatasManager(){

        // Splits the dotted path into its segments for AppConfig: "Application.shop.consumable"
        // becomes Application, shop, consumable.
        String[] productIds = "Application.shop.consumable".split("\\.");
        List<String> consumableProductIdsList = AppConfig.getList(productIds);
        for (int i = 0; i < consumableProductIdsList.size(); i++) {
            consumableProductIds.add(consumableProductIdsList.get(i));
        }

        String[] noconsumableProductIdsListIds = "Application.shop.no_consumable".split("\\.");
        List<String> noconsumableProductIdsList = AppConfig.getList(noconsumableProductIdsListIds);
        for (int i = 0; i < noconsumableProductIdsList.size(); i++) {
            noconsumableProductIds.add(noconsumableProductIdsList.get(i));
        }
    }

    private static ShopDatasManager _instance;

    public static ShopDatasManager sharedInstance() {
        if (_instance == null) {
            _instance = new ShopDatasManager();
        }
        return _instance;
    }

    public ArrayList<String> getShopConsumableProductIds() {
        return consumableProductIds;
    }

    public ArrayList<String> getShopNoconsumableProductIds() {
        return noconsumableProductIds;
    }

    /**
     * Merges into the existing map without clearing it, keyed by each detail's own product id and
     * holding its price string.
     */
    public void setSkuDetailsMap(Map<String, SkuDetails> originSkuDetailsMap) {

        for (String productId : originSkuDetailsMap.keySet()) {
            SkuDetails eachDetail = originSkuDetailsMap.get(productId);
            this.skuDetailsMap.put(eachDetail.getProductId(), eachDetail.getPrice());

        }
    }

    /**
     * Returns the live map itself, so prices stored later by a query's success callback show up in
     * it.
     */
    public Map<String, String> getSkuDetailsMap() {
        if (skuDetailsMap.size() == 0){
            IAPNewManager.sharedInstance().querySkuDetails();
        }
        return skuDetailsMap;
    }
}
