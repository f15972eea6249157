/*
 * Distinct bean type for the upload-endpoint client, reusing the wrapped client's settings.
 */
package cn.privozo.minio.client;

import io.minio.MinioClient;

public class UploadMinioClient extends MinioClient {
    public UploadMinioClient(MinioClient client) {
        super(client);
    }
}
