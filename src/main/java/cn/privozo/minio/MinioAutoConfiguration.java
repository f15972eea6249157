/*
 * Registers two MinIO client beans that share the access and secret keys from MinioProperties but
 * point at separate upload and download endpoints. Each client is wrapped in its own subclass, so
 * services can inject the right one by type. The component scan picks up the bucket and object
 * services under this package.
 */
package cn.privozo.minio;

import cn.privozo.minio.client.DownloadMinioClient;
import cn.privozo.minio.client.UploadMinioClient;

import io.minio.MinioClient;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties({MinioProperties.class})
@ComponentScan(basePackages = "cn.privozo.minio")
public class MinioAutoConfiguration {

    @Bean
    public UploadMinioClient uploadMinioClient(MinioProperties minioProperties){
        return new UploadMinioClient(MinioClient.builder()
                .endpoint(minioProperties.getUploadEndpoint())
                .credentials(minioProperties.getAccessKey(), minioProperties.getSecretKey()).build());
    }

    @Bean
    public DownloadMinioClient downloadMinioClient(MinioProperties minioProperties){
        // This uses the same keys as the upload client and differs only in endpoint, and the
        // endpoint decides the host that appears in presigned links.
        return new DownloadMinioClient(MinioClient.builder()
                .endpoint(minioProperties.getDownloadEndpoint())
                .credentials(minioProperties.getAccessKey(), minioProperties.getSecretKey()).build());
    }

}
