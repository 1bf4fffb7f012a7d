/*
 * Extends ParamSource with the signing inputs an implementation must supply: app key, device id,
 * channel and nonce.
 */
package com.wellelia.cloud.retrofit.params;

public interface SignedParamSource extends ParamSource {

    String getAppKey();
    String getDeviceId();
    String getChannel();
    String getNonce();
}
