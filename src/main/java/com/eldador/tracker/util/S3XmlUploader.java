/*
 * Prepares a form's XML for sending and uploads the media it mentions to an Amazon S3 bucket,
 * using one lazily built client shared by both upload methods. uploadXmlWithFiles trims and
 * rewrites the XML. For each media file in the photo directory whose name appears in the XML, it
 * calls uploadFile and puts the returned object URL in place of the name. The upload methods store
 * the bytes under a key made of account id, device id and a time-plus-random name, grant public
 * read, and return the resource URL, or an empty string on any error. credentials must be set
 * before the first upload, because the client is built from it once; the other methods are small
 * file and XML text helpers.
 */
package com.eldador.tracker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;

import com.eldador.tracker.location.TrackPoint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class S3XmlUploader {


    private static String bucket = "fieldtask";

    /**
     * Read only when s3Client is first built, so assigning it after the first upload does not
     * change the client in use.
     */
    public static BasicAWSCredentials credentials = null;

    /**
     * Built on first use by uploadFile or uploadBase64Image and then reused for every later
     * upload.
     */
    private static AmazonS3Client s3Client = null;



    /**
     * Returns the rewritten XML with each referenced media name replaced by its uploaded URL, or
     * an empty string when an upload fails three times or any step in the loop throws.
     * Successfully uploaded files are appended to uploadedFiles as the loop goes, so after a
     * failure the list still holds the ones sent before it. curPoint is only passed through to
     * uploadFile.
     */
    public static String uploadXmlWithFiles(Context c, String accountId,String deviceId,StringBuffer xmlString,ArrayList<File> uploadedFiles,TrackPoint curPoint){

        String fileSystemPath = CommonUtil.getPhotoDirectory(c,true);
        File dir = new File(fileSystemPath);



        CommonUtil.logInfo("S3XMLUtil" , "The directory location is : " + fileSystemPath);

        String finalString = "";

        finalString = xmlString.toString();

        CommonUtil.logInfo("S3XMLUtil","The complete xml string is : "+finalString);

        // Every comma in the whole text becomes a colon, values included, so "12.5,3" turns into
        // "12.5:3".
        finalString = finalString.replaceAll(",", ":");

        // Drops everything from the version element onward and closes the root again:
        // "<data><a/><__version__>2</__version__></data>" splits into two parts and becomes
        // "<data><a/></data>". If the tag occurs more than once, the split has more parts and
        // nothing is cut.
        String[] versionSplit = finalString.split("<__version__>");

        if(versionSplit.length == 2){
            finalString = versionSplit[0]+"</data>";
        }else {

            // Without exactly one version tag, the same cut is made at a single meta element
            // instead; otherwise the text is kept whole.
            String[] metaSplit = finalString.split("<meta>");

            if(metaSplit.length == 2){
                finalString = metaSplit[0]+"</data>";
            }
        }

        // Inserted where the existing device id element was, so the result carries both ids side
        // by side.
        String deviceIdString = "<accountid>"+accountId+ "</accountid>"+"<deviceid>"+deviceId+"</deviceid>";

        CommonUtil.logInfo("S3XMLUtil", "The device id string is2 : " + deviceIdString);
        // Only the first match is replaced. The .* is greedy and does not cross line breaks, so
        // with two deviceid elements on one line the match runs from the first opening tag to the
        // last closing tag.
        finalString = Pattern.compile("<deviceid>(.*)</deviceid>").matcher(finalString).replaceFirst(deviceIdString);
        // Covers the empty self-closing form, which the previous pattern cannot match.
        finalString = Pattern.compile("<deviceid />").matcher(finalString).replaceFirst(deviceIdString);


        String fileName = "";

        File[] files = dir.listFiles();

        if(files.length > 0){
            for(File file:files) {
                // Directories and any name containing .kml or .xml are skipped. A name is uploaded
                // only when it occurs somewhere in the rewritten XML, so other files in the
                // directory stay local.
                if (!file.isDirectory() && !file.getName().contains(".kml") && !file.getName().contains(".xml")) {
                    try {
                        if (finalString.contains(file.getName())) { //only files inside the xml should be uploaded.
                            fileName = file.getName();

                            CommonUtil.logInfo("S3XMLUtil", "The file name to be uploaded : " + fileName);

                            String fileExt = getFileExtension(file);

                            CommonUtil.logInfo("S3XMLUtil", "The file ext is " + fileExt);

                            // A name without an extension is neither uploaded nor changed in the
                            // XML; getFileExtension decides what counts as one.
                            if (!"".equals(fileExt)) {
                                // uploadFile reports failure with an empty string instead of
                                // throwing, so up to three attempts are made, with the retries 500
                                // ms apart.
                                fileName = uploadFile(accountId, deviceId, file, fileExt, c, curPoint);
                                if ("".equals(fileName)) { //retry the upload.
                                    Thread.sleep(500);
                                    fileName = uploadFile(accountId, deviceId, file, fileExt, c, curPoint);
                                }

                                if ("".equals(fileName)) { //retry the upload.
                                    Thread.sleep(500);
                                    fileName = uploadFile(accountId, deviceId, file, fileExt, c, curPoint);
                                }


                                // After the third failure the result is blanked and the loop
                                // stops, so later files are not tried and the caller receives an
                                // empty string.
                                if ("".equals(fileName)) { //mark for invalid xml
                                    finalString = "";
                                    break;
                                } else if (!"".equals(fileName)) {
                                    // The original name is matched as it is written. Only the
                                    // first occurrence is replaced.
                                    finalString = finalString.replaceFirst(Pattern.quote(file.getName()), fileName);
                                    // Recorded only after its name in the XML has been replaced by
                                    // the URL.
                                    uploadedFiles.add(file);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here, including an interrupt during the retry pause,
                        // blanks the result the same way a failed upload does.
                        finalString = "";
                        break;
                    }
                }
            }
        }

        CommonUtil.logInfo("S3XMLUtil", "The modified XML is : " + finalString);

        return finalString;
    }

    /**
     * Reads the whole file into a string in 1024-character chunks, using FileReader's default
     * charset. The reader is closed in finally even when reading throws.
     */
    public static String readFile(File file) throws IOException {
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));

            char[] buf = new char[1024];
            int r = 0;
            while ((r = reader.read(buf)) != -1) {
                sb.append(buf, 0, r);
            }
        } finally {
            if (reader != null)
                reader.close();
        }

        return sb.toString();
    }

    /**
     * Indents the XML by four spaces per level.
     */
    public static String prettyPrintXml(String input) {
        return formatXml(input, 4);
    }

    /**
     * Runs an identity transform that reparses the text and writes it back with indentation; the
     * indent-amount output property sets the width per level for transformers that honour it. Any
     * parse or transform error is rethrown wrapped in a RuntimeException, so callers face no
     * checked exception.
     */
    public static String formatXml(String input, int indent) {
        try {
            Source xmlInput = new StreamSource(new StringReader(input));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            try {
                // Block external DTDs and stylesheets while parsing the input.
                transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            } catch (IllegalArgumentException e) {
                // Not supported by this implementation.
            }
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indent + "");
            transformer.transform(xmlInput, xmlOutput);

            return xmlOutput.getWriter().toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the file into memory, uploads it under accountId/deviceId/<millis><random>.<ext>,
     * makes it publicly readable and returns its URL. Any exception is logged and yields an empty
     * string, which uploadXmlWithFiles treats as a failed attempt.
     */
    private static String uploadFile(String accountId,String deviceId,File f,String fileExt,Context c,TrackPoint curPoint){
        if(s3Client == null)
            s3Client = new AmazonS3Client(credentials);

        String resultURL = "";

        try{
        byte[] decodedBytes = null;
        // Images with these three extensions are decoded and re-encoded as JPEG at quality 85
        // before upload; other types are sent byte for byte.
        if("png".equals(fileExt) || "jpg".equals(fileExt) || "jpeg".equals(fileExt)){
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);

            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            // NO_WRAP Base64 output holds no comma, so indexOf returns -1 and the whole string is
            // kept; decoding it then yields the JPEG bytes written to baos.
            String imageString = encodedImage.substring(encodedImage.indexOf(",")+1);

            decodedBytes  =  org.apache.commons.codec.binary.Base64.decodeBase64( imageString.getBytes());
            try{
                baos.close();
            }catch(Exception e){
                CommonUtil.logInfo("S3XMLUtil","Exception occured while file processing : " + e.getMessage());
            }

        } else {
            // The buffer is sized from the file length cast to an int.
            decodedBytes = new byte[(int) f.length()];
            FileInputStream fileInputStream = new FileInputStream(f);
            fileInputStream.read(decodedBytes);
            fileInputStream.close();

        }

        InputStream myInputStream = new ByteArrayInputStream(decodedBytes);
        Random rnd = new Random();
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        // The current time in milliseconds followed by a random number from 0 to 9999, without
        // padding, e.g. 123456 and 42 give "12345642".
        String uniqueName = ""+timeMillis+""+rnd.nextInt(10000);
        String keyPrefix = accountId + "/" + deviceId+ "/";

        String fileName = keyPrefix + uniqueName + "." + fileExt;

            CommonUtil.logInfo("S3XMLUtil", "Reached 0: file name is: " + fileName);

            ObjectMetadata metadata= new ObjectMetadata();
            metadata.setContentLength(decodedBytes.length);

            // Content types are set only for these extensions; any other upload carries a length
            // but no type.
            if("png".equals(fileExt))
                metadata.setContentType("image/png");
            else if ("jpg".equals(fileExt) || "jpeg".equals(fileExt))
                metadata.setContentType("image/jpeg");
            else if ("mp3".equals(fileExt))
                metadata.setContentType("audio/mp3");
            else if ("mp4".equals(fileExt) || "3gp".equals(fileExt) )
                metadata.setContentType("video/mp4");

            //Put the object in the S3 bucket.
            s3Client.putObject(bucket,fileName, myInputStream, metadata);

            CommonUtil.logInfo("S3XMLUtil", "Raached 1: Object is put");

            //modify the retrieved object and set the public access of it.
            s3Client.setObjectAcl(bucket,fileName, CannedAccessControlList.PublicRead);

            CommonUtil.logInfo("S3XMLUtil", "Reached 2: Object is modified for public read");

            resultURL = s3Client.getResourceUrl(bucket,fileName);

            CommonUtil.logInfo("S3XMLUtil","The final URL is " + resultURL);

        }  catch (Exception e) {
            CommonUtil.logInfo("S3XMLUtil", "Amazon S3 Exception: " + e.getMessage());
        }

        return resultURL;

    }


    /**
     * Uploads a Base64 image, either plain or with a header ending in a comma, to the shared
     * bucket as a .png and returns its public URL, or an empty string on any error. A non-blank
     * subFolder, trimmed, adds one more key level, e.g. accountId/deviceId/sub/12345642.png.
     */
    public static String uploadBase64Image(String accountId, String deviceId,String imageBase64,String subFolder){

        if(s3Client == null)
            s3Client = new AmazonS3Client(credentials);

        String resultURL = "";

        try {
            // Everything up to and including the first comma is dropped; with no comma, indexOf
            // returns -1 and the whole string is decoded.
            String imageString = imageBase64.substring(imageBase64.indexOf(",")+1);
            byte[] decodedBytes  = org.apache.commons.codec.binary.Base64.decodeBase64( imageString.getBytes());
            InputStream myInputStream = new ByteArrayInputStream(decodedBytes);
            Random rnd = new Random();
            long timeMillis = Calendar.getInstance().getTimeInMillis();
            String uniqueName = ""+timeMillis+""+rnd.nextInt(10000);
            String keyPrefix = accountId + "/" + deviceId+ "/";

            String fileName = keyPrefix + uniqueName + ".png";
            if(subFolder != null && !"".equals(subFolder.trim())){
                fileName = keyPrefix + subFolder.trim()+ "/" + uniqueName + ".png";
            }

            CommonUtil.logInfo("S3XMLUtil", "Raached 0: file name is: " + fileName);

            ObjectMetadata metadata= new ObjectMetadata();
            metadata.setContentLength(decodedBytes.length);
            metadata.setContentType("image/png");

            //Put the object in the S3 bucket.
            s3Client.putObject(bucket,fileName, myInputStream, metadata);

            CommonUtil.logInfo("S3XMLUtil", "Raached 1: Object is put");

            //modify the retrieved object and set the public access of it.
            s3Client.setObjectAcl(bucket,fileName, CannedAccessControlList.PublicRead);

            CommonUtil.logInfo("S3XMLUtil", "Reached 2: Object is modified for public read");

            resultURL = s3Client.getResourceUrl(bucket,fileName);

            CommonUtil.logInfo("S3XMLUtil","The final URL is " + resultURL);

        }  catch (Exception e) {
            CommonUtil.logInfo("S3XMLUtil", "Amazon S3 Excpetion" + e.getMessage());

        }

        return resultURL;

    }


    /**
     * Creates the file when it is missing and then overwrites its whole content, since FileWriter
     * opens without append. The writer is closed in finally.
     */
    public static void writeFile(String content, File file) throws IOException {
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(content);
        } finally {
            if (writer != null)
                writer.close();
        }
    }


    /**
     * Returns the text after the last dot: "a.b.jpg" gives "jpg", "photo" gives "", and "photo."
     * gives "" because split drops the trailing empty token.
     */
    public static String getFileExtension(File f){
        String ext = "";
        String[] fileNameTokens = f.getName().split("\\.");
        if(fileNameTokens.length > 1){
            ext = fileNameTokens[fileNameTokens.length-1];
        }
        return ext;
    }

}
