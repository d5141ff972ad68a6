// Stand-in for the platform library's CheckOrSetDeviceInterface: receives the device check reply.
package com.dynseolibrary.platform;

import org.json.JSONObject;

public interface CheckOrSetDeviceInterface {

    void onDeviceVerificationSuccess(JSONObject jsonObject, boolean identificationEnabled);

    void onDeviceVerificationFailure(JSONObject jsonObject);

    void onDeviceVerificationWarning(JSONObject jsonObject);

    void onError(int errorCode);
}
