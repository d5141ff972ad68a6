// Stand-in for the platform library's GenericServerRequestAsyncTaskInterface: receives the reply
// of a named server request.
package com.dynseolibrary.platform.server;

import org.json.JSONObject;

public interface GenericServerRequestAsyncTaskInterface {

    void onAsyncTaskSuccess(String name, JSONObject jsonObject);

    void onFailure(JSONObject jsonObject, int failureType);
}
