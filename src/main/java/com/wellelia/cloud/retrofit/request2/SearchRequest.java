/*
 * Builds the parameters for a paged text search. buildCommonParams maps the stored sort setting to
 * a field and a direction, always asks for a deep search, and adds category, time axis and path
 * only when they narrow the search. It then returns the inherited builder's map. The getters
 * supply the hardware id, the fixed "search" label and the two stored keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.JsonUtils;

import java.util.Map;

public class SearchRequest extends SignedBaseParams {

    private String path;
    private String search;
    private int page;
    private int[] category;
    private String timeaxis;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public SearchRequest(String hardwareId, String pubKey, String priKey, String path, String search, int page, int[] category, String timeaxis) {
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
        this.path = path;
        this.search = search;
        this.page = page;
        this.category = category;
        this.timeaxis = timeaxis;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        String sort_name = "name";
        String sort_mode = "asc";
        // This is the same sort mapping as the listing requests: 12290–12294 choose a field and
        // direction, and any other value means name ascending.
        switch (AccountPreferences.getInstance().getFileSortBy()) {
            default:
                sort_name = "name";
                sort_mode = "asc";
                break;
            case 12290:
                sort_name = "name";
                sort_mode = "desc";
                break;
            case 12291:
                sort_name = "time";
                sort_mode = "asc";
                break;
            case 12292:
                sort_name = "time";
                sort_mode = "desc";
                break;
            case 12293:
                sort_name = "size";
                sort_mode = "asc";
                break;
            case 12294:
                sort_name = "size";
                sort_mode = "desc";
                break;
        }
        put("sort_name", sort_name);
        put("sort_mode", sort_mode);
        put("search", search);
        // Deep is always on here and is sent as the string "1", whereas CategoryListRequest sends
        // a number.
        put("deep", "1");
        // A null category array is left out. Otherwise it is sent as a JSON string rather than a
        // raw array.
        if(category != null) {
            put("category",JsonUtils.toJson(category));
        }
        if(timeaxis != null) {
            put("timeaxis", timeaxis);
        }
        // A root path is left out. A null path is still put, because null does not equal "/".
        if(!"/".equals(path)) {
            put("path",path);
        }
        put("page", page);
        put("page_size", 300);
        put("hardware_id",hardwareId);
        return super.buildCommonParams();
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "search";
    }

    @Override
    public String getChannel() {
        return pubKey;
    }

    @Override
    public String getNonce() {
        return priKey;
    }
}
