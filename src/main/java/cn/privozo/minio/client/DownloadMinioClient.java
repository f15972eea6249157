/*
 * Distinct bean type for the download-endpoint client, reusing the wrapped client's settings.
 */
package cn.privozo.minio.client;

import io.minio.MinioClient;

public class DownloadMinioClient extends MinioClient {
    public DownloadMinioClient(MinioClient client) {
        super(client);
    }
}
