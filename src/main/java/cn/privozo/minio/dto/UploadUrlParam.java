/*
 * Request for a browser POST upload form, whose expiry defaults to seven days.
 */
package cn.privozo.minio.dto;

import lombok.Data;

@Data
public class UploadUrlParam {
    private String objectName;
    private String contentType;
    private Integer expireDays = 7;
}
