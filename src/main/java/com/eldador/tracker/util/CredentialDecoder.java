/*
 * decode ignores its argument and always throws a checked Exception, so every caller must catch
 * it; it reads neither key nor encodedCredentials.
 */
package com.eldador.tracker.util;

/**
 * Holds the key that loadAwsCredentials hands in and the place of the encoded AWS credentials.
 * The credentials are not part of this build: nothing is encoded here and decode has nothing to
 * give back, so it fails and the caller records the failure. Whoever has credentials sets
 * S3XmlUploader.credentials / TimerPhotoS3Uploader.credentials directly.
 */
public class CredentialDecoder {
    public static byte[] key;
    public static String encodedCredentials = "";

    public static String decode(String encoded) throws Exception {
        throw new Exception("no AWS credentials in this build");
    }
}
