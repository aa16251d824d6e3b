/*
 * Tests three things in ArchiverMojo: uncompress rewriting zip entries as STORED, how
 * getArchiveFileName builds the archive name, and processDependency failing on a jar it cannot
 * read. Two helpers support them: one builds a mojo whose workingDir is a fresh temporary folder,
 * the other builds an in-memory zip with a chosen compression method.
 */
package top.marchand.maven.spring.xd.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependencies.DefaultDependableCoordinate;
import org.apache.maven.shared.dependency.graph.internal.DefaultDependencyNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import top.marchand.maven.artifact.resolver.utils.ArtifactResolverUtils;

public class ArchiverMojoTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both branches of uncompress: DEFLATED entries written by ZipOutputStream carry their sizes in a data
     * descriptor, STORED ones in the local header. Either way the result holds the same entries, all STORED.
     */
    @Test
    public void uncompressRewritesEveryEntryStored() throws Exception {
        ArchiverMojo mojo = mojoWorkingInTemp();
        // Map equality ignores order, so the order of these entries only affects how the input zip
        // is laid out.
        Map<String, String> content = new LinkedHashMap<>();
        content.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
        content.put("a/B.class", "some class bytes, some class bytes, some class bytes");

        // The same content is fed through once per method, each time into a new output buffer.
        for (int method : new int[] {ZipEntry.DEFLATED, ZipEntry.STORED}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mojo.uncompress(new ByteArrayInputStream(zip(content, method)), out, "dep.jar");

            Map<String, String> found = new LinkedHashMap<>();
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
                for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                    // Every entry read back must be STORED, whatever method the input used; the
                    // entry name is the assertion message.
                    assertEquals(ze.getName(), ZipEntry.STORED, ze.getMethod());
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // At the end of the current entry, read returns -1, which ends this loop.
                    for (int len = zis.read(buffer); len > 0; len = zis.read(buffer)) {
                        data.write(buffer, 0, len);
                    }
                    // Decoded as UTF-8, the same charset zip used to encode the content.
                    found.put(ze.getName(), new String(data.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            // Names and contents must all match, with no entry missing or added.
            assertEquals(content, found);
        }
    }

    /**
     * baseName, version and classifier make the name; a non-empty finalName is used whole.
     */
    @Test
    public void archiveFileName() {
        // finalName starts unset here, so the name is built from its parts.
        ArchiverMojo mojo = new ArchiverMojo();
        mojo.project = new MavenProject();
        mojo.project.setArtifactId("app");
        mojo.project.setVersion("1.0");
        mojo.baseName = "myjob";
        mojo.classifier = "springxd";
        // The name is "myjob" + "-1.0" + "-springxd" + ".jar"; the artifactId "app" does not
        // appear because baseName is set.
        assertEquals("myjob-1.0-springxd.jar", mojo.getArchiveFileName());
        mojo.finalName = "custom-job.jar";
        // Once set, finalName is returned as is, with no version or classifier added.
        assertEquals("custom-job.jar", mojo.getArchiveFileName());
    }

    /**
     * A dependency jar that can't be read fails the dependency, instead of leaving a broken lib/ entry behind.
     */
    @Test
    public void processDependencyFailsOnTruncatedJar() throws Exception {
        byte[] jar = zip(Collections.singletonMap("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"), ZipEntry.DEFLATED);
        File truncated = temp.newFile("dep-1.0.jar");
        // A local zip header is 30 bytes plus the 20-byte name "META-INF/MANIFEST.MF", so cutting
        // at 40 bytes ends inside the name, before any data.
        Files.write(truncated.toPath(), Arrays.copyOf(jar, 40));
        Artifact artifact = new DefaultArtifact("demo", "dep", "1.0", "compile", "jar", null,
                new DefaultArtifactHandler("jar"));
        artifact.setFile(truncated);
        // Overriding resolveArtifact hands back the truncated artifact directly, so the
        // constructor gets nulls and no session or resolver is needed.
        ArtifactResolverUtils resolverUtils = new ArtifactResolverUtils(null, null, null, null, Collections.emptyList()) {
            @Override
            public Artifact resolveArtifact(DefaultDependableCoordinate coordinate) {
                return artifact;
            }
        };
        // Only UncheckedIOException counts as the expected failure; any other exception propagates
        // and fails the test.
        try {
            // Output goes to a throwaway in-memory zip; only the exception matters here.
            mojoWorkingInTemp().processDependency(new DefaultDependencyNode(null, artifact, null, null, null),
                    new ZipOutputStream(new ByteArrayOutputStream()), resolverUtils);
            fail("a truncated jar was added");
        } catch (UncheckedIOException expected) {
            // the build fails
        }
    }

    /**
     * Every call gets its own new temporary folder as workingDir.
     */
    private ArchiverMojo mojoWorkingInTemp() throws Exception {
        ArchiverMojo mojo = new ArchiverMojo();
        // The field is set by reflection, with setAccessible lifting the access check.
        Field workingDir = ArchiverMojo.class.getDeclaredField("workingDir");
        workingDir.setAccessible(true);
        workingDir.set(mojo, temp.newFolder());
        return mojo;
    }

    private static byte[] zip(Map<String, String> content, int method) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : content.entrySet()) {
                byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setMethod(method);
                // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry.
                // For DEFLATED entries it computes them and writes them in a data descriptor after
                // the data.
                if (method == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ze.setSize(data.length);
                    ze.setCrc(crc.getValue());
                }
                zos.putNextEntry(ze);
                zos.write(data);
                zos.closeEntry();
            }
        }
        // The try block has closed the stream by now, so the central directory is already written
        // and the bytes form a complete zip.
        return bytes.toByteArray();
    }
}
