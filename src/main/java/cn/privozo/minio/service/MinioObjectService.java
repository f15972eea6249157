/*
 * Uploads, inspects, deletes and shares objects through two clients. Writes, stat calls and POST
 * policies go through the upload client, while presigned GET links go through the download client,
 * so those links carry the download endpoint's host. Upload failures are rethrown as
 * RuntimeException, but stat, remove, presign and policy errors are logged and become null or an
 * empty map. Public URLs are joined from configuration without contacting the server.
 */
package cn.privozo.minio.service;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.privozo.minio.MinioProperties;
import cn.privozo.minio.client.DownloadMinioClient;
import cn.privozo.minio.client.UploadMinioClient;
import cn.privozo.minio.dto.UploadUrlParam;

import io.minio.GetPresignedObjectUrlArgs;
import io.minio.PostPolicy;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
@Slf4j
public class MinioObjectService {
    private final UploadMinioClient uploadMinioClient;

    private final DownloadMinioClient downloadMinioClient;

    private final MinioProperties minioProperties;

    /**
     * 直接上传MultiPart形式上传
     *
     * @param bucketName 桶名
     * @param path       路径
     * @param objectName 对象名
     * @param file       文件
     */
    public void putObject(String bucketName, String path, String objectName, MultipartFile file) {
        // Try-with-resources closes the multipart stream whether the upload succeeds or fails. The
        // object key is path, a slash and objectName, so path "docs" and name "a.pdf" give
        // "docs/a.pdf".
        try (InputStream in = file.getInputStream()) {
            // Passing -1 as the part size together with a known length lets the client choose the
            // multipart part size.
            uploadMinioClient.putObject(
                    PutObjectArgs.builder()
                            .bucket(bucketName)
                            .object(path + "/" + objectName)
                            .stream(in, file.getSize(), -1)
                            .contentType(file.getContentType())
                            .build()
            );
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException("上传失败", e);
        }
    }

    /**
     * 上传文件
     *
     * @param bucketName  桶名
     * @param path        路径
     * @param objectName  对象名
     * @param inBytes     文件内容
     * @param contentType 内容类型（可选）
     */
    public void putObject(String bucketName, String path, String objectName, byte[] inBytes, String... contentType) {
        try {
            // On a freshly built byte array stream, available() equals the array length, so the
            // whole content is sent with a known size.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inBytes);
            PutObjectArgs.Builder builder = PutObjectArgs.builder()
                    .bucket(bucketName)
                    .object(path + "/" + objectName)
                    .stream(byteArrayInputStream, byteArrayInputStream.available(), -1);
            // Only the first optional contentType argument is used. With none, no content type is
            // set on the request.
            if (contentType.length >= 1) {
                builder.contentType(contentType[0]);
            }
            uploadMinioClient.putObject(builder.build());
            // Closing a byte array stream has no effect, so skipping this line when an exception
            // occurs releases nothing.
            IoUtil.close(byteArrayInputStream);
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException("上传失败", e);
        }
    }

    /**
     * 获取对象信息
     * @param bucketName 桶名
     * @param objectName 对象名
     * @return 对象信息，出错时为null
     * @throws FileNotFoundException 对象不存在时
     */
    public StatObjectResponse statObject(String bucketName, String objectName) throws FileNotFoundException {
        try {
            return uploadMinioClient.statObject(StatObjectArgs.builder()
                    .bucket(bucketName)
                    .object(objectName)
                    .build());
        } catch (ErrorResponseException e) {
            log.error("",e);
            // Only the NoSuchKey error code becomes FileNotFoundException. Other error responses,
            // like all other exceptions, end in the null return below.
            String code = e.errorResponse().code();
            if("NoSuchKey".equalsIgnoreCase(code)){
                throw new FileNotFoundException("文件不存在");
            }
        } catch (Exception e) {
            log.error("",e);
        }
        return null;
    }

    /**
     * 删除对象
     * @param bucketName 桶名
     * @param objectName 对象名
     */
    public void removeObject(String bucketName, String objectName) {
        try {
            uploadMinioClient.removeObject(RemoveObjectArgs.builder()
                    .bucket(bucketName)
                    .object(objectName)
                    .build());
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * 获取预签名下载地址
     * @param bucketName 桶名
     * @param objectName 对象名
     * @param expires 过期时间
     * @return 预签名地址，出错时为null
     */
    public String presignedGetObject(String bucketName, String objectName, Integer expires) throws FileNotFoundException {
        // The stat result is thrown away. This call serves only to raise FileNotFoundException for
        // a missing object before a link is signed, and other stat errors return null there while
        // signing still goes ahead.
        statObject(bucketName, objectName);
        try {
            // The expiry is in seconds. Values the builder rejects, such as anything over seven
            // days, throw inside the try and end in a null return.
            return downloadMinioClient.getPresignedObjectUrl(
                    GetPresignedObjectUrlArgs.builder()
                            .method(Method.GET)
                            .bucket(bucketName)
                            .object(objectName)
                            .expiry(expires)
                            .build());
        } catch (Exception e) {
            log.error("",e);
        }
        return null;
    }

    /**
     * 获取公共地址
     * @param bucketName 桶名
     * @param path 自定义路径
     * @param objectName 对象名
     * @return 公共地址
     */
    public String getPublicUrl(String bucketName, String path, String objectName) {
        // No separator is added between bucketName and path, so path must begin with a slash. For
        // example, endpoint E, bucket "img", path "/avatars" and name "a.png" give
        // "E/img/avatars/a.png".
        return minioProperties.getDownloadEndpoint() + "/" + bucketName + path + "/" + objectName;
    }

    /**
     * 获取上传用的表单数据
     * @param uploadUrlParam 上传参数
     * @return 表单数据，出错时为空
     */
    public Map<String, String> getUploadUrl(UploadUrlParam uploadUrlParam) {
        // The policy always targets the configured bucket, not one the caller picks, and expires
        // expireDays from now. A null expireDays throws here, before the try block, so the
        // exception reaches the caller.
        PostPolicy policy = new PostPolicy(minioProperties.getBucket(), ZonedDateTime.now().plusDays(uploadUrlParam.getExpireDays()));
        try {
            //最终存储路径
            policy.addEqualsCondition("key", uploadUrlParam.getObjectName());
            // Content-Type is restricted only by prefix, so "image/" admits both "image/png" and
            // "image/jpeg". A blank value allows any type.
            if(StrUtil.isNotBlank(uploadUrlParam.getContentType())){
                policy.addStartsWithCondition("Content-Type", uploadUrlParam.getContentType());
            }
            //允许的文件大小范围(64KB - 2GB)
            policy.addContentLengthRangeCondition(64L * 1024L, 2L * 1024L * 1024L * 1024L);
            // The map holds the signed form fields the browser must post along with the file. The
            // key condition fixes the stored name to exactly objectName.
            return uploadMinioClient.getPresignedPostFormData(policy);
        } catch (Exception e) {
            log.error("",e);
        }
        // An empty map tells the caller that building the form failed.
        return new HashMap<>();
    }
}
