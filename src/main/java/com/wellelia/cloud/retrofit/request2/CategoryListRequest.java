/*
 * Builds the parameters for a paged, sorted listing by category. The constructor only stores its
 * arguments. buildCommonParams reads the current sort setting, stages category, sort, path,
 * paging, depth and hardware id with put, and then returns the inherited builder's map. The four
 * overridden getters hand that builder the stored hardware id, the fixed "pathCategory" label and
 * the two stored keys under its own accessor names.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.Map;

public class CategoryListRequest extends SignedBaseParams {

    private String path;
    private int[] category;
    private int page;
    private boolean deep;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public CategoryListRequest(int[] category, String path, String hardwareId, String pubKey,String priKey,int page, boolean deep) {
        this.category = category;
        this.path = path;
        this.page = page;
        this.deep = deep;
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        // Both the initial values and the default branch give name ascending. Any sort value other
        // than 12290–12294 therefore lists by name, ascending.
        String sort_name = "name";
        String sort_mode = "asc";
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
        // The int array is put as is, whereas SearchRequest turns its category array into a JSON
        // string first.
        put("category", category);
        put("sort_name", sort_name);
        put("sort_mode", sort_mode);
        // The root "/" sends no path entry at all. A null path is not equal to "/", so it is put
        // as null.
        if(!"/".equals(path)) {
            put("path", path);
        }
        put("page", page);
        // Every page asks for 300 entries whatever the caller wants, so the caller only chooses
        // the page number.
        put("page_size", 300);
        // The boolean is sent as a number, so true becomes 1 and false becomes 0.
        put("deep", deep?1:0);
        put("hardware_id", hardwareId);
        // The inherited builder runs last, after every field for this request has been staged.
        Map<String, Object> map =  super.buildCommonParams();

        return map;
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "pathCategory";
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
