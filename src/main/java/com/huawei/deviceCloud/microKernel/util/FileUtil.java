/*
 * Static helpers for the update code's file work: writing and reading UTF-8 text, copying streams
 * and files, parsing XML into a DOM, deleting, checking existence, locating external storage, and
 * giving a file a .jar name by copying it. Read, write, copy and parse failures are caught inside
 * and logged through a shared logger. Callers see such a failure only as a return value such as
 * null, an empty string, 0 or -1, or not at all. changeExtensionName builds on the channel-based
 * copyFile.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Util for working with files.
 */
public class FileUtil
{
    /**
     * Created during class initialization, so its tag is this class's simple name taken from the
     * stack.
     */
    private static final EXLogger  logger = EXLogger.getInstance();

    /**
     * 写文件。
     * 
     * @param path
     *            文件根路径
     * @param name
     *            文件名
     * @param content
     *            文件内容
     */
    public static void writeFile(final String path, final String name, final String content)
    {
        // The file is created or overwritten in full; the directory must already exist, or the
        // open fails and the failure is only logged.
        File file = new File(path, name);
        OutputStream outputStream = null;
        BufferedWriter bufferedWriter = null;
        try {
            outputStream = new FileOutputStream(file);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
            bufferedWriter.write(content);
        } catch (IOException e) {
            logger.e("Fail to writeFile to ", path, " ", name, e);
        } finally {
            try {
                // Closing the writer flushes its buffer, so it comes before the raw stream is
                // closed; a write failure is only logged and the caller gets no signal.
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                logger.e("Fail to close ", path, " ", name, e);
            }
        }
    }

    /**
     * Copies the stream into path in 5 KB chunks, replacing any existing file; the input stream is
     * closed here only when the copy succeeds, and any failure is only logged.
     */
    public static void copyFile(InputStream in, String path)
    {
        File file = new File(path);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byte buffer[] = new byte[1024 * 5];
            int temp = 0;
            while ((temp = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, temp);
            }
            in.close();
            outputStream.flush();
        } catch (Exception e) {
            logger.e("Fail to copyFile to ", path, e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when building the parser or parsing the file fails, so callers must check the
     * result before using it.
     */
    public static Document readXml(String xmlPath)
    {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setIgnoringElementContentWhitespace(true);
            // 禁止解析外部实体
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 解析器不支持该特性时忽略
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new File(xmlPath));
        } catch (Exception e) {
            logger.e("Fail to readXml ", xmlPath, e);
        }
        return doc;
    }

    /**
     * 删除文件。
     * 
     * @param path
     *            文件路径。
     */
    public static void delFile(String path)
    {
        // Does nothing when the path is absent; the result of delete is ignored, so a failed
        // deletion is silent.
        File f = new File(path);

        if (!f.exists()) {
            return;
        }

        f.delete();
    }

    /**
     * 复制文件
     * 
     * @param src
     *            源文件
     * @param destDir
     *            目标文件所在目录
     * @param destFileName
     *            目标文件名称
     * @return 复制成功时返回源文件大小，复制失败返回0，参数无效返回-1
     * */
    public static long copyFile(File src, File destDir, String destFileName)
    {

        // Argument problems return -1 before anything is opened, which callers can tell apart from
        // the 0 left in srcSize when the copy itself throws.
        if (src == null || !src.exists()) {
            return -1;
        }
        if (destDir == null || !destDir.exists()) {
            return -1;
        }
        if (destFileName == null) {
            return -1;
        }

        FileChannel in = null;
        FileChannel out = null;
        long srcSize = 0;
        try {
            in = new FileInputStream(src).getChannel();
            // The destination is created, or truncated if it exists, in destDir under
            // destFileName.
            out = new FileOutputStream(new File(destDir, destFileName))
                    .getChannel();
            long size = in.size();
            in.transferTo(0, in.size(), out);
            // srcSize is set only after transferTo returns, so a thrown error leaves it at 0; for
            // a 2048-byte source, a finished copy returns 2048.
            srcSize = size;
        } catch (Exception e) {
            logger.e("Fail to copy file to ", destFileName, e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.e("Fail to close resources", e);
            }
        }

        return srcSize;
    }

    /**
     * 获取SD卡的路径
     * @return String ： 返回SD卡的路径
     */
    public static String getSDPath()
    {
        // Returns null unless external storage is mounted, so callers must handle a missing card.
        String path = null;
        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState() 
                .equals(Environment.MEDIA_MOUNTED); 
        if (sdCardExist)
        {
            // 获取跟目录
            path = Environment.getExternalStorageDirectory().toString();
        }

        return path;
    }

    /**
     * 更改文件扩展名
     * @param srcPath String:旧文件路径
     * @return String：新文件路径
     */
    public static String changeExtensionName(String srcPath)
    {
        File srcFile = new File(srcPath);
        // Drops the last seven characters and appends .jar, so lib/x.abcdef becomes lib/x.jar; a
        // path shorter than seven characters throws StringIndexOutOfBoundsException.
        String dstPath = srcPath.substring(0, srcPath.length() - 7);
        dstPath += ".jar";

        // The copy runs only when the source exists and the new path has a parent directory, but
        // the new path is returned either way, so the result does not show whether a .jar was
        // written.
        if (srcFile.exists()) {
            File dstFile = new File(dstPath);
            if (dstFile.getParentFile() != null) {
                copyFile(srcFile, dstFile.getParentFile(), dstFile.getName());
            }
        } 
        return dstPath;
    }

    /**
     * 检查文件是否存在
     * @param fileName :文件名称
     * @return  true:文件存在、false:文件不存在
     */
    public static boolean checkFileExist(String fileName)
    {
        // A relative name resolves against the process's working directory, as java.io.File does.
        File file = new File(fileName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 读取文件。
     * 
     * @param fileName
     *            文件全路径。
     */
    public static String readFile(String fileName)
    {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
            // Reads 1024 characters at a time, decoded as UTF-8.
            char[] buffer = new char[1024];
            int read = 0;
            StringBuffer strBuf = new StringBuffer("");
            // The text is kept as it is, line breaks included.
            while ((read = reader.read(buffer)) != -1) {
                strBuf.append(buffer, 0, read);
            }

            return strBuf.toString();
        } catch (IOException e) {
            logger.e("Fail to readFile ", fileName, e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.e("Fail to close ", fileName, e);
            }
        }

        // Reached only after an IOException, so an unreadable file and an empty one both yield an
        // empty string.
        return "";
    }
}
