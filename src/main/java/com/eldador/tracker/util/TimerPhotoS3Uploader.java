/*
 * Uploads a Base64 image to Amazon S3 as a publicly readable .png and returns its URL, or an empty
 * string on any error. The first call picks the bucket from two CommonUtil flags and builds the
 * client from credentials. Both then stay as they are, so later changes to the flags or
 * credentials have no effect.
 */
package com.eldador.tracker.util;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class TimerPhotoS3Uploader {


    /**
     * Empty until the first upload sets it together with s3Client.
     */
    private static String bucket = "";

    public static BasicAWSCredentials credentials = null;

    private static AmazonS3Client s3Client = null;

    public static String uploadBase64Image(String accountId, String deviceId,String imageBase64,String subFolder){

        // The flags are checked in order, internetChecked before playServicesChecked, with a third
        // bucket when neither is set.
        if(s3Client == null){

            if(CommonUtil.internetChecked){
                bucket = "timerphoto";
            }else if(CommonUtil.playServicesChecked){
                bucket = "ejecta-timerphoto";
            }else{
                bucket = "fieldtask-timerphoto";
            }

            s3Client = new AmazonS3Client(credentials);
        }

        String resultURL = "";

        try {
            // Drops any header up to the first comma, such as a data-URI prefix; without a comma
            // the whole string is decoded.
            String imageString = imageBase64.substring(imageBase64.indexOf(",")+1);
            byte[] decodedBytes  = Base64.decodeBase64( imageString.getBytes());
            InputStream myInputStream = new ByteArrayInputStream(decodedBytes);
            Random rnd = new Random();
            long timeMillis = Calendar.getInstance().getTimeInMillis();
            // The key is accountId/deviceId/[trimmed subFolder/]millis+random.png, e.g. time
            // 123456 and random 42 give 12345642.png. Two uploads in the same millisecond get
            // different keys only if their random parts differ.
            String uniqueName = ""+timeMillis+""+rnd.nextInt(10000);
            String keyPrefix = accountId + "/" + deviceId+ "/";

            String fileName = keyPrefix + uniqueName + ".png";
            if(subFolder != null && !"".equals(subFolder.trim())){
                fileName = keyPrefix + subFolder.trim()+ "/" + uniqueName + ".png";
            }

            CommonUtil.logInfo("S3Util", "Reached 0: file name is: " + fileName);

            ObjectMetadata metadata= new ObjectMetadata();
            metadata.setContentLength(decodedBytes.length);
            metadata.setContentType("image/png");

            //Put the object in the S3 bucket.
            s3Client.putObject(bucket,fileName, myInputStream, metadata);

            CommonUtil.logInfo("S3Util", "Raached 1: Object is put");

            //modify the retrieved object and set the public access of it.
            s3Client.setObjectAcl(bucket,fileName, CannedAccessControlList.PublicRead);

            CommonUtil.logInfo("S3Util", "Reached 2: Object is modified for public read");

            resultURL = s3Client.getResourceUrl(bucket,fileName);

            CommonUtil.logInfo("S3Util","The final URL is " + resultURL);

        }  catch (Exception e) {
            CommonUtil.logInfo("S3Util", "Amazon S3 Excpetion" + e.getMessage());

        }

        return resultURL;

    }
}
