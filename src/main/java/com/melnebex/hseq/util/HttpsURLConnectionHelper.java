/*
 * Sends HTTP POST requests and returns or prints the server's reply. getConnection prepares a POST
 * connection with a form-urlencoded content type, a browser User-Agent and redirect following;
 * getPostData and both uploadFile methods start from it, while uploadFiles opens its own
 * connection. The multipart methods frame parts with the end, twoHyphens and boundary fields, and
 * call joinParams to add name/value parts after the file data. getKey and toMD5 derive a lowercase
 * hex MD5 key from AppConfiguration.UID without using the network.
 */
package com.melnebex.hseq.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import no.melnebex.utils.AppConfiguration;

public class HttpsURLConnectionHelper {
    private String end = "\r\n";
    private String twoHyphens = "--";
    /**
     * Multipart delimiter shared by uploadFiles, the four-argument uploadFile and joinParams; no
     * part's content may contain this sequence, or a multipart parser will split the body there.
     */
    private String boundary = "--------174211871619718";

    /*
    key = md5(first 6 chars of md5(UID + salt) + md5(UID + salt))
    */
    public static String getKey() {
        try {
            String k1 = toMD5(AppConfiguration.UID + "YOUR_KEY_SALT");
            String k2 = k1.substring(0, 6);
            String k3 = toMD5(k2 + k1);
            return k3;
        } catch (NoSuchAlgorithmException e) {
            // Reached only if the platform lacks MD5, so callers get an empty key instead of an
            // exception.
            return "";
        }
    }

    /**
     * Hashes the bytes of text in the platform default charset and returns 32 lowercase hex
     * digits.
     */
    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes());

        byte[] temp = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < temp.length; i++) {
            int b = temp[i];
            // Bytes are signed, so -1 becomes 255 and prints as "ff"; values 0 to 15 get a leading
            // zero, so 5 prints as "05", and every byte yields exactly two digits.
            if (b < 0) b += 256;
            else if (b < 16) sb.append("0");
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * Posts s as a UTF-8 body to url and returns the reply with its lines joined without
     * separators; any failure, including a non-200 status, surfaces as an Exception wrapping the
     * cause.
     */
    public String getPostData(String url, String s) throws Exception {
        URL urlObject;
        HttpURLConnection uc;
        DataOutputStream out = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            urlObject = new URL(url);
            uc = getConnection(urlObject);

            //设置timeout
            uc.setConnectTimeout(30 * 1000);
            // These 30-second limits replace the 60 and 120 seconds set by getConnection; they
            // take effect because they are set before getOutputStream connects.
            uc.setReadTimeout(30 * 1000);

            out = new DataOutputStream(uc.getOutputStream());
            out.write(s.getBytes("UTF-8"));
            out.flush();

            // getResponseCode completes the request; checking it before getInputStream reports a
            // non-200 reply with the URL in the message.
            if (200 != uc.getResponseCode()) {
                uc.disconnect();
                throw new Exception("Fail when connect:" + url);
            }

            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            uc.disconnect();
        } catch (Exception e) {
            // Also re-wraps the status exception above, so its message ends up in the cause.
            throw new Exception(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

        // Logs the whole response body under the tag "TAG".
        Log.i("TAG", "s=" + sb.toString());

        return sb.toString();
    }


    /**
     * Sends params and then the raw bytes back to back under getConnection's form-urlencoded
     * content type, with no multipart framing; timeouts stay at getConnection's 60 and 120
     * seconds.
     */
    public String uploadFile(byte[] images, String params) throws Exception {
        URL urlObject;
        HttpURLConnection uc;
        DataOutputStream out = null;
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            urlObject = new URL("https://www.sample-host.example/upload.php");
            uc = getConnection(urlObject);
            out = new DataOutputStream(uc.getOutputStream());
            out.write(params.getBytes("UTF-8"));
            out.write(images);
            out.flush();

            if (200 != uc.getResponseCode()) {
                uc.disconnect();
                throw new Exception("Fail when connect:" + "https://www.sample-host.example/upload.php");
            }
            reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            uc.disconnect();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }

        Log.i("TAG", "s=" + sb.toString());

        return sb.toString();
    }

    /**
     * Sends every file in fileList in one multipart POST and prints the URL the server reports;
     * fileNameArr[i] names fileList[i], so it needs at least as many entries, and nothing is
     * returned.
     */
    public void uploadFiles(String[] fileList, String[] fileNameArr, List<String[]> params) throws Exception {

        FileInputStream input;
        DataOutputStream dos;
        String twoHyphens = "--";
        String boundary = this.boundary;
        int bytesRead, bufferSize;
        byte[] buffer;

        try {
            URL server = new URL("https://www.sample-host.example/upload_multiple.php");
            // Opens its own connection instead of calling getConnection, so no timeouts or
            // User-Agent are set for this request.
            HttpURLConnection connection = (HttpURLConnection) server.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(connection.getOutputStream());

            for (int i = 0; i < fileList.length; i++) {
                String file = fileList[i];
                dos.writeBytes(twoHyphens + boundary + "\r\n");
                // Each file part is named by its index: filename0, filename1 and so on.
                dos.writeBytes("Content-Disposition: form-data; name=" + "\"filename" + i + "\";" + "filename=" + "\"" + fileNameArr[i] + "\"" + "\r\n\r\n");

                input = new FileInputStream(file);
                bufferSize = 1024;
                buffer = new byte[bufferSize];
                bytesRead = input.read(buffer);
                while (bytesRead != -1) {
                    dos.write(buffer, 0, bytesRead);
                    bytesRead = input.read(buffer);
                }

                dos.writeBytes("\r\n");

                // joinParams runs inside the loop, so the params parts and the fixed trailing part
                // are written after every file, not once.
                dos.write(joinParams(params).getBytes("UTF-8"));

                input.close();
            }

            dos.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
            dos.flush();

            InputStream is = connection.getInputStream();
            int ch;
            StringBuffer sb = new StringBuffer();
            // Reads single bytes and casts each to char, which decodes the reply as Latin-1, not
            // UTF-8.
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            String b = sb.toString();
            if (b.contains("successfully")) {
                // For a reply containing "successfully" and "url = abc.png\n", start lands just
                // past "url =" and " abc.png" is trimmed and printed; if no newline follows,
                // indexOf gives -1, substring throws, and the catch wraps it.
                int start = b.indexOf("url =" ) + 5;
                int end = b.indexOf("\n" , start);
                String url = b.substring(start, end).trim();
                System.out.println(url);
            }
            dos.close();

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Sends images as one multipart file part named by type with fileName, followed by the params
     * parts, and returns the reply lines joined without separators.
     */
    public String uploadFile(byte[] images, String fileName, List<String[]> params, String type) throws Exception {
        URL urlObject;
        HttpURLConnection uc = null;
        DataOutputStream out = null;
        InputStream in = null;
        BufferedReader reader = null;
        StringBuffer sb = null;
        urlObject = new URL("https://www.sample-host.example/upload.php");
        uc = getConnection(urlObject);
        try {
            // Replaces getConnection's form-urlencoded type; this has to happen before
            // getOutputStream, after which request properties can no longer be set.
            uc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            out = new DataOutputStream(uc.getOutputStream());

            String cont = twoHyphens + boundary + end;
            cont += "Content-Disposition: form-data; name=\"" + type + "\";filename=\"" + fileName + "\"" + end;
            cont += "Content-Type: image/png " + end;
            // The extra end closes the part headers with a blank line; the part is always labelled
            // image/png whatever the bytes contain.
            out.write((cont + end).getBytes("UTF-8"));
            out.write(images);
            out.writeBytes(end);
            out.write(joinParams(params).getBytes("UTF-8"));
            out.writeBytes(twoHyphens + boundary + twoHyphens + end);
            out.flush();

            in = uc.getInputStream();
            sb = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (out != null)
                    out.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                // Unlike the other methods, close failures are only printed and do not replace the
                // returned result.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a POST connection that has not connected yet, so callers can still change its
     * properties until they open its output stream.
     */
    private HttpURLConnection getConnection(URL url) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(120 * 1000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // This static setter changes the default for every HttpURLConnection created later in
            // the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:2.0b6) Gecko/20100101 Firefox/4.0b6");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return conn;
        } catch (ProtocolException e) {
            // setRequestMethod can throw ProtocolException; it and any IOException are both
            // wrapped in a plain Exception.
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        }
    }

    /**
     * Each params array gives the name at index 0 and the value at index 1, and any later elements
     * are ignored. With params [["a","x"]], the text starts with --B and a CRLF, then the header
     * for name "a", a blank line, x, and another --B line.
     */
    private String joinParams(List<String[]> params) {
        StringBuffer sb = new StringBuffer();
        sb.append(twoHyphens + boundary + end);
        //参数
        if (params != null) {
            for (String[] ss : params) {
                String k = ss[0];
                String v = ss[1];
                sb.append("Content-Disposition: form-data; name=\"" + k + "\"" + end + end + v + end);
                sb.append(twoHyphens + boundary + end);
            }

        }
        // This part, named by a single space with value 1, is added on every call, even when
        // params is null or empty.
        sb.append("Content-Disposition: form-data; name=\" \"" + end + end + "1" + end);
        // The text ends with an open boundary line plus an empty line, and callers write the
        // closing delimiter after it.
        sb.append(twoHyphens + boundary + end).append(end);
        return sb.toString();
    }

}
