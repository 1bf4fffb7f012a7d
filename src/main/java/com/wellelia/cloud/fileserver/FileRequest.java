/*
 * Holds one parsed GET request: the decoded file path, the header map, and a host that
 * RequestParser always sets to an empty string.
 */
package com.wellelia.cloud.fileserver;

import java.util.Map;

public class FileRequest {

    public String host;
    public String filePath;
    public Map<String, String> headers;

    public FileRequest(String host, String filePath, Map<String, String> headers) {
        this.host = host;
        this.filePath = filePath;
        this.headers = headers;
    }
}
