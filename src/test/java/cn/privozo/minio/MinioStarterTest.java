/*
 * Spring Boot test that starts an empty application with auto-configuration and drives the bucket
 * and object services against a storage server at port 9000 on the local host. Before every test
 * the shared bucket is made again. Buckets and objects made by one test stay on the server, so
 * each test uses its own bucket names or its own folder inside the shared bucket. The tests put
 * objects by folder and file name, then check the stored result under the joined path, such as
 * "img/a.png".
 */
package cn.privozo.minio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privozo.minio.client.DownloadMinioClient;
import cn.privozo.minio.client.UploadMinioClient;
import cn.privozo.minio.dto.UploadUrlParam;
import cn.privozo.minio.service.MinioBucketService;
import cn.privozo.minio.service.MinioObjectService;

import io.minio.StatObjectResponse;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Each job of the starter against the S3Proxy stand-in, with the beans given by the
 * auto-configuration registration alone.
 */
@SpringBootTest
class MinioStarterTest {
    /**
     * Shared bucket, made before each test and used by the tests that don't make their own bucket.
     */
    private static final String BUCKET = "objects";

    /**
     * With nothing declared here, every bean the tests autowire comes from the starter's
     * auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TestApplication {
    }

    @Autowired
    private UploadMinioClient uploadMinioClient;

    @Autowired
    private DownloadMinioClient downloadMinioClient;

    @Autowired
    private MinioBucketService bucketService;

    @Autowired
    private MinioObjectService objectService;

    @BeforeEach
    void makeObjectsBucket() {
        // This runs before every test, so makeBucket must not fail when the bucket already exists.
        bucketService.makeBucket(BUCKET);
    }

    @Test
    void autoConfigurationGivesBothClientsAndServices() {
        // Upload and download use separate client instances, each built for its own endpoint.
        assertNotSame(uploadMinioClient, downloadMinioClient);
        assertTrue(bucketService != null && objectService != null);
    }

    @Test
    void makeBucketKeepsAnExistingBucketAndItsObjects() {
        bucketService.makeBucket("make-twice");
        objectService.putObject("make-twice", "a", "1.txt", new byte[]{1});
        bucketService.makeBucket("make-twice");
        // One object is still there after the second makeBucket, so the existing bucket was
        // neither emptied nor made again.
        assertEquals(1, bucketService.listObjects("make-twice", "", true, false).size());
    }

    @Test
    void listBucketsAndBucketExists() {
        bucketService.makeBucket("listed");
        assertTrue(bucketService.listBuckets().stream().map(Bucket::name).anyMatch("listed"::equals));
        assertTrue(bucketService.bucketExists("listed"));
        assertFalse(bucketService.bucketExists("never-made"));
    }

    @Test
    void listObjectsByPrefixFoldersAndMissingBucket() {
        bucketService.makeBucket("listing");
        objectService.putObject("listing", "docs/a", "1.txt", new byte[3]);
        objectService.putObject("listing", "docs/b", "2.txt", new byte[5]);
        objectService.putObject("listing", "other", "3.txt", new byte[7]);

        List<Item> items = bucketService.listObjects("listing", "docs/", true, false);
        // Only the two objects under "docs/" come back, in name order, and their sizes match the
        // array lengths, 3 and 5.
        assertEquals(List.of("docs/a/1.txt", "docs/b/2.txt"), items.stream().map(Item::objectName).toList());
        assertEquals(List.of(3L, 5L), items.stream().map(Item::size).toList());

        List<Item> folders = bucketService.listObjects("listing", "", false, true);
        // With the flags flipped, the top level gives one directory entry for each first path
        // segment, so "other/3.txt" shows only as "other/".
        assertEquals(List.of("docs/", "other/"), folders.stream().map(Item::objectName).toList());
        assertTrue(folders.stream().allMatch(Item::isDir));

        // Listing a bucket that doesn't exist returns an empty list instead of throwing.
        assertTrue(bucketService.listObjects("never-made", "", true, false).isEmpty());
    }

    @Test
    void removeBucketOnlyWhenEmpty() {
        bucketService.makeBucket("empty");
        bucketService.removeBucket("empty");
        assertFalse(bucketService.bucketExists("empty"));

        bucketService.makeBucket("full");
        objectService.putObject("full", "a", "1.txt", new byte[]{1});
        // Removing a bucket that still holds an object returns quietly and leaves the bucket in
        // place.
        bucketService.removeBucket("full");
        assertTrue(bucketService.bucketExists("full"));

        // Removing a bucket that was never made also returns without an exception.
        bucketService.removeBucket("never-made");
        assertFalse(bucketService.bucketExists("never-made"));
    }

    @Test
    void putBytesWithAndWithoutContentType() throws Exception {
        objectService.putObject(BUCKET, "img", "a.png", new byte[]{1, 2}, "image/png");
        objectService.putObject(BUCKET, "img", "b.bin", new byte[]{3, 4, 5});
        // The five-argument put stores the given content type, and the stored size equals the
        // array length.
        StatObjectResponse typed = objectService.statObject(BUCKET, "img/a.png");
        assertEquals("image/png", typed.contentType());
        assertEquals(2, typed.size());
        assertEquals(3, objectService.statObject(BUCKET, "img/b.bin").size());
        // A put into a missing bucket reaches the caller as a RuntimeException.
        assertThrows(RuntimeException.class, () -> objectService.putObject("never-made", "img", "c.bin", new byte[]{6}));
    }

    @Test
    void putMultipartFile() throws Exception {
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        objectService.putObject(BUCKET, "docs", "hello.txt", new MockMultipartFile("file", "hello.txt", "text/plain", content));
        StatObjectResponse stat = objectService.statObject(BUCKET, "docs/hello.txt");
        assertEquals("text/plain", stat.contentType());
        assertEquals(content.length, stat.size());
        // A failed upload reaches the caller instead of returning as if the file were stored.
        assertThrows(RuntimeException.class, () -> objectService.putObject("never-made", "docs", "hello.txt",
                new MockMultipartFile("file", "hello.txt", "text/plain", content)));
    }

    @Test
    void statAndPresignedGetOfMissingObjectThrow() {
        // A missing object gives FileNotFoundException both from stat and from presigning, instead
        // of a URL for an absent object.
        assertThrows(FileNotFoundException.class, () -> objectService.statObject(BUCKET, "missing.txt"));
        assertThrows(FileNotFoundException.class, () -> objectService.presignedGetObject(BUCKET, "missing.txt", 600));
    }

    @Test
    void presignedGetUsesDownloadEndpoint() throws Exception {
        objectService.putObject(BUCKET, "get", "a.txt", new byte[]{7, 8, 9});
        String url = objectService.presignedGetObject(BUCKET, "get/a.txt", 600);
        // The presigned URL uses the download endpoint with a path-style bucket and object key,
        // and the signature goes in the query string.
        assertTrue(url.startsWith("http://localhost:9000/" + BUCKET + "/get/a.txt?"), url);
        // A plain JDK stream with no credentials reads the bytes, so the signed query alone grants
        // access.
        try (InputStream in = URI.create(url).toURL().openStream()) {
            assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
        }
    }

    @Test
    void publicUrl() {
        // The leading slash in "/img" is not doubled when folder, file, endpoint and bucket are
        // joined.
        assertEquals("http://localhost:9000/" + BUCKET + "/img/a.png", objectService.getPublicUrl(BUCKET, "/img", "a.png"));
    }

    @Test
    void uploadFormIsAcceptedWithinItsPolicy() throws Exception {
        bucketService.makeBucket("upload-form");
        UploadUrlParam param = new UploadUrlParam();
        param.setObjectName("form/a.png");
        param.setContentType("image/");
        // The server refuses a 1024-byte file under this policy's size range, and the check at the
        // next line shows nothing was stored.
        assertThrows(HttpClientErrorException.class, () -> postForm(param, 1024));
        assertThrows(FileNotFoundException.class, () -> objectService.statObject("upload-form", "form/a.png"));

        // A 64 KiB file with type "image/png" falls within the policy, whose content type prefix
        // is "image/".
        postForm(param, 64 * 1024);
        assertEquals(64 * 1024, objectService.statObject("upload-form", "form/a.png").size());

        // A blank content type leaves the Content-Type condition out of the policy, while the key
        // condition stays.
        param.setContentType(" ");
        String policy = new String(Base64.getDecoder().decode(objectService.getUploadUrl(param).get("policy")), StandardCharsets.UTF_8);
        assertTrue(policy.contains("form/a.png"), policy);
        assertFalse(policy.contains("Content-Type"), policy);
    }

    /**
     * Builds a browser-style POST form: the signed fields from getUploadUrl, then key and
     * Content-Type, and the file last, as S3 POST uploads require.
     */
    private void postForm(UploadUrlParam param, int size) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        objectService.getUploadUrl(param).forEach(form::add);
        form.add("key", param.getObjectName());
        form.add("Content-Type", "image/png");
        // A filename makes RestTemplate send this part as a file upload; a plain ByteArrayResource
        // has no filename and would go as an ordinary field.
        form.add("file", new ByteArrayResource(new byte[size]) {
            @Override
            public String getFilename() {
                return "a.png";
            }
        });
        // A 4xx reply from the server becomes HttpClientErrorException through RestTemplate's
        // default error handler.
        new RestTemplate().postForLocation("http://127.0.0.1:9000/upload-form", form);
    }

    @Test
    void removeObjectLeavesTheOthers() throws Exception {
        objectService.putObject(BUCKET, "rm", "a.txt", new byte[]{1});
        objectService.putObject(BUCKET, "rm", "b.txt", new byte[]{2});
        // Only the named object is removed, and its neighbour in the same folder keeps its one
        // byte.
        objectService.removeObject(BUCKET, "rm/a.txt");
        assertThrows(FileNotFoundException.class, () -> objectService.statObject(BUCKET, "rm/a.txt"));
        assertEquals(1, objectService.statObject(BUCKET, "rm/b.txt").size());
    }
}
