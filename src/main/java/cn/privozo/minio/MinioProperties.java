package cn.privozo.minio;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "minio")
public class MinioProperties {
    private String uploadEndpoint;
    private String downloadEndpoint;
    private String accessKey;
    private String secretKey;
    /**
     * The bucket that the POST policy of getUploadUrl is for.
     */
    private String bucket;
}
