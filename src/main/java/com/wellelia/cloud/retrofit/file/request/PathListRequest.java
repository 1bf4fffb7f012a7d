package com.wellelia.cloud.retrofit.file.request;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Retrofit;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists one page of a folder's entries, sorted by the stored sort preference, and adds a tid value
 * nested under ext.
 */
public class PathListRequest extends DeviceRequest {


    private int page;
    private String path;

    /**
     * Filled once by initParams. buildRequest signs this map directly; nothing here overrides
     * getParams.
     */
    private Map<String, Object> params = new HashMap<>();

    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private long tid = 0;

    public PathListRequest(String path, int page) {
        this(path, page, 0);
    }

    public PathListRequest(String path, int page, long tid) {
        this.page = page;
        this.path = path;
        this.tid = tid;

        // Must run after the fields are set, because initParams reads path, page and tid. The map
        // therefore holds the preferences, session and uid current at construction, so build a new
        // instance to pick up later changes.
        initParams();
    }

    private void initParams() {
        String sortName;
        String sortMode;
        // Stored sort preference code; anything else sorts by name ascending
        switch (AccountPreferences.getInstance().getFileSortBy()) {
            case 12290:
                sortName = "name";
                sortMode = "desc";
                break;
            case 12291:
                sortName = "time";
                sortMode = "asc";
                break;
            case 12292:
                sortName = "time";
                sortMode = "desc";
                break;
            case 12293:
                sortName = "size";
                sortMode = "asc";
                break;
            case 12294:
                sortName = "size";
                sortMode = "desc";
                break;
            default:
                sortName = "name";
                sortMode = "asc";
                break;
        }
        params.put("pub_account", AccountPreferences.getInstance().getUsername());
        params.put("hardware_id", BackupPreferences.getInstance().getHardwareId());
        params.put("phoneid", DeviceUtils.getPhoneId());
        params.put("phonetype", "android");

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());

        // The path is sent as given, including "/", unlike CategoryFileListRequest which leaves
        // out the root.
        params.put("path", path);
        params.put("sort_name", sortName);
        params.put("sort_mode", sortMode);
        params.put("page", page);
        params.put("page_size", 300);

        // Holds a single entry, so the two-argument constructor produces ext={tid=0}.
        Map<String, Object> ext = new HashMap(1);
        ext.put("tid", tid);
        params.put("ext", ext);

    }

    @Override
    protected String getMethod() {
        return "pathList";
    }

    @Override
    protected Flowable<? extends BaseResponse> buildRequest(Retrofit retrofit) {
        return retrofit.create(PathListApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), params, getUid(), getAccount())
        );
    }


    private interface PathListApi {

        @FormUrlEncoded
        @POST(value = "/app/files.html")
        Flowable<BaseResponse<GetFileList>>
        fetchFiles(@Query(value = "dveid") String dveid, @FieldMap Map<String, Object> params);

    }
}
