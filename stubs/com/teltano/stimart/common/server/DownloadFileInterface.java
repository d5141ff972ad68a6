// Stand-in for the common library's DownloadFileInterface: told how a DownloadFile goes.
package com.teltano.stimart.common.server;

public interface DownloadFileInterface {

    void onDownloadSuccess() throws Exception;

    void onDownloadFailure(Exception e);

    void onDownloadProgress(long current, int size);
}
