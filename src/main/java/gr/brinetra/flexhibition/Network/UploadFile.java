/*
 * Holds one file for a multipart upload: the filename, content type and bytes that become a binary
 * part.
 */
package gr.brinetra.flexhibition.Network;

import org.apache.http.entity.ContentType;

public class UploadFile {
    public String Filename;
    public ContentType ContentType;
    public byte[] Data;

    public UploadFile() {
    }

    public UploadFile(String filename, ContentType contentType, byte[] data) {

        Filename = filename;
        ContentType = contentType;
        Data = data;
    }
}
