package com.huawei.deviceCloud.microKernel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON objects from files and streams.
 */
public class Json
{
    private static final EXLogger logger = EXLogger.getInstance();

    /**
     * @return the file's JSON object, null if it can't be read or parsed
     */
    public static JSONObject getJsonFromFile(File file)
    {
        return parse(FileUtil.readFile(file.getAbsolutePath()));
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     * 
     * @return the stream's JSON object, null if it can't be read or parsed
     */
    public static JSONObject inputStream2Json(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return parse(out.toString("utf-8"));
        } catch (IOException e) {
            logger.e("Fail to read json stream", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.e("Fail to close json stream", e);
            }
        }
    }

    private static JSONObject parse(String text)
    {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            logger.e("Fail to parse json ", text, e);
            return null;
        }
    }
}
