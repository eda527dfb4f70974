/*
 * Exercises FileUtil and Json against files in a JUnit temporary folder that is removed after each
 * test. The checks cover reading back text, copying, making a .jar copy of a .plugin file, parsing
 * XML and parsing JSON. Every input file is written through the write helper, so each test also
 * depends on FileUtil.writeFile. Missing or malformed input is expected to give -1 or null rather
 * than an exception.
 */
package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes through FileUtil.writeFile(dir, name, content) and returns the File that call should
     * have created.
     */
    private File write(String name, String content) {
        FileUtil.writeFile(folder.getRoot().getPath(), name, content);
        return new File(folder.getRoot(), name);
    }

    @Test
    public void readFileGivesWhatWriteFileWrote() {
        // The embedded newline shows that readFile keeps line breaks and adds no trailing one.
        assertEquals("a\nb", FileUtil.readFile(write("two.txt", "a\nb").getPath()));
    }

    @Test
    public void copyFileGivesTheSizeCopiedOrMinusOneWithoutASource() throws Exception {
        File src = write("src.txt", "copied");
        // 6 is the byte length of "copied", so the return value is the number of bytes copied.
        assertEquals(6, FileUtil.copyFile(src, folder.getRoot(), "dest.txt"));
        assertEquals("copied", FileUtil.readFile(new File(folder.getRoot(), "dest.txt").getPath()));
        // A source that does not exist gives -1 instead of an exception.
        assertEquals(-1, FileUtil.copyFile(new File(folder.getRoot(), "missing"), folder.getRoot(), "x"));
    }

    @Test
    public void changeExtensionNamePutsAJarCopyBesideThePlugin() throws Exception {
        File plugin = write("x.plugin", "package");
        String jar = FileUtil.changeExtensionName(plugin.getPath());
        assertEquals(new File(folder.getRoot(), "x.jar").getPath(), jar);
        // The plugin is read after the call, so the .plugin file must still exist beside its .jar
        // copy with identical bytes.
        assertArrayEquals(Files.readAllBytes(plugin.toPath()), Files.readAllBytes(new File(jar).toPath()));
    }

    @Test
    public void readXmlParsesAFileAndGivesNullForABrokenOne() {
        assertEquals("plugins", FileUtil.readXml(write("ok.xml", "<plugins><plugin/></plugins>").getPath())
                .getDocumentElement().getTagName());
        // An unclosed root element makes readXml give null rather than throw.
        assertNull(FileUtil.readXml(write("broken.xml", "<plugins>").getPath()));
    }

    @Test
    public void jsonIsNullForAFileThatIsNotJson() {
        assertEquals(1, Json.getJsonFromFile(write("ok.json", "{\"a\":1}")).optInt("a"));
        // Text that is not JSON gives null rather than an exception.
        assertNull(Json.getJsonFromFile(write("text.json", "not json")));
    }
}
