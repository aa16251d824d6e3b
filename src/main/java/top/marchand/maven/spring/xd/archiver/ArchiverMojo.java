package top.marchand.maven.spring.xd.archiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.layout.ArtifactRepositoryLayout;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.apache.maven.shared.artifact.resolve.ArtifactResolver;
import org.apache.maven.shared.artifact.resolve.ArtifactResolverException;
import org.apache.maven.shared.dependencies.DefaultDependableCoordinate;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilder;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilderException;
import org.apache.maven.shared.dependency.graph.DependencyNode;
import org.apache.maven.shared.dependency.graph.traversal.DependencyNodeVisitor;

import top.marchand.maven.artifact.resolver.utils.ArtifactResolverUtils;

/**
 * This plugin is aimed at creating a jar archive suitable to be used with
 * spring-xd Batch jobs as libraries.
 *
 * It has to contains everything that you might need with your application
 * except what is provided by spring XD, but fully integrates the Application
 * classes themselves, in case you want to put your processors or anything else
 * deeply linked with spring-xd itself inside the job library.
 * <p>
 * The dependencies' tree is built by the plugin itself; test scoped
 * dependencies and those of the exclude list are left out.
 *
 * <pre>
 * the resulting archive will contain :
 * -------
 * /           manifest
 * /           meta-inf files provider by main jar
 * /           classes contained into classes (module classes)
 * /lib/       all dependencies (include provided one, not test ones)
 * </pre>
 */
@Mojo(name = "archive", defaultPhase = LifecyclePhase.PACKAGE, requiresDependencyResolution = ResolutionScope.COMPILE)
public class ArchiverMojo extends AbstractMojo {

    /**
     * to gain access to the resolution part of the session
     */
    @Parameter(defaultValue = "${session}", readonly = true)
    private MavenSession session;

    // some basic maven component
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    public MavenProject project;

    /**
     * Classifier to add to the artifact generated. The artifact is attached
     * to the project with this classifier.
     */
    @Parameter(defaultValue = "xd-prio")
    public String classifier;

    /**
     * Defaults to <code>true</code>. When <code>false</code>, the generated jar
     * is not attached to the project.
     */
    @Parameter(defaultValue = "true")
    public boolean addToArtifactList;

    /**
     * Name of the generated file without extension. default is
     * <code>${project.artifactId}</code>
     */
    @Parameter(defaultValue = "${project.artifactId}")
    public String baseName;

    /**
     * Name of the generated JAR.
     */
    @Parameter
    public String finalName;

    /**
     * Directory containing the generated JAR.
     */
    @Parameter(defaultValue = "${project.build.directory}")
    public File targetDir;
    /**
     * Build directory of the project, which holds the working directory.
     */
    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    public File projectTargetDir;


    /**
     * List of Remote Repositories used by the resolver
     */
    @Parameter(defaultValue = "${project.remoteArtifactRepositories}", readonly = true, required = true)
    private List<ArtifactRepository> pomRemoteRepositories;


    /**
     * Additional remote Repositories used by the resolver
     */
    @Parameter(property = "remoteRepositories")
    private String remoteRepositories;

    // Component
    @Component
    private MavenProjectHelper projectHelper;

    @Component(hint = "default")
    private DependencyGraphBuilder dependencyGraphBuilder;

    @Component
    private ArtifactResolver artifactResolver;

    @Component
    private ArtifactHandlerManager artifactHandlerManager;

    @Component(role = ArtifactRepositoryLayout.class)
    private Map<String, ArtifactRepositoryLayout> repositoryLayouts;

    private File workingDir;
    private static final String PREFIX = "[SpringArchiver] ";

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        
        // workingDir must exist before uncompress creates its temp jars there.
        workingDir = new File(projectTargetDir, "spring-xd-archiver");
        workingDir.mkdirs();

        ArtifactResolverUtils resolverUtils = new ArtifactResolverUtils(
                session,
                artifactResolver,
                artifactHandlerManager,
                repositoryLayouts,
                pomRemoteRepositories);
        
        resolverUtils.constructRepoList(remoteRepositories);
        
        String archiveFileName = getArchiveFileName();
        File destArchive = getArchiveFile(archiveFileName);

        try (FileOutputStream fos = new FileOutputStream(destArchive);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            // set maximum compression
            zos.setLevel(Deflater.BEST_COMPRESSION);

            // add meta inf content
            addMetaFiles(zos, archiveFileName);

            // add all class files of the project
            addClassFiles(zos);

            // need to add the dependencies too
            addDependenciesJars(zos, resolverUtils);

            // finish writes the central directory. The archive is attached only after it is
            // complete. The later implicit close by try-with-resources does nothing more.
            zos.finish();
            zos.close();

            if (addToArtifactList) {
                projectHelper.attachArtifact(this.project, destArchive, this.classifier);
            }
        } catch (IOException ex) {
            throw new MojoFailureException("while generating " + destArchive.getAbsolutePath(), ex);
        }
    }

    /**
     * Add To the targetZos every files in META-INF/ of the main jar, or else of
     * the first attached artifact without classifier.
     *
     * @param zos target zip output stream
     * @param archiveFileName the name of the archive file
     * @throws IOException if anything went wrong or no default artifact is found
     */
    protected void addMetaFiles(final ZipOutputStream zos, String archiveFileName) throws IOException {
        boolean found = false;
        getLog().debug(PREFIX + "Searching main jar file for META-INF content");
        
        // grab it from the maven part
        if (this.project.getArtifact().getFile() != null && this.project.getArtifact().getFile().isFile()) {
            extractMetaFilesFrom(this.project.getArtifact().getFile().toPath(), zos);
            found = true;
        }

        // grab it into the attached artifact
        if (!found) {
            List<Artifact> existingArtifacts = project.getAttachedArtifacts();
            getLog().debug("project.getAttachedArtifacts() -> " + existingArtifacts.size());
            for (Artifact art : existingArtifacts) {
                // A null or empty classifier marks the main artifact. Only the first match is
                // used.
                if (art.getClassifier() == null || art.getClassifier().isEmpty()) {
                    // the main artifact
                    extractMetaFilesFrom(art.getFile().toPath(), zos);
                    found = true;
                    break;
                } else {
                    getLog().debug(PREFIX + "   skipping " + art.getFile().getAbsolutePath());
                }
            }
        }
        
        if(!found) {
            throw new IOException(String.format("%sNo default artifact found for %s : %s : %s",
                    PREFIX,
                    this.project.getGroupId(),
                    this.project.getArtifactId(),
                    this.project.getVersion()));
        }
        
    }

    /**
     * extract META-INF/** to targetZos
     *
     * @param jar the jar file to extract
     * @param zos the target
     * @throws IOException if I/O failed
     */
    protected void extractMetaFilesFrom(Path jar, ZipOutputStream zos) throws IOException {
        getLog().debug(PREFIX + "Extracting files from " + jar.toString());
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                // Only files are copied; directory entries under META-INF/ are skipped. Each new
                // entry keeps only the name and is compressed with the outer stream's settings.
                if (ze.getName().startsWith("META-INF/") && !ze.isDirectory()) {
                    // found a non directory meta-inf file
                    getLog().info(PREFIX + "Adding " + ze.getName());
                    ZipEntry zeo = new ZipEntry(ze.getName());
                    zos.putNextEntry(zeo);

                    copyToZos(zis, zos);

                    zos.closeEntry();
                    zos.flush();
                    zis.closeEntry();
                }
            }
        }
    }

    /**
     * Add every file of the project's build output directory to the archive,
     * with its path relative to that directory.
     *
     * @param zos the ZipOutputStream that will contains everything
     * @throws IOException if anything goes wrong
     */
    protected void addClassFiles(final ZipOutputStream zos) throws IOException {
        File classesDir = new File(this.project.getBuild().getOutputDirectory());
        Path classesPath = classesDir.toPath();

        Files.walkFileTree(classesPath, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // META-INF/ was already copied from the main jar by addMetaFiles
                return dir.equals(classesPath.resolve("META-INF")) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Entry names are relative to the output directory. For example, classes/a/B.class
                // becomes a/B.class.
                Path reduced = classesPath.relativize(file);
                getLog().info(PREFIX + "Adding " + reduced.toString());
                ZipEntry ze = new ZipEntry(reduced.toString());
                zos.putNextEntry(ze);
                try (InputStream is = new FileInputStream(file.toFile())) {
                    copyToZos(is, zos);
                }
                zos.closeEntry();
                return FileVisitResult.CONTINUE;
            }

            // Any unreadable file aborts the archive. A missing output directory also ends up here
            // and fails the build.
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });

    }

    /**
     * Add every jars found in the dependency tree of the currently processed
     * project to the specified zos, under the lib/ directory.
     *
     * @param zos target zip output stream
     * @param resolverUtils the utility class used to resolve jar files
     * @throws IOException if a dependency can't be resolved or added, or something goes wrong with the output
     */
    protected void addDependenciesJars(final ZipOutputStream zos, final ArtifactResolverUtils resolverUtils) throws IOException {
        try {
            // build the dependency tree
            DependencyNode rootNode = this.dependencyGraphBuilder.buildDependencyGraph(this.project, this.buildArtifactFilter());

            DependencyNodeVisitor visitor = new DependencyNodeVisitor() {
                // visit is called for the root node, the project itself, as well as every
                // descendant; only the descendants are added, but pom typed ones, which have no jar.
                // Returning true makes the traversal continue into the node's children.
                @Override
                public boolean visit(DependencyNode dn) {
                    if (dn != rootNode && !"pom".equals(dn.getArtifact().getType())) {
                        processDependency(dn, zos, resolverUtils);
                    }
                    return true;
                }

                @Override
                public boolean endVisit(DependencyNode dn) {
                    return true;
                }
            };

            rootNode.accept(visitor);

        } catch (DependencyGraphBuilderException ex) {
            getLog().error("while creating dependency tree", ex);
            throw new IOException(ex);
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
    }

    /**
     * Process a single dependency node.
     *
     * It setup a DefaultDependableCoordinate for the node, tries to resolve it
     * and add the resolved artifact to the specified output stream in the lib/
     * directory inside the ZipOutputStream.
     *
     * @param dn the dependency node to process
     * @param zos the ZipOutputStream that will received the resolved file
     * @param resolverUtils the class whose responsible to resolve an artifact
     * @throws UncheckedIOException if the dependency can't be resolved or added
     */
    protected void processDependency(
            final DependencyNode dn,
            final ZipOutputStream zos,
            final ArtifactResolverUtils resolverUtils) {

        DefaultDependableCoordinate coordinate = new DefaultDependableCoordinate();

        // Used only for log messages. A null classifier prints as "null", e.g. "g:a:null:1.0".
        String artifactDescriptor = String.format("%s:%s:%s:%s",
                dn.getArtifact().getGroupId(),
                dn.getArtifact().getArtifactId(),
                dn.getArtifact().getClassifier(),
                dn.getArtifact().getVersion());

        coordinate.setGroupId(dn.getArtifact().getGroupId());
        coordinate.setArtifactId(dn.getArtifact().getArtifactId());
        coordinate.setVersion(dn.getArtifact().getVersion());
        coordinate.setClassifier(dn.getArtifact().getClassifier());

        File file = null;

        try {
            Artifact foundArtifact = resolverUtils.resolveArtifact(coordinate);
            file = foundArtifact.getFile();
            ZipEntry ze = new ZipEntry("lib/" + file.getName());
            getLog().info(PREFIX + "Adding " + ze.getName());
            
            zos.putNextEntry(ze);
            uncompress(new FileInputStream(file), zos, file.getName());
            zos.closeEntry();
            zos.flush();
        } catch (ArtifactResolverException ex) {
            getLog().error("while resolving " + artifactDescriptor, ex);
            throw new UncheckedIOException(new IOException("while resolving " + artifactDescriptor, ex));
        } catch (IOException ex) {
            getLog().error("while adding " + (file != null ? file.getName() : "<unresolved " + artifactDescriptor + ">"),
                    ex);
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Dumb method to copy the content of the input stream to the output stream.
     *
     * @param is source stream
     * @param os target stream
     * @throws IOException if something goes wrong
     */
    private void copyToZos(InputStream is, OutputStream os) throws IOException {
        // read returns -1 at the end of the stream, or at the end of the current entry for a
        // ZipInputStream. With a non-empty buffer it never returns 0, so the loop copies exactly
        // one entry or file.
        byte[] buffer = new byte[2048];
        int len = is.read(buffer);
        while (len > 0) {
            os.write(buffer, 0, len);
            len = is.read(buffer);
        }
        os.flush();
    }

    /**
     * Return the archive file to generate, in the target directory.
     *
     * @param archiveFileName the archive file name
     * @return the archive file
     */
    protected File getArchiveFile(final String archiveFileName) {
        return new File(this.targetDir, archiveFileName);
    }

    /**
     * Generate the file name based on the <code>finalName</code> parameter. If
     * the <code>finalName</code> parameter is null or empty string, the file
     * name will be generated with the following pattern:
     * <pre>
     * baseName-version[-classifier].jar
     * </pre>
     *
     * @return The final archive file name to use
     */
    protected String getArchiveFileName() {
        // A non-empty finalName is used unchanged, with no ".jar" added. Otherwise baseName
        // "app", version "1.0" and classifier "xd-prio" give "app-1.0-xd-prio.jar".
        if (this.finalName != null && !this.finalName.isEmpty()) {
            return this.finalName;
        }
        StringBuilder sb = new StringBuilder(this.baseName);
        sb.append("-").append(this.project.getVersion());
        if (this.classifier != null && !this.classifier.isEmpty()) {
            sb.append("-").append(classifier);
        }
        sb.append(".jar");

        return sb.toString();
    }

    /**
     * Build the filter that rejects test scoped artifacts, the project itself
     * and the artifacts of the exclude list.
     */
    private ArtifactFilter buildArtifactFilter() throws IOException {
        // The set returned is mutable, so the project's own marker can be added to it.
        Set<String> excludes = getExcludes();
        // add the project itself
        String projectMarker = this.project.getGroupId() + ":" + this.project.getArtifactId();
        getLog().debug("ProjectMarker is " + projectMarker);
        excludes.add(projectMarker);
        // Markers are groupId:artifactId only, so every version and classifier of a listed
        // artifact is excluded. The test scope is checked first.
        return (Artifact artifact) -> {
            String marker = artifact.getGroupId() + ":" + artifact.getArtifactId();
            // exclude test scoped dependency
            if ("test".equals(artifact.getScope())) {
                getLog().debug(PREFIX + artifact.toString() + " excluded because of test scope");
                return false;
            }
            if (excludes.contains(marker)) {
                getLog().debug(PREFIX + artifact.toString() + " exclude because of exclude list");
                return false;
            }
            getLog().debug(PREFIX + artifact.toString() + " accepted");
            return true;
        };
    }

    /**
     * Load the list of exclusion.
     *
     * The list is taken from the resource
     * /top/marchand/maven/spring/xd/archiver/excluded-artifacts and should
     * contain one groupId and artifactId pair separated by ':' per line.
     *
     *
     * @return the set of groupeId and artifactId to exclude
     * @throws IOException if the exclude file is not readable
     */
    private HashSet<String> getExcludes() throws IOException {
        InputStream isExc = this.getClass().getResourceAsStream("/top/marchand/maven/spring/xd/archiver/excluded-artifacts");
        HashSet<String> ret = new HashSet<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(isExc, Charset.forName("UTF-8")))) {

            // Lines are compared as they are, with no trimming, so a line with surrounding spaces
            // never matches. Empty lines are ignored.
            br.lines().forEach((t) -> {
                if (!t.isEmpty()) {
                    ret.add(t);
                }
            });
        }

        return ret;
    }

    /**
     * uncompress the source zip stream to the target stream and add every
     * contained entry inside a temporary file. It uses a temporary directory in
     * target directory to place the temp file.
     *
     * Every entry in the source is copied with store mode (so no compression)
     *
     * @param source the source of the compressed file
     * @param target the target of the file
     * @param entryName the name of entry
     * @throws IOException if anything failed
     */
    public void uncompress(InputStream source, OutputStream target, String entryName) throws IOException {
        // The rebuilt jar is written into workingDir under the dependency's file name, then copied
        // into the current lib/ entry of target. Dependencies run one at a time, so reusing a name
        // only overwrites a finished temp file.
        File tempFile = new File(workingDir, entryName);
        // Closing the ZipInputStream also closes the FileInputStream passed in by
        // processDependency.
        try (ZipInputStream is = new ZipInputStream(source);
                ZipOutputStream os = new ZipOutputStream(new FileOutputStream(tempFile))) {
            // DEFLATED at level 0 is only the stream default. Every entry overrides it with
            // STORED, so entries inside the nested jar stay uncompressed while the outer archive,
            // at level 9, compresses the nested jar as a whole.
            os.setMethod(ZipOutputStream.DEFLATED);
            os.setLevel(Deflater.NO_COMPRESSION);
            // read the source stream
            for (ZipEntry ze = is.getNextEntry(); ze != null; ze = is.getNextEntry()) {

                ZipEntry entry = new ZipEntry(ze.getName());
                // the target should be also stored
                entry.setMethod(ZipEntry.STORED);
                long count = 0;
                byte[] buffer = new byte[2048];

                getLog().debug(PREFIX + "   " + ze.getName() + " CS: " + ze.getCompressedSize() + " S: " + ze.getSize());
                // ZipInputStream reports -1 for the size when the source entry puts it in a
                // trailing data descriptor. Only a non-negative size also carries the CRC from the
                // local header, so that case can be copied straight through.
                if (ze.getSize() >= 0) {
                    entry.setSize(ze.getSize());
                    entry.setCompressedSize(ze.getSize());
                    entry.setCrc(ze.getCrc());
                    os.putNextEntry(entry);
                    int len = is.read(buffer, 0, buffer.length);
                    while (len > 0) {
                        os.write(buffer, 0, len);
                        count += len;
                        len = is.read(buffer, 0, buffer.length);
                    }
                    getLog().debug(PREFIX + "   CS: " + ze.getCompressedSize() + " S: " + ze.getSize() + " W:" + count);
                    os.closeEntry();
                    is.closeEntry();
                } else {
                    // size unknown: spool the entry to a temp file to get its CRC32 and real size
                    File tempEntry = File.createTempFile("SpringArchiver", ".xxx");
                    try (FileOutputStream tempEntryOs = new FileOutputStream(tempEntry)) {
                        CRC32 crc = new CRC32();
                        int len = is.read(buffer, 0, buffer.length);
                        while (len > 0) {
                            tempEntryOs.write(buffer, 0, len);
                            crc.update(buffer, 0, len);
                            count += len;
                            len = is.read(buffer, 0, buffer.length);
                        }
                        is.closeEntry();
                        tempEntryOs.flush();
                        tempEntryOs.close();
                        entry.setSize(tempEntry.length());
                        entry.setCompressedSize(tempEntry.length());
                        entry.setCrc(crc.getValue());
                        os.putNextEntry(entry);
                        Files.copy(tempEntry.toPath(),os);
                        getLog().debug(PREFIX + "   CS: " + tempEntry.length() + " S: " + tempEntry.length() + " W:" + tempEntry.length());
                        os.closeEntry();
                    } finally {
                        tempEntry.delete();
                    }
                }
            }
        }

        // copy the temporary file to the target
        try (FileInputStream tempFis = new FileInputStream(tempFile)) {
            byte[] buffer = new byte[2048];
            // The rebuilt jar becomes the data of the entry currently open in target.
            int len = tempFis.read(buffer, 0, buffer.length);
            while (len > 0) {
                target.write(buffer, 0, len);
                len = tempFis.read(buffer, 0, buffer.length);
            }
        }

        target.flush();
    }

}
