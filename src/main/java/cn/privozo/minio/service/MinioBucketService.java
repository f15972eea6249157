/*
 * Handles bucket administration and object listing through the upload-endpoint client. Every
 * method catches all exceptions, logs them and returns a neutral value (nothing, false or an empty
 * list), so a failure looks like an absent or empty result to callers. makeBucket, removeBucket
 * and listObjects check existence first, so each makes two requests to the server.
 */
package cn.privozo.minio.service;

import cn.privozo.minio.client.UploadMinioClient;

import io.minio.BucketExistsArgs;
import io.minio.ListObjectsArgs;
import io.minio.MakeBucketArgs;
import io.minio.RemoveBucketArgs;
import io.minio.Result;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class MinioBucketService {

    private final UploadMinioClient minioClient;

    public void makeBucket(String bucketName) {
        try {
            boolean found = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            // Repeat calls for an existing name only log, and no create request is sent.
            if (found) {
                log.info("{} already exists", bucketName);
            } else {
                minioClient.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
                log.info("{} is created successfully", bucketName);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public List<Bucket> listBuckets() {
        try {
            return minioClient.listBuckets();
        } catch (Exception e) {
            log.error("", e);
            // A failed listing returns the same thing as a server with no buckets.
            return new ArrayList<Bucket>();
        }
    }

    public boolean bucketExists(String bucketName) {
        try {
            return minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
        } catch (Exception e) {
            log.error("", e);
            // An error yields false, the same answer as a missing bucket.
            return false;
        }
    }

    public void removeBucket(String bucketName) {
        try {
            boolean found = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            // A missing bucket is logged at info level, not as an error. If the server refuses the
            // removal, for example because objects remain, the exception is caught below and only
            // logged.
            if (found) {
                minioClient.removeBucket(RemoveBucketArgs.builder().bucket(bucketName).build());
                log.info("{} is removed successfully", bucketName);
            } else {
                log.info("{} does not exist", bucketName);
            }
        } catch (Exception e) {
            log.error("Error occurred", e);
        }
    }

    public List<Item> listObjects(String bucketName, String prefix, boolean recursive, boolean useVersion1) {
        try {
            boolean found = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (found) {
                // With recursive false, only entries directly under the prefix are returned, and
                // deeper keys are grouped as prefixes. useVersion1 selects the older ListObjects
                // API.
                Iterable<Result<Item>> myObjects = minioClient.listObjects(
                        ListObjectsArgs.builder()
                                .bucket(bucketName)
                                .prefix(prefix)
                                .recursive(recursive)
                                .useApiVersion1(useVersion1)
                                .build());
                List<Item> result = new ArrayList<>();
                // Each Result is unwrapped on its own, so an item that fails to decode is logged
                // and skipped while the others are still returned.
                myObjects.iterator().forEachRemaining(item->{
                    try {
                        result.add(item.get());
                    } catch (Exception e) {
                        log.error("",e);
                    }
                });
                return result;
            } else {
                // A missing bucket falls through to the empty list at the end of the method.
                log.error("{} does not exist", bucketName);
            }
        } catch (Exception e) {
            log.error("Error occurred", e);
        }
        return new ArrayList<Item>();
    }
}
