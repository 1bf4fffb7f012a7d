package com.wellelia.cloud.retrofit.file.request;

import a.c.d;
import a.c.e;
import a.c.o;
import a.c.t;
import a.n;

import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.RequestSigner;
import com.wellelia.cloud.retrofit.account2.DeviceRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.c_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests the "pathSystem" listing. Apart from the method name, it carries only device and login
 * fields.
 */
public class SystemPathRequest extends DeviceRequest {

    private Map<String, Object> params = new HashMap<>();

    public SystemPathRequest() {
        // Values are captured at construction, so a later session or account change is not seen by
        // this instance.
        initParams();
    }

    private void initParams() {
        params.put("pub_account", AccountPreferences.getInstance().getUsername());
        params.put("hardware_id", BackupPreferences.getInstance().getHardwareId());
        params.put("phoneid", DeviceUtils.getPhoneId());
        params.put("phonetype", "android");

        params.put("session", BackupPreferences.getInstance().getUserSession());
        params.put("uid", BackupPreferences.getInstance().getUserId());

    }

    @Override
    protected String getMethod() {
        return "pathSystem";
    }

    @Override
    protected c_2<? extends BaseResponse> buildRequest(n retrofit) {
        // Signs the field map filled in the constructor, not getParams().
        return retrofit.a(SystemPathApi.class).fetchFiles(
                buildSignature(),
                RequestSigner.sign(getMethod(), params, getUid(), getAccount())
        );
    }


    private interface SystemPathApi {

        @e
        @o(a = "/app/files.html")
        c_2<BaseResponse<GetFileList>>
        fetchFiles(@t(a = "dveid") String dveid, @d Map<String, Object> params);

    }
}
