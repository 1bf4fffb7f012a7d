/*
 * Builds the parameters for one page of a folder listing. buildCommonParams turns the stored sort
 * setting into a sort field and a direction, the same way CategoryListRequest does. It stages
 * path, sort, paging, an "ext" map carrying tid, and the hardware id, then returns the inherited
 * builder's map. The getters supply the hardware id, the fixed "pathList" label and the two stored
 * keys.
 */
package com.wellelia.cloud.retrofit.request2;

import com.wellelia.cloud.retrofit.params.SignedBaseParams;
import com.wellelia.cloud.settings.AccountPreferences;

import java.util.HashMap;
import java.util.Map;

public class FileListRequest extends SignedBaseParams {

    private String path;
    /**
     * The constructor always assigns tid, so this initial 0 never reaches a request.
     */
    private long tid = 0;
    private int page;
    private String hardwareId;
    private String pubKey;
    private String priKey;

    public FileListRequest(int page, String path, long tid, String hardwareId, String pubKey,String priKey) {
        this.page = page;
        this.path = path;
        this.tid = tid;
        this.hardwareId = hardwareId;
        this.pubKey = pubKey;
        this.priKey = priKey;
    }

    @Override
    public Map<String, Object> buildCommonParams() {
        String sort_name = "name";
        String sort_mode = "asc";
        // Sort values 12290 to 12294 pick name, time or size and a direction. Anything else falls
        // to name ascending.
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
        // The path is always sent, the root "/" included, unlike CategoryListRequest and
        // SearchRequest.
        put("path", path);
        put("sort_name", sort_name);
        put("sort_mode", sort_mode);
        put("page", page);
        put("page_size", 300);
        // tid travels nested inside "ext" rather than as a top-level key. The map is created with
        // capacity 1 to hold that single entry.
        Map<String,Object> ext = new HashMap<>(1);
        ext.put("tid",tid);
        put("ext",ext);
        put("hardware_id",hardwareId);
        Map<String, Object> map =  super.buildCommonParams();

        return map;
    }

    @Override
    public String getAppKey() {
        return hardwareId;
    }

    @Override
    public String getDeviceId() {
        return "pathList";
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
